package com.midalia.hellodistillerremotecontrol;

import static com.midalia.hellodistillerremotecontrol.HLDTest.enter;
import static com.midalia.hellodistillerremotecontrol.HLDTest.ok;
import static com.midalia.hellodistillerremotecontrol.HLDTest.shown;
import static com.midalia.hellodistillerremotecontrol.HLDTest.text;
import static com.midalia.hellodistillerremotecontrol.HLDTest.waitFor;
import static com.midalia.hellodistillerremotecontrol.HLDTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivityShadow.class)
public class BeerTest {
    /** P6: brewing opens from the drawer, edits its pauses, hops and set points, profiles, and steps. */
    @Test
    public void brewingScreenRunsTheDevice() throws Exception {
        // CountRecept 2 with entries "00" and "01" are the stored recipe list; the screen is
        // expected to show the first one's name.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("CountRecept", 2)
                .putString("00", "Old brew~0~0;1;2;3").putString("01", "").commit();
        try (AppHost host = new AppHost("0")) {
            // 231 is seeded at 240; the profile saved later keeps that value, and loading it
            // brings 240 back.
            host.device.set(231, 0, 240);
            MainActivity m = HLDTest.main(host);
            Intent brew = HLDTest.item(m, R.id.nav_brewing);
            assertEquals(116, brew.getIntExtra("IspRegNeed", 0));
            BeerActivity a = host.open(BeerActivity.class, brew);
            BooleanSupplier idle = () -> a.isNecess == 0;
            // Waits until KtPhase[2] is zero, the stack is drained and no request is pending.
            waitFor(host, () -> a.KtPhase[2] == 0 && a.countStack <= 0 && idle.getAsBoolean());
            assertEquals("Recipe: Old brew", text(a, R.id.textNameRecept));
            assertEquals("25.0", text(a, R.id.id_poprTemp01));
            assertEquals(a.getString(R.string.textBeerNotStarting), text(a, R.id.textProcessName));

            // pauses 1 and 2 end the table (end switch on); pause 1 again is followed by pause 2
            int[][] pauses = {{1, 52, 15}, {2, 65, 30}, {1, 53, 15}};
            for (int[] p : pauses) {
                a.findViewById(p[0] == 1 ? R.id.textPauseTemp1 : R.id.textPauseTime2).performClick();
                CustomDialogPause d = shown((CustomDialogPause) a.dlgPause);
                // pauses[2] is compared by reference, so only the third edit expects the end
                // switch off.
                assertEquals(p != pauses[2], d.swithEndPause.isChecked());
                d.EditValueTemp.setText("" + p[1]);
                d.EditValueTime.setText("" + p[2]);
                ok(d);
                // Each pause is done once the device holds its temperature in slot p[0] of key
                // 302.
                waitFor(host, () -> host.device.value(302, p[0]) == p[1] && a.countStack <= 0 && idle.getAsBoolean());
            }
            assertEquals("53.0 15 65.0 30", text(a, R.id.textPauseTemp1) + " " + text(a, R.id.textPauseTime1) + " "
                    + text(a, R.id.textPauseTemp2) + " " + text(a, R.id.textPauseTime2));
            // State of keys 240, 302 and 3021 after the three pause edits.
            assertEquals("15 109 1", host.device.value(240, 0) + " " + host.device.value(302, 8) + " " + host.device.value(3021, 8));

            // boil 60 min, hops after 20 and 45 min: slot 15 keeps the rest of the boil
            int[][] boil = {{R.id.textTimeVarka, 60, 60}, {R.id.textHmel1, 20, 40}, {R.id.textHmel2, 45, 15}};
            for (int[] b : boil) {
                a.findViewById(b[0]).performClick();
                enter(a.dlg1, "" + b[1]);
                // Slot 15 of 3021 goes 60, then 60 − 20 = 40, then 60 − 45 = 15.
                waitFor(host, () -> host.device.value(3021, 15) == b[2] && a.countStack <= 0 && idle.getAsBoolean());
            }
            assertEquals("60 20 45", text(a, R.id.textTimeVarka) + " " + text(a, R.id.textHmel1) + " " + text(a, R.id.textHmel2));
            // Slot 11 of 3021 holds 25, which equals 45 − 20.
            assertEquals("20 25 1 1", host.device.value(3021, 9) + " " + host.device.value(3021, 11) + " "
                    + host.device.value(302, 7) + " " + host.device.value(302, 12));

            a.findViewById(R.id.buttonStart).performClick();
            yes();
            waitFor(host, () -> a.StateMachine == 1 && idle.getAsBoolean());
            // Start writes the process code 116 to key 503.
            assertEquals(116, host.device.value(503, 0));
            // the device heats and starts pause 1 by itself
            host.device.set(502, 0, 3);
            host.device.set(438, 0, 1);
            host.device.set(405, 0, 600);

            HLDTest.sharedDialogs(host, a, a.dlgNastrTEN, a.dlgEditPID, a.dlgNastrMixer, a.dlgPressAtm, idle);
            a.findViewById(R.id.textTempNeed).performClick();
            enter(a.dlg1, "95.5");
            // 95.5 is sent in tenths as 955, and slot 8 of 302 stays 109; setting Temp02 to 80
            // then moves it to 110.
            waitFor(host, () -> host.device.value(512, 0) == 955 && idle.getAsBoolean());
            assertEquals(109, host.device.value(302, 8));
            shadowOf(a).clickMenuItem(R.id.id_Temp02);
            enter(a.dlg1, "80");
            waitFor(host, () -> host.device.value(221, 0) == 800 && idle.getAsBoolean());
            assertEquals(110, host.device.value(302, 8));

            a.findViewById(R.id.buttonSave).performClick();
            HLDTest.saveProfile(a.dlgListProfile, "Brew one");
            assertEquals("Recipe: Brew one", text(a, R.id.textNameRecept));
            // Changes three keys after saving, so the load has to restore each: 302 slot 1 back to
            // 53, 201 to 3000, 231 to 240.
            host.device.set(302, 1, 70);
            host.device.set(201, 0, 100);
            host.device.set(231, 0, 100);
            a.findViewById(R.id.textNameRecept).performClick();
            ok(a.dlgListProfile);
            waitFor(host, () -> host.device.value(302, 1) == 53 && host.device.value(201, 0) == 3000 && idle.getAsBoolean());
            assertEquals("15 800 240", host.device.value(3021, 15) + " " + host.device.value(221, 0) + " " + host.device.value(231, 0));

            waitFor(host, () -> a.KlTek == 1 && a.time2 == 600 && idle.getAsBoolean());
            assertEquals("15(600)", text(a, R.id.textPauseTime1));
            assertEquals("Pause 15 min, timer 600 s", text(a, R.id.textProcessName));
            a.findViewById(R.id.buttonPlus60).performClick();
            // +60 writes 60 to slot 1 of key 405.
            waitFor(host, () -> host.device.value(405, 1) == 60 && idle.getAsBoolean());
            a.findViewById(R.id.buttonStart).performClick();
            yes();
            waitFor(host, () -> a.StateMachine == 4 && idle.getAsBoolean());
            shadowOf(a).clickMenuItem(R.id.mStop);
            yes();
            waitFor(host, () -> a.StateMachine == 100 && idle.getAsBoolean());
            assertEquals(a.getString(R.string.textBeerNotStart), text(a, R.id.textProcessName));
            shadowOf(a).clickMenuItem(R.id.mDesc);
            assertEquals(text(a, R.id.textProcessName), ShadowToast.getTextOfLatestToast());
            shadowOf(a).clickMenuItem(R.id.mRead);
            // mRead queues key 510 as a service intent; it is peeked before the host delivers it.
            assertEquals(510, shadowOf(a.getApplication()).peekNextStartedService().getIntExtra("Key", 0));
            shadowOf(a).clickMenuItem(R.id.buttonExit);
            assertTrue(a.isFinishing());
        }
    }
}
