/*
 * Drives the mash process screens through a simulated device that AppHost runs, so each test
 * checks both what the screen shows and what the device ends up holding. main() connects the main
 * screen and waits until its own start-up exchange is over; item() turns a drawer entry into the
 * Intent that host.open then shows as the process screen. The dialog helpers idle the main looper
 * before touching a DialogFragment, so its dialog has been built, and again after pressing OK, so
 * the work the press posts has run. Each change is confirmed by waiting until the device's key
 * reaches the new value and the screen reports it is no longer busy.
 */
package com.midalia.hellodistillerremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * HostActivityShadow is installed because the screens ask for PendingIntents through
 * createPendingResult, which the device replies are delivered through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivityShadow.class)
public class HLDTest {
    /**
     * Reads the current text of a view that must be a TextView; a view of another type fails the
     * cast.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Steps the host until done holds, with a limit of 30000 passed to runUntil; running out fails
     * the test rather than letting it go on with stale values.
     */
    static void waitFor(AppHost host, BooleanSupplier done) throws InterruptedException {
        assertTrue(host.runUntil(done, 30000));
    }

    /** The main screen after its test connection, once its own start-up exchange is over. */
    static MainActivity main(AppHost host) throws InterruptedException {
        // commit writes the setting synchronously, so it is stored before the main screen is
        // created and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("nastr_switch_on", true).commit();
        MainActivity m = host.open(MainActivity.class, null);
        m.findViewById(R.id.buttonTestConnect).performClick();
        // Enabled button means the device answered; timeInit at 0 and at most one queued request
        // mean the main screen's start-up reads are done, so they cannot take replies meant for
        // the next screen.
        waitFor(host, () -> m.findViewById(R.id.buttonOpenProcess).isEnabled() && m.timeInit == 0
                && HelloDistillerRemoteControlService.stack.size() <= 1);
        return m;
    }

    /** The Intent a drawer item of the main screen starts. */
    static Intent item(MainActivity m, int navId) {
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        // Returns, and consumes, the Intent Robolectric recorded as started; null if the item
        // started nothing.
        return shadowOf(m).getNextStartedActivity();
    }

    static void idle() {
        // Runs every task already queued on the main looper, which is how posted UI work happens
        // in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers Yes to the screen's confirmation (the latest alert dialog). */
    static void yes() {
        // Acts on whichever alert dialog was shown last, so it must be called right after the
        // action that raises the confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Idles first so the fragment's dialog and its fields exist, then hands back the same fragment
     * so the caller can cast it and set fields in one expression.
     */
    static <T extends DialogFragment> T shown(T d) {
        idle();
        return d;
    }

    static void ok(DialogFragment d) {
        idle();
        ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types v into the dialog's (first) value field and presses OK. */
    static void enter(DialogFragment d, String v) {
        // The dialog must exist before its editVal field can be looked up.
        idle();
        ((EditText) d.getDialog().findViewById(R.id.editVal)).setText(v);
        ok(d);
    }

    /** Saves the settings under a new local profile name, in the list dialog d. */
    static void saveProfile(DialogFragment d, String name) {
        // Idles so the list dialog's views exist before the name is typed.
        idle();
        ((EditText) d.getDialog().findViewById(R.id.editText)).setText(name);
        d.getDialog().findViewById(R.id.buttonAdd).performClick();
        ListView l = d.getDialog().findViewById(R.id.listRecept);
        // The added name is taken to be the list's last row: with three rows p is 2, and that row
        // is clicked to select it before OK saves.
        int p = l.getCount() - 1;
        l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
        ok(d);
    }

    /** Confirms the power, PID, mixer and pressure dialogs both screens share, with new values. */
    static void sharedDialogs(AppHost host, Activity a, DialogFragment ten, DialogFragment pid, DialogFragment mixer,
                              DialogFragment press, BooleanSupplier idle) throws InterruptedException {
        // The power dialog needs no shown() call because ok() idles before pressing.
        a.findViewById(R.id.textPower).performClick();
        idle();
        ((CustomDialogEditPowerTEN) ten).EditPowerTEN.setText("3000");
        ok(ten);
        // The idle supplier is the screen's own busy check, passed in so the helper serves any
        // screen that has these dialogs.
        waitFor(host, () -> host.device.value(201, 0) == 3000 && text(a, R.id.textPower).equals("/3000W") && idle.getAsBoolean());
        a.findViewById(R.id.textPowerBeer).performClick();
        ((CustomDialogEditPID) shown(pid)).seekBarKP.setProgress(128 + 7);
        enter(pid, "1200");
        a.findViewById(R.id.textViewMixer).performClick();
        ((CustomDialogEditMixer) shown(mixer)).Stab.setText("5");
        ((CustomDialogEditMixer) mixer).ReStab.setText("10");
        ok(mixer);
        // Both fields are set before OK; the label joins them as "5/10 min" while key 3021 takes
        // the second value, 10.
        waitFor(host, () -> host.device.value(3021, 0) == 10 && text(a, R.id.textViewMixer).equals("5/10 min") && idle.getAsBoolean());
        a.findViewById(R.id.textPressAtm).performClick();
        ((CustomDialogEditPress) shown(press)).EditPressAtm.setText("745");
        ok(press);
        // the screen shows the value once the device's answer has reached it
        waitFor(host, () -> host.device.value(439, 0) == 745 && text(a, R.id.textPressAtm).equals("745 mm Hg") && idle.getAsBoolean());
        // The PID values are not waited on by themselves; the later waits give their writes time,
        // and this line checks all three keys together.
        assertEquals("3000 7 1200", host.device.value(314, 0) + " " + host.device.value(309, 0) + " " + host.device.value(229, 0));
    }

    /** Confirms the start button's question and waits for the state the device then reports. */
    static void step(AppHost host, HLDActivity a, int state) throws InterruptedException {
        // Start raises a confirmation, so yes() must follow before the device moves to the next
        // state.
        a.findViewById(R.id.buttonStart).performClick();
        yes();
        waitFor(host, () -> a.StateMachine == state && a.isNecess == 0);
    }

    /** Flour mash (113) skips from grain-in to saccharification; the screen follows its timer. */
    @Test
    public void flourMashSkipsToSaccharification() throws Exception {
        try (AppHost host = new AppHost("0")) {
            HLDActivity a = host.open(HLDActivity.class, item(main(host), R.id.nav_zatormuka));
            // The screen is ready once its phase-2 entry is 0, its request count has dropped to 0
            // or below, and it is not busy.
            waitFor(host, () -> a.KtPhase[2] == 0 && a.countStack <= 0 && a.isNecess == 0);
            // Before any step the third step's label is disabled.
            assertFalse(a.findViewById(R.id.textStep3).isEnabled());
            // States go 1, 2 and then straight to 9, with no stop at 3 to 8.
            for (int s : new int[]{1, 2, 9}) step(host, a, s);
            assertEquals(113, host.device.value(503, 0));
            // The label is textHLD31 filled in with 900, the timer value the device holds under
            // key 405.
            assertEquals(String.format(a.getString(R.string.textHLD31), 900), text(a, R.id.textProcessName));
            // Changing the device's key 405 to 850 must show up in the label without any action on
            // the screen.
            host.device.set(405, 0, 850);
            waitFor(host, () -> text(a, R.id.textProcessName).equals(String.format(a.getString(R.string.textHLD31), 850)));
        }
    }

    /** P5: mash opens from the drawer, reads the device, steps, edits its set points and profiles. */
    @Test
    public void mashScreenRunsTheDevice() throws Exception {
        // Checks the drawer Intents before opening the mash screen with the second one.
        try (AppHost host = new AppHost("0")) {
            MainActivity m = main(host);
            Intent grain = item(m, R.id.nav_zatorzerno);
            assertEquals(108, grain.getIntExtra("IspRegNeed", 0));
            // The Intent's name extra is the one MainActivity.GetName gives for the same code,
            // 108.
            assertEquals(m.GetName(108), grain.getStringExtra("IspRegName"));
            Intent mash = item(m, R.id.nav_hld);
            assertEquals(114, mash.getIntExtra("IspRegNeed", 0));
            HLDActivity a = host.open(HLDActivity.class, mash);
            BooleanSupplier idle = () -> a.isNecess == 0;
            // Same readiness wait as the flour test, with the shared busy check.
            waitFor(host, () -> a.KtPhase[2] == 0 && a.countStack <= 0 && idle.getAsBoolean());
            assertEquals("25.0", text(a, R.id.id_poprTemp01));
            assertEquals(a.getString(R.string.textProcessNoStarted), text(a, R.id.textProcessName));
            assertTrue(text(a, R.id.textClock).startsWith("00:0"));

            a.findViewById(R.id.textIsp1).performClick();
            // The value is typed as "62"; the device key stores 62 and the label shows it as
            // "62.0".
            enter(a.dlg1, "62");
            waitFor(host, () -> host.device.value(259, 0) == 62 && idle.getAsBoolean());
            assertEquals("62.0", text(a, R.id.textIsp1));

            sharedDialogs(host, a, a.dlgNastrTEN, a.dlgEditPID, a.dlgNastrMixer, a.dlgPressAtm, idle);
            a.findViewById(R.id.textVoda).performClick();
            // shown() returns the fragment typed as the water dialog, so its volts field is
            // reachable in the same line.
            shown((CustomDialogEditNastrVoda) a.dlgNastrVoda).EditVolts.setText("230");
            ok(a.dlgNastrVoda);
            // The wait is on key 432 becoming 1; key 231 holding the typed 230 is asserted only
            // after that.
            waitFor(host, () -> host.device.value(432, 0) == 1 && idle.getAsBoolean());
            assertEquals(230, host.device.value(231, 0));
            // The options menu builds its titles only when recreated, so it is invalidated and the
            // looper idled before reading it.
            a.invalidateOptionsMenu();
            idle();
            // The title shows the 1200 typed into the PID dialog earlier, the value key 229 holds.
            assertEquals("Power: 1200 W", shadowOf(a).getOptionsMenu().findItem(R.id.mPowerRect).getTitle().toString());

            shadowOf(a).clickMenuItem(R.id.mPowerHeads);
            enter(a.dlg1, "2500");
            waitFor(host, () -> host.device.value(228, 0) == 2500 && idle.getAsBoolean());
            shadowOf(a).clickMenuItem(R.id.id_poprTemp02);
            enter(a.dlg1, "-1.5");
            // Set points are stored in tenths: "-1.5" becomes -15 at key 300, index 1.
            waitFor(host, () -> host.device.value(300, 1) == -15 && idle.getAsBoolean());
            shadowOf(a).clickMenuItem(R.id.mDesc);
            assertEquals(text(a, R.id.textProcessName), ShadowToast.getTextOfLatestToast());

            // The profile is saved locally under "Mash one" through saveProfile.
            shadowOf(a).clickMenuItem(R.id.mSave);
            saveProfile(a.dlgListProfile, "Mash one");
            assertEquals("Profile: Mash one", text(a, R.id.textProfile));
            // Four saved keys are overwritten with 100 so that reading the profile back can be
            // seen to restore them.
            for (int key : new int[]{201, 259, 229, 231}) host.device.set(key, 0, 100);
            shadowOf(a).clickMenuItem(R.id.mReadProfile);
            ok(a.dlgListProfile);
            // Key 231 returning to 230 marks the restore; the other keys, including 300 and 309
            // that were never overwritten, are then checked in one assert.
            waitFor(host, () -> host.device.value(231, 0) == 230 && idle.getAsBoolean());
            assertEquals("3000 62 1200 -15 7", host.device.value(201, 0) + " " + host.device.value(259, 0) + " "
                    + host.device.value(229, 0) + " " + host.device.value(300, 1) + " " + host.device.value(309, 0));

            a.findViewById(R.id.textTemp2Need).performClick();
            enter(a.dlg1, "80.5");
            // As with key 300, "80.5" is stored as 805 tenths.
            waitFor(host, () -> host.device.value(221, 0) == 805 && idle.getAsBoolean());
            assertEquals("/80.5", text(a, R.id.textTemp2Need));

            step(host, a, 1);
            assertEquals(114, host.device.value(503, 0));
            // After step 1 the label is textHLD15 followed by the grain-in set point 62.0 and a
            // full stop.
            assertEquals(a.getString(R.string.textHLD15) + "62.0.", text(a, R.id.textProcessName));
            assertEquals("1500", text(a, R.id.textPowerBeer));
            for (int s = 2; s <= 4; s++) step(host, a, s);
            // After steps 2 to 4 the timer key 405 holds 900, and the label is textHLD20 filled in
            // with it.
            assertEquals(900, host.device.value(405, 0));
            assertEquals(String.format(a.getString(R.string.textHLD20), 900), text(a, R.id.textProcessName));
            step(host, a, 5);
            // Step 5 adds the steam set point of 80.5 °C to the label.
            assertTrue(text(a, R.id.textProcessName).endsWith("(steam 80.5 °C)"));

            shadowOf(a).clickMenuItem(R.id.mRead);
            // Read sends the service a request with key 510; peek leaves the recorded start in
            // place.
            assertEquals(510, shadowOf(a.getApplication()).peekNextStartedService().getIntExtra("Key", 0));
            shadowOf(a).clickMenuItem(R.id.mStop);
            yes();
            // Stop, once confirmed, ends in state 100, which the label shows as the process end.
            waitFor(host, () -> a.StateMachine == 100 && idle.getAsBoolean());
            assertEquals(a.getString(R.string.textProcessEnd), text(a, R.id.textProcessName));
            shadowOf(a).clickMenuItem(R.id.buttonExit);
            // Exit finishes the screen rather than only hiding it.
            assertTrue(a.isFinishing());
        }
    }
}
