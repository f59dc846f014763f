/*
 * Drives PowerTermActivity as it opens from three drawer items, each giving it its own code and
 * name, then covers start and stop, its dialogs, its options menu, and saving and loading
 * profiles. It reuses NBKTest's helpers and that class's static screens list, so @After calls
 * NBKTest.destroyAll to destroy every screen a test opened. Its own open() adds a wait until the
 * screen is settled: no requests pending and a reply shown on the clock.
 */
package com.midalia.hellodistillerremotecontrol;

import static com.midalia.hellodistillerremotecontrol.NBKTest.close;
import static com.midalia.hellodistillerremotecontrol.NBKTest.ok;
import static com.midalia.hellodistillerremotecontrol.NBKTest.screen;
import static com.midalia.hellodistillerremotecontrol.NBKTest.shown;
import static com.midalia.hellodistillerremotecontrol.NBKTest.text;
import static com.midalia.hellodistillerremotecontrol.NBKTest.until;
import static com.midalia.hellodistillerremotecontrol.NBKTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivityShadow.class)
public class PowerTermTest {
    @After
    public void destroyScreens() {
        NBKTest.destroyAll();
    }

    /**
     * Repeats the check from NBKTest.settled, which accepts only an NBKActivity.
     */
    static boolean settled(PowerTermActivity a) {
        return a.countStack == 0 && a.isNecess == 0 && !text(a, R.id.textClock).isEmpty();
    }

    static PowerTermActivity open(AppHost host, int navId) throws Exception {
        PowerTermActivity a = NBKTest.open(host, navId, PowerTermActivity.class);
        // Waiting here means every test starts after the screen has read its set points.
        assertTrue(until(host, () -> settled(a)));
        return a;
    }

    /** P7: the three drawer items open the screen with their code and name; it reads its set points and shows the device. */
    @Test
    public void opensFromItsThreeDrawerItems() throws Exception {
        try (AppHost host = new AppHost("0")) {
            // Values and what they show: 200 at 650 gives "/65.0", 205 at 20 gives "( d 2.0)", 201
            // at 2000 gives "/2000W", 285 at 900 gives "/90.0", and 412 at 30 gives the 30 min of
            // the timer line.
            host.device.set(200, 0, 650);
            host.device.set(205, 0, 20);
            host.device.set(201, 0, 2000);
            host.device.set(285, 0, 900);
            host.device.set(412, 0, 30);
            // One MainActivity and one connection serve all three screens, each started from its
            // own drawer item.
            MainActivity main = NBKTest.main(host);
            PowerTermActivity t = screen(main, R.id.nav_termostat, PowerTermActivity.class);
            assertEquals(102, t.IspRegNeed);
            assertEquals(t.getString(R.string.textTermostat), t.IspRegName);
            assertTrue(until(host, () -> settled(t)));
            assertEquals("/65.0", text(t, R.id.textTempNeed));
            assertEquals("( d 2.0)", text(t, R.id.textDelta));
            assertEquals("/2000W", text(t, R.id.textPower));
            assertEquals("/90.0", text(t, R.id.textTempTSA));
            assertEquals("25.0", text(t, R.id.id_poprTemp01));
            assertTrue(text(t, R.id.textClock).startsWith("00:00:"));
            assertEquals(t.getString(R.string.textProcessNoStarted), text(t, R.id.textProcessName));
            // The thermostat hides textTimeRun. close(t) ends that screen before the next one
            // opens, so only one screen is polling at a time.
            assertEquals(View.INVISIBLE, t.findViewById(R.id.textTimeRun).getVisibility());
            close(t);
            PowerTermActivity r = screen(main, R.id.nav_powerreg, PowerTermActivity.class);
            assertEquals(103, r.IspRegNeed);
            assertEquals(r.getString(R.string.textRegPower), r.IspRegName);
            // The power-regulator screen (code 103) is only awaited for a shown clock, and it
            // hides textTempNeed.
            assertTrue(until(host, () -> !text(r, R.id.textClock).isEmpty()));
            assertEquals(View.INVISIBLE, r.findViewById(R.id.textTempNeed).getVisibility());
            close(r);
            PowerTermActivity m = screen(main, R.id.nav_minutetimer, PowerTermActivity.class);
            assertEquals(115, m.IspRegNeed);
            assertEquals(m.getString(R.string.textTimerMinute), m.IspRegName);
            // The minute timer (code 115) shows textTimeRun, filled from key 412 as "0 / 30 min".
            assertTrue(until(host, () -> text(m, R.id.textTimeRun).equals("Minute timer: 0 / 30 min")));
            assertEquals(View.VISIBLE, m.findViewById(R.id.textTimeRun).getVisibility());
        }
    }

    /** P7: start and stop go through the confirmation, and the screen follows the state the device reports. */
    @Test
    public void startAndStop() throws Exception {
        try (AppHost host = new AppHost("0")) {
            host.device.set(200, 0, 650);
            PowerTermActivity a = open(host, R.id.nav_termostat);
            a.findViewById(R.id.buttonStart).performClick();
            // On this screen the question has a space before "?".
            assertEquals(a.getString(R.string.textStartingQuestion) + a.IspRegName + " ?", yes());
            // Starting should write the screen's code 102 to key 503 and 20 to key 507, and name
            // the process textProcessProcessed plus the screen name.
            assertTrue(until(host, () -> host.device.value(503, 0) == 102 && host.device.value(507, 0) == 20
                    && text(a, R.id.textProcessName).equals(a.getString(R.string.textProcessProcessed) + ": " + a.IspRegName)));
            // The start button stays disabled while the process runs. The stop below enables it
            // again.
            assertTrue(!a.findViewById(R.id.buttonStart).isEnabled());
            host.device.set(502, 0, 2); // the device heats
            // With key 502 at 2, the name line adds textNagrTermo and the set temperature, 65.0.
            assertTrue(until(host, () -> text(a, R.id.textProcessName).equals(a.IspRegName + ": " + a.getString(R.string.textNagrTermo) + "65.0")
                    && a.isNecess == 0));
            shadowOf(a).clickMenuItem(R.id.mStop);
            assertEquals(a.getString(R.string.textEmergencyStop), yes());
            assertTrue(until(host, () -> text(a, R.id.textProcessName).equals(a.getString(R.string.textProcessEnd))
                    && a.findViewById(R.id.buttonStart).isEnabled()));
        }
    }

    /** P7: each dialog writes its keys and the screen shows the values read back (thermostat, then minute timer). */
    @Test
    public void dialogsWriteTheirKeys() throws Exception {
        try (AppHost host = new AppHost("0")) {
            host.device.set(201, 0, 2000);
            host.device.set(314, 0, 2000);
            host.device.set(249, 0, 10);
            PowerTermActivity a = open(host, R.id.nav_termostat);
            a.findViewById(R.id.textTempNeed).performClick();
            // 70 and 1.5 come back on screen as "/70.0" and "( d 1.5)".
            ok(host, a.dlg1, 0, "70");
            assertTrue(until(host, () -> text(a, R.id.textTempNeed).equals("/70.0") && a.isNecess == 0));
            a.findViewById(R.id.textDelta).performClick();
            ok(host, a.dlg1, 0, "1.5");
            assertTrue(until(host, () -> text(a, R.id.textDelta).equals("( d 1.5)") && a.isNecess == 0));
            // PID, its first coefficient typed in the value dialog
            a.findViewById(R.id.textPowerBeer).performClick();
            shown(host, a.dlgEditPID).findViewById(R.id.textKP).performClick();
            DialogFragment value = ((CustomDialogEditPID) a.dlgEditPID).dlg1;
            // The value dialog is confirmed before dlgEditPID, after which key 309 and PIDTemp[0]
            // should both hold 5.
            ok(host, value, 0, "5");
            ok(host, a.dlgEditPID, 0, null);
            assertTrue(until(host, () -> host.device.value(309, 0) == 5 && a.PIDTemp[0] == 5 && a.isNecess == 0));
            // heater power, 100 W up
            a.findViewById(R.id.textPower).performClick();
            // btnPlus10 raises the power by 100 W, so 2000 should become 2100 on key 314.
            shown(host, a.dlgNastrTEN).findViewById(R.id.editPowerTEN).findViewById(R.id.btnPlus10).performClick();
            ok(host, a.dlgNastrTEN, 0, null);
            assertTrue(until(host, () -> host.device.value(314, 0) == 2100 && text(a, R.id.textPower).equals("/2100W") && a.isNecess == 0));
            // water level limit
            a.findViewById(R.id.textVODA).performClick();
            // The 40 typed for textVODA should appear on key 518.
            ok(host, a.dlg1, 0, "40");
            assertTrue(until(host, () -> host.device.value(518, 0) == 40 && a.isNecess == 0));
            close(a);
            // the minute timer: its time and its power
            PowerTermActivity m = screen((MainActivity) NBKTest.screens.get(0).get(), R.id.nav_minutetimer, PowerTermActivity.class);
            assertTrue(until(host, () -> settled(m)));
            m.findViewById(R.id.textTimeRun).performClick();
            // The 45 entered should show as " / 45 min" at the end of textTimeRun.
            ok(host, m.dlg1, 0, "45");
            assertTrue(until(host, () -> text(m, R.id.textTimeRun).endsWith(" / 45 min") && m.isNecess == 0));
            m.findViewById(R.id.textPowerBeer).performClick();
            // The 1500 entered through textPowerBeer on the minute timer should appear on key 413.
            ok(host, m.dlg1, 0, "1500");
            assertTrue(until(host, () -> host.device.value(413, 0) == 1500));
        }
    }

    /** P7: the op_hld menu shows the values read and its items do what their handlers say. */
    @Test
    public void menuItems() throws Exception {
        try (AppHost host = new AppHost("0")) {
            host.device.set(200, 0, 650);
            // Slot 2 of key 300 at 5 fills the third place of menuPopravki as "0.5".
            host.device.set(300, 2, 5);
            PowerTermActivity a = open(host, R.id.nav_termostat);
            Menu menu = new MenuBuilder(a);
            a.onCreateOptionsMenu(menu);
            a.onPrepareOptionsMenu(menu);
            // The id_Temp01 title shows the current 25.0 against the set 65.0.
            assertEquals("25.0/65.0", menu.findItem(R.id.id_Temp01).getTitle().toString());
            assertEquals(String.format(a.getString(R.string.menuPopravki), "0", "0", "0.5"), menu.findItem(R.id.mTempPopr).getTitle().toString());
            a.onOptionsItemSelected(menu.findItem(R.id.id_Temp01));
            // 60 should reach key 200 as 600, and 85 should reach key 285 as 850 below.
            ok(host, a.dlg1, 0, "60");
            assertTrue(until(host, () -> host.device.value(200, 0) == 600 && a.isNecess == 0));
            a.onOptionsItemSelected(menu.findItem(R.id.id_Temp03));
            ok(host, a.dlg1, 0, "85");
            assertTrue(until(host, () -> host.device.value(285, 0) == 850 && a.isNecess == 0));
            host.device.set(518, 0, 40); // a level limit set on the device itself
            // mRead reads the device again and picks up 40 from key 518 into urv_VODA. The menu is
            // then prepared again, because its titles are filled there.
            a.onOptionsItemSelected(menu.findItem(R.id.mRead));
            assertTrue(until(host, () -> a.urv_VODA == 40 && settled(a)));
            a.onPrepareOptionsMenu(menu);
            assertEquals("0/40", menu.findItem(R.id.textVODA).getTitle().toString());
            a.onOptionsItemSelected(menu.findItem(R.id.mDesc));
            assertEquals(text(a, R.id.textProcessName), ShadowToast.getTextOfLatestToast());
            a.onOptionsItemSelected(menu.findItem(R.id.buttonExit));
            assertTrue(a.isFinishing());
        }
    }

    /** P7: the set points are saved as a local profile of the screen's type and loaded back. */
    @Test
    public void profilesSaveAndLoadBack() throws Exception {
        try (AppHost host = new AppHost("0")) {
            host.device.set(412, 0, 30);
            PowerTermActivity a = open(host, R.id.nav_minutetimer);
            shadowOf(a).clickMenuItem(R.id.mSave);
            Dialog d = shown(host, a.dlgListProfile);
            ((EditText) d.findViewById(R.id.editText)).setText("Half hour");
            d.findViewById(R.id.buttonAdd).performClick();
            ((ListView) d.findViewById(R.id.listRecept)).setItemChecked(0, true);
            ok(host, a.dlgListProfile, 0, null);
            assertEquals("Half hour~0~0;" + a.CodeProfile(), a.sp.getString("TIMP00", ""));
            assertEquals("Profile: Half hour", text(a, R.id.textProfile));
            // Changing the time to 45 makes the later load visible when the line returns to 30.
            a.findViewById(R.id.textTimeRun).performClick();
            ok(host, a.dlg1, 0, "45");
            assertTrue(until(host, () -> text(a, R.id.textTimeRun).endsWith(" / 45 min") && a.isNecess == 0));
            a.findViewById(R.id.textProfile).performClick();
            ((ListView) shown(host, a.dlgListProfile).findViewById(R.id.listRecept)).setItemChecked(0, true);
            ok(host, a.dlgListProfile, 0, null);
            // Loading writes 30 back to key 412, and the timer line follows it.
            assertTrue(until(host, () -> host.device.value(412, 0) == 30 && text(a, R.id.textTimeRun).endsWith(" / 30 min")));
        }
    }
}
