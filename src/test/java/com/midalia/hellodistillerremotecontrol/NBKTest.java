/*
 * Drives the NBK process screen end to end under Robolectric against the AppHost device. The tests
 * cover opening from the drawer, start, stage changes and stop, each settings dialog, the options
 * menu, and saving and loading profiles. Its static helpers are shared with PowerTermTest: main()
 * brings up MainActivity and waits for the test connection, screen() launches a process screen
 * with the Intent the main screen started, and ok() and yes() answer dialogs. Both main() and
 * screen() pass every controller they build through keep() into the static screens list.
 * destroyAll() empties that list after each test, while close() ends a single screen and leaves it
 * in the list. Waits go through until(), which has a 60000 limit.
 */
package com.midalia.hellodistillerremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivityShadow.class)
public class NBKTest {
    /** The main screen after a test connection, as a user starts. */
    static MainActivity main(AppHost host) throws Exception {
        // Sets nastr_switch_on with commit() before the activity is built, so the value is stored
        // by the time the screen starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("nastr_switch_on", true).commit();
        // The controller is kept so that destroyAll can tear it down. Being the first entry, it is
        // also what PowerTermTest later finds as screens.get(0).
        MainActivity main = keep(Robolectric.buildActivity(MainActivity.class).setup()).get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_testconnection, 0);
        // The main screen's start-up reads (timeInit) must be queued first: queued after the
        // process screen's reads they would take the service's replies from it.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.buttonOpenProcess).isEnabled() && main.timeInit == 0, 60000));
        return main;
    }

    /** Opens a process screen from its drawer item, with the Intent the main screen starts. */
    static <T extends Activity> T screen(MainActivity main, int navId, Class<T> cls) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        // getNextStartedActivity takes the Intent the drawer item started. The class check fails
        // early if a different screen was opened, and the same Intent is handed to the new
        // activity.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return keep(Robolectric.buildActivity(cls, started).setup()).get();
    }

    static <T extends Activity> T open(AppHost host, int navId, Class<T> cls) throws Exception {
        // Each call brings up a new MainActivity and runs a fresh test connection before opening
        // the screen.
        return screen(main(host), navId, cls);
    }

    /** Leaves a screen as Back does. */
    static void close(Activity a) {
        // Runs the pause, stop, destroy sequence on the matching controller. The controller stays
        // in screens, which is why destroyAll checks isDestroyed first.
        for (ActivityController<?> c : screens) if (c.get() == a) c.pause().stop().destroy();
    }

    /**
     * The list is static, so it outlives a single test and is shared with PowerTermTest;
     * destroyAll is what empties it.
     */
    static final List<ActivityController<?>> screens = new ArrayList<>();

    static <C extends ActivityController<?>> C keep(C c) {
        screens.add(c);
        return c;
    }

    /** Destroys the test's screens, so their timers don't poll the next test's service. */
    static void destroyAll() {
        // Destroys only the activities that close has not already destroyed, then clears the list
        // so the next test starts empty.
        for (ActivityController<?> c : screens) if (!c.get().isDestroyed()) c.destroy();
        screens.clear();
    }

    @After
    public void destroyScreens() {
        destroyAll();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Dialog shown(AppHost host, DialogFragment f) throws Exception {
        // host.run(60) lets queued work run so the fragment has built its Dialog before it is
        // returned.
        host.run(60);
        return f.getDialog();
    }

    /** Types s into the edit field of the include include (0: the dialog's own field) and presses OK. */
    static void ok(AppHost host, DialogFragment f, int include, String s) throws Exception {
        Dialog d = shown(host, f);
        // include 0 targets the dialog's own editVal; any other ID is taken as an include layout,
        // searched for its editVal1. A null s leaves the fields untouched and just presses OK.
        if (s != null) ((EditText) (include == 0 ? d.findViewById(R.id.editVal)
                : d.findViewById(include).findViewById(R.id.editVal1))).setText(s);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the host again so the positive handler, and any writes it queues, are processed
        // before the caller waits.
        host.run(60);
    }

    /** Presses Yes on the confirmation just shown; returns its message. */
    static String yes() {
        // Takes whichever AlertDialog was shown last, so it must be called right after the action
        // that raises the confirmation.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(d).getMessage().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    static boolean until(AppHost host, BooleanSupplier done) throws Exception {
        return host.runUntil(done, 60000);
    }

    /** The screen has shown a reply and the service has nothing left to do. */
    static boolean settled(NBKActivity a) {
        // All three conditions must hold together, so a screen that is still reading its set
        // points does not count as settled.
        return a.countStack == 0 && a.isNecess == 0 && !text(a, R.id.textClock).isEmpty();
    }

    /** P4: the NBK screen opens with 112, reads its set points and shows the device's live values. */
    @Test
    public void opensAndShowsTheDevice() throws Exception {
        try (AppHost host = new AppHost("0")) {
            // Raw values and what the screen shows: 246 at 1250 gives "/125.0 mm", 529 at 57 gives
            // a flush temperature ending "28.5" (57 half degrees), 201 at 3000 gives "/3000W", and
            // 439 at 750 gives "750 mm Hg".
            host.device.set(246, 0, 1250);
            host.device.set(529, 0, 57);
            host.device.set(201, 0, 3000);
            host.device.set(439, 0, 750);
            NBKActivity a = open(host, R.id.nav_nbk, NBKActivity.class);
            // IspRegNeed is already 112 right after the screen is built, before any of its replies
            // are awaited.
            assertEquals(112, a.IspRegNeed);
            assertTrue(until(host, () -> text(a, R.id.textPressAtm).equals("750 mm Hg")));
            assertTrue(text(a, R.id.textTempProliv).endsWith("28.5"));
            assertEquals("25.0", text(a, R.id.id_poprTemp01));
            assertEquals("/3000W", text(a, R.id.textPower));
            assertEquals("/125.0 mm", text(a, R.id.textPressAlarm));
            assertEquals("0.0", text(a, R.id.textPress));
            assertEquals("0", text(a, R.id.textVODA));
            assertEquals(a.getString(R.string.textNBK3), text(a, R.id.textSpeed));
            assertEquals(a.getString(R.string.textVodaOff), text(a, R.id.textVoda));
            assertTrue(text(a, R.id.textClock).startsWith("00:00:"));
            assertEquals(a.getString(R.string.textNBK5), text(a, R.id.textProcessName));
        }
    }

    /** P4: start, each next stage and stop go through the confirmation and the device's reported state. */
    @Test
    public void startNextStageAndStop() throws Exception {
        try (AppHost host = new AppHost("0")) {
            NBKActivity a = open(host, R.id.nav_nbk, NBKActivity.class);
            assertTrue(until(host, () -> settled(a)));
            a.findViewById(R.id.buttonStart).performClick();
            // The question joins textStartingQuestion, IspRegName and "?" with no space between
            // the name and the "?".
            assertEquals(a.getString(R.string.textStartingQuestion) + a.IspRegName + "?", yes());
            // Starting should write 112 to key 503 and 20 to key 507, and move StateMachine to 1.
            assertTrue(until(host, () -> host.device.value(503, 0) == 112 && host.device.value(507, 0) == 20
                    && a.StateMachine == 1 && a.IspReg == 112));
            host.device.set(502, 0, 2); // the device heats up
            // With key 502 at 2, the start button is relabelled textNSB, and its next press asks
            // to move to the next stage.
            assertTrue(until(host, () -> text(a, R.id.buttonStart).equals(a.getString(R.string.textNSB)) && a.isNecess == 0));
            a.findViewById(R.id.buttonStart).performClick();
            // The second press is confirmed with textNBK14. It should lead to textNBK9 as the
            // process name and 2000 in slot 0 of key 433.
            assertEquals(a.getString(R.string.textNBK14), yes());
            assertTrue(until(host, () -> text(a, R.id.textProcessName).equals(a.getString(R.string.textNBK9))
                    && host.device.value(433, 0) == 2000 && a.isNecess == 0));
            a.findViewById(R.id.buttonStart).performClick();
            // The third press, confirmed with textToBeginQuest, should switch to textNBK8 and
            // write 120 to key 427.
            assertEquals(a.getString(R.string.textToBeginQuest), yes());
            assertTrue(until(host, () -> text(a, R.id.textProcessName).equals(a.getString(R.string.textNBK8))
                    && host.device.value(427, 0) == 120 && a.isNecess == 0));
            // Stop comes from the mStop menu item and asks with textEmergencyStop before the
            // screen shows textProcessEnd.
            shadowOf(a).clickMenuItem(R.id.mStop);
            assertEquals(a.getString(R.string.textEmergencyStop), yes());
            assertTrue(until(host, () -> text(a, R.id.textProcessName).equals(a.getString(R.string.textProcessEnd))));
        }
    }

    /** P4: every dialog of the screen writes its keys, and the screen shows the values read back. */
    @Test
    public void dialogsWriteTheirKeys() throws Exception {
        try (AppHost host = new AppHost("0")) {
            // Power 3000 is set on keys 314 and 201, three fractions on key 257, and 970 in slot 2
            // of key 312, which the fraction change later must leave alone.
            host.device.set(314, 0, 3000);
            host.device.set(201, 0, 3000);
            host.device.set(257, 0, 3);
            host.device.set(312, 2, 970);
            NBKActivity a = open(host, R.id.nav_nbk, NBKActivity.class);
            assertTrue(until(host, () -> settled(a)));
            // NBK settings: pressure control and the column top limit switched on, the pressure delta typed in its value dialog
            a.findViewById(R.id.textSpeed).performClick();
            Dialog nbk = shown(host, a.dlgNastrNBK);
            nbk.findViewById(R.id.checkBoxTempOff).performClick();
            nbk.findViewById(R.id.checkBoxPIDOffNBK).performClick();
            nbk.findViewById(R.id.textKPNBK).performClick();
            // The delta is typed into dlg1, the NBK dialog's own value dialog, whose message is
            // textDeltaPressNBK formatted with an empty string.
            DialogFragment value = ((CustomDialogEditNBK) a.dlgNastrNBK).dlg1;
            assertEquals(String.format(a.getString(R.string.textDeltaPressNBK), ""),
                    shadowOf((AlertDialog) shown(host, value)).getMessage().toString());
            // The value dialog is confirmed before the NBK dialog. 2.5 is kept in tenths, so key
            // 265 should read 25.
            ok(host, value, 0, "2.5");
            ok(host, a.dlgNastrNBK, 0, null);
            // After the two checkbox clicks, key 264 is expected at 80, and textTempDeflNBK at
            // textNBKVerh followed by "93.0".
            assertTrue(until(host, () -> host.device.value(265, 0) == 25 && host.device.value(264, 0) == 80 && a.isNecess == 0
                    && text(a, R.id.textTempDeflNBK).equals(a.getString(R.string.textNBKVerh) + "93.0")));
            // heater power, 100 W up
            a.findViewById(R.id.textPower).performClick();
            // btnPlus10 inside editPowerTEN raises the power by 100 W, so 3000 should become 3100
            // on key 314 and "/3100W" on screen.
            shown(host, a.dlgNastrTEN).findViewById(R.id.editPowerTEN).findViewById(R.id.btnPlus10).performClick();
            ok(host, a.dlgNastrTEN, 0, null);
            assertTrue(until(host, () -> host.device.value(314, 0) == 3100 && text(a, R.id.textPower).equals("/3100W") && a.isNecess == 0));
            // water
            a.findViewById(R.id.textVoda).performClick();
            // The editVolts include gets 220 in its editVal1, and key 231 is expected to hold it.
            ok(host, a.dlgNastrVoda, R.id.editVolts, "220");
            assertTrue(until(host, () -> host.device.value(231, 0) == 220 && a.isNecess == 0));
            // mixer
            a.findViewById(R.id.textViewMixer).performClick();
            ((EditText) shown(host, a.dlgNastrMixer).findViewById(R.id.editReStab).findViewById(R.id.editVal1)).setText("20");
            // editReStab gets 20 directly and editStab gets 10 through ok(). The mixer line then
            // reads "10/20 min", with the editStab value first.
            ok(host, a.dlgNastrMixer, R.id.editStab, "10");
            assertTrue(until(host, () -> text(a, R.id.textViewMixer).equals("10/20 min") && a.isNecess == 0));
            // atmospheric pressure
            a.findViewById(R.id.textPressAtm).performClick();
            ok(host, a.dlgPressAtm, R.id.editPressAtm, "745");
            assertTrue(until(host, () -> text(a, R.id.textPressAtm).equals("745 mm Hg") && a.isNecess == 0));
            // a single value: the flush temperature in half degrees
            a.findViewById(R.id.textTempProliv).performClick();
            // The 30 degrees typed should reach key 529 as 60 half degrees, and the screen line
            // should end in "30.0".
            ok(host, a.dlg1, 0, "30");
            assertTrue(until(host, () -> host.device.value(529, 0) == 60 && text(a, R.id.textTempProliv).endsWith("30.0") && a.isNecess == 0));
            // fractions: one more than the device's three, which the dialog starts with and keeps
            a.findViewById(R.id.textKlpTelo).performClick();
            // buttonPlus1 takes the fraction count from 3 to 4. Slot 2 of key 312 keeping 970
            // shows that the existing fraction data is kept.
            shown(host, a.dlgNastrFraciton).findViewById(R.id.editCountFrDist).findViewById(R.id.buttonPlus1).performClick();
            ok(host, a.dlgNastrFraciton, 0, null);
            assertTrue(until(host, () -> host.device.value(257, 0) == 4));
            assertEquals(970, host.device.value(312, 2));
        }
    }

    /** P4: the op_hld menu shows the values read and its items do what their handlers say. */
    @Test
    public void menuItems() throws Exception {
        try (AppHost host = new AppHost("0")) {
            // Slot 0 of key 300 at 5 fills the first place of menuPopravki as "0.5", and key 519
            // at 40 gives the "0/40" title.
            host.device.set(300, 0, 5);
            host.device.set(519, 0, 40);
            NBKActivity a = open(host, R.id.nav_nbk, NBKActivity.class);
            assertTrue(until(host, () -> settled(a)));
            // A fresh MenuBuilder is filled by the screen's own create and prepare callbacks, so
            // its titles show the values read and its items can be selected directly.
            Menu m = new MenuBuilder(a);
            a.onCreateOptionsMenu(m);
            a.onPrepareOptionsMenu(m);
            assertEquals(String.format(a.getString(R.string.menuPopravki), "0.5", "0", "0"), m.findItem(R.id.mTempPopr).getTitle().toString());
            assertEquals("0/40", m.findItem(R.id.textURV).getTitle().toString());
            a.onOptionsItemSelected(m.findItem(R.id.id_poprTemp02));
            // 1.5 is stored in tenths, so slot 1 of key 300 should read 15.
            ok(host, a.dlg1, 0, "1.5");
            assertTrue(until(host, () -> host.device.value(300, 1) == 15 && a.isNecess == 0));
            a.onOptionsItemSelected(m.findItem(R.id.textGLV));
            // The 30 typed for textGLV should appear on key 517.
            ok(host, a.dlg1, 0, "30");
            assertTrue(until(host, () -> host.device.value(517, 0) == 30 && a.isNecess == 0));
            a.onOptionsItemSelected(m.findItem(R.id.mDesc));
            assertEquals(text(a, R.id.textProcessName), ShadowToast.getTextOfLatestToast());
            // The buttonStart menu item raises the same confirmation as the button. It is left
            // unanswered, and the exit item then finishes the screen.
            a.onOptionsItemSelected(m.findItem(R.id.buttonStart));
            assertEquals(a.getString(R.string.textStartingQuestion) + a.IspRegName + "?",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            a.onOptionsItemSelected(m.findItem(R.id.buttonExit));
            assertTrue(a.isFinishing());
        }
    }

    /** P4: a profile of the old format is taken over, the current set points are saved and loaded back. */
    @Test
    public void profilesSaveAndLoadBack() throws Exception {
        // Seeds the old profile format: NBK00 empty, NBK01 holding "Old profile", and a count of
        // 2.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("CountProfileNBK", 2).putString("NBK00", "").putString("NBK01", "Old profile~0~0;1;2;3").commit();
        try (AppHost host = new AppHost("0")) {
            host.device.set(246, 0, 1250);
            NBKActivity a = open(host, R.id.nav_nbk, NBKActivity.class);
            // After the take-over, CountProfileNBKr is 1 and the screen names the old profile as
            // the current one.
            assertEquals(1, a.sp.getInt("CountProfileNBKr", 0));
            assertEquals("Profile: Old profile", text(a, R.id.textProfile));
            assertTrue(until(host, () -> settled(a) && text(a, R.id.textPressAlarm).equals("/125.0 mm")));
            shadowOf(a).clickMenuItem(R.id.mSave);
            Dialog d = shown(host, a.dlgListProfile);
            ((EditText) d.findViewById(R.id.editText)).setText("Saved one");
            // The new name is added after the old profile, so index 1 is ticked. OK stores it
            // under NBKr01 as the name, then "~0~0;", then the current CodeProfile().
            d.findViewById(R.id.buttonAdd).performClick();
            ((ListView) d.findViewById(R.id.listRecept)).setItemChecked(1, true);
            ok(host, a.dlgListProfile, 0, null);
            assertEquals("Saved one~0~0;" + a.CodeProfile(), a.sp.getString("NBKr01", ""));
            assertEquals("Profile: Saved one", text(a, R.id.textProfile));
            a.findViewById(R.id.textPressAlarm).performClick();
            // One set point is changed, 80 reaching key 246 as 800, so that loading the profile
            // shows up as a change.
            ok(host, a.dlg1, 0, "80");
            assertTrue(until(host, () -> host.device.value(246, 0) == 800 && a.isNecess == 0));
            a.findViewById(R.id.textProfile).performClick();
            ((ListView) shown(host, a.dlgListProfile).findViewById(R.id.listRecept)).setItemChecked(1, true);
            ok(host, a.dlgListProfile, 0, null);
            assertTrue(until(host, () -> host.device.value(246, 0) == 1250 && text(a, R.id.textPressAlarm).equals("/125.0 mm")));
        }
    }
}
