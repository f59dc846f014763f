package com.midalia.hellodistillerremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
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

/** Distillation 104, heads 105 and steam 110 (DistillationActivity); its helpers serve DistillationFracTest too. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivityShadow.class)
public class DistillationTest {
    static String text(DistillationActivFrac a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void until(AppHost host, BooleanSupplier done) throws InterruptedException {
        assertTrue(host.runUntil(done, 40000));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a process screen from the drawer as the user does once the main screen has connected; waits for its SetupRead. */
    static DistillationActivFrac open(AppHost host, int navId) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("nastr_switch_on", true).commit();
        MainActivity m = host.open(MainActivity.class, null);
        // The main screen connects, then queues its own first reads; opened earlier, a process screen
        // loses the service's replies to those (the service answers the latest requester).
        until(host, () -> m.timeInit == 0 && m.findViewById(R.id.buttonOpenProcess).isEnabled());
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        Intent i = shadowOf(m).getNextStartedActivity();
        DistillationActivFrac a = host.open(
                Class.forName(i.getComponent().getClassName()).asSubclass(DistillationActivFrac.class), i);
        until(host, () -> a.getIntent().hasExtra("TimePressAtm") && a.isNecess == 0);
        return a;
    }

    /** Presses OK on a dialog the screen has shown. */
    static void ok(DialogFragment d) {
        idle();
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks a view (or menu item) that opens the value dialog, enters v and presses OK. */
    static void value(DistillationActivFrac a, Runnable click, String v) {
        click.run();
        idle();
        ((CustomDialogFragment) a.dlg1).ValueBox.setText(v);
        ok(a.dlg1);
    }

    static Runnable click(DistillationActivFrac a, int id) {
        return () -> a.findViewById(id).performClick();
    }

    /** Presses a start/stop button (or item) and Yes in the confirmation. */
    static void confirm(Runnable press) {
        press.run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The dialogs both screens open: heater power, water valve, mixer, atmospheric pressure, start temperature. */
    static void sharedSetPoints(AppHost host, DistillationActivFrac a) throws InterruptedException {
        a.findViewById(R.id.textPower).performClick();
        idle();
        // The step buttons leave the number box room on a narrow screen, all four within the row.
        View row = a.dlgNastrTEN.getDialog().findViewById(R.id.editPowerTEN);
        assertTrue(row.findViewById(R.id.editVal).getWidth() > 0 && row.findViewById(R.id.btnPlus10).getRight() <= row.getWidth());
        ((CustomDialogEditPowerTEN) a.dlgNastrTEN).EditPowerTEN.setText("2850");
        ok(a.dlgNastrTEN);
        until(host, () -> host.device.value(314, 0) == 2850 && text(a, R.id.textPower).equals("/2850W") && a.isNecess == 0);

        a.findViewById(R.id.textVoda).performClick();
        idle();
        ((CustomDialogEditNastrVoda) a.dlgNastrVoda).EditVolts.setText("230");
        ok(a.dlgNastrVoda);
        until(host, () -> host.device.value(231, 0) == 230 && a.NaprPeregrev == 230 && a.isNecess == 0);

        a.findViewById(R.id.textViewMixer).performClick();
        idle();
        ((CustomDialogEditMixer) a.dlgNastrMixer).Stab.setText("10");
        ((CustomDialogEditMixer) a.dlgNastrMixer).ReStab.setText("20");
        ok(a.dlgNastrMixer);
        until(host, () -> host.device.value(3021, 0) == 20 && text(a, R.id.textViewMixer).equals("10/20 min") && a.isNecess == 0);

        a.findViewById(R.id.textPressAtm).performClick();
        idle();
        CustomDialogEditPress p = (CustomDialogEditPress) a.dlgPressAtm;
        p.switchNastrPressAtm.setChecked(true);
        p.EditPressAtm.setText("750");
        p.EditProc1.setText("5");
        ok(p);
        until(host, () -> host.device.value(283, 0) == 5 && text(a, R.id.textPressAtm).equals("750 mm Hg") && a.isNecess == 0);

        value(a, click(a, R.id.textEndRazgon), "78.5");
        until(host, () -> host.device.value(221, 0) == 785 && text(a, R.id.textEndRazgon).equals("/78.5") && a.isNecess == 0);
    }

    /** Saves the screen's set points as a new local profile through the menu. */
    static void saveProfile(DistillationActivFrac a, String name) {
        CustomListProfile d = (CustomListProfile) a.dlgListProfile;
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.mSave, 0);
        idle();
        d.editText.setText(name);
        d.buttonAdd.performClick();
        d.listView.performItemClick(null, 0, 0);
        ok(d);
        assertEquals(a.getString(R.string.textProfilePp, name), text(a, R.id.textProfile));
    }

    /** Loads the first local profile back (the profile text opens the list). */
    static void loadProfile(DistillationActivFrac a) {
        a.findViewById(R.id.textProfile).performClick();
        idle();
        ((CustomListProfile) a.dlgListProfile).listView.performItemClick(null, 0, 0);
        ok(a.dlgListProfile);
    }

    /** Heads 105 from its drawer item: code, name, the device's live values and set points, the menu's titles. */
    @Test
    public void opensWithLiveValues() throws Exception {
        try (AppHost host = new AppHost("0")) {
            host.device.set(201, 0, 3000);
            host.device.set(246, 0, 300);
            host.device.set(439, 0, 745);
            host.device.set(219, 0, 2500);
            host.device.set(300, 1, 5);
            DistillationActivFrac a = open(host, R.id.nav_headdist);
            assertEquals(105, a.IspRegNeed);
            assertEquals(a.getString(R.string.textDistillGLVProc), a.getTitle());
            assertEquals(a.getString(R.string.textProcessNoStarted), text(a, R.id.textProcessName));
            assertEquals("25.0", text(a, R.id.id_poprTemp03));
            assertEquals(View.INVISIBLE, a.findViewById(R.id.id_poprTemp04).getVisibility());
            assertEquals("/3000W", text(a, R.id.textPower));
            assertEquals("/30.0 mm", text(a, R.id.textPressAlarm));
            assertEquals("745 mm Hg", text(a, R.id.textPressAtm));
            int s = a.Seconds;
            until(host, () -> a.Seconds > s && text(a, R.id.textClock).equals(MainActivity.timeFromSeconds(a.Seconds)));
            Menu menu = shadowOf(a).getOptionsMenu();
            a.onPrepareOptionsMenu(menu);
            assertEquals("0.5", menu.findItem(R.id.id_poprTemp02).getTitle().toString());
            assertTrue(menu.findItem(R.id.mPowerHeads).getTitle().toString().contains("2500"));
            assertFalse(menu.findItem(R.id.mPowerRect).isVisible());
        }
    }

    /** Steam 110: start (confirmed), the device's heat-up, draw-off, next stage and stop, each state shown. */
    @Test
    public void startNextStageStop() throws Exception {
        try (AppHost host = new AppHost("0")) {
            host.device.set(208, 0, 990);
            DistillationActivFrac a = open(host, R.id.nav_distpar);
            confirm(click(a, R.id.buttonStart));
            until(host, () -> host.device.value(503, 0) == 110 && a.IspReg == 110 && a.StateMachine == 1 && a.isNecess == 0);
            host.device.set(502, 0, 2); // the controller heats up by itself
            until(host, () -> text(a, R.id.buttonStart).equals(a.getString(R.string.textDistillation)));
            assertTrue(text(a, R.id.textProcessName).startsWith(a.getString(R.string.textDistllation3)));
            confirm(click(a, R.id.buttonStart));
            until(host, () -> host.device.value(433, 0) == 2000 && a.StateMachine == 3 && a.isNecess == 0);
            assertEquals(a.IspRegName + a.getString(R.string.textDistillation7) + "99.0", text(a, R.id.textProcessName));
            confirm(click(a, R.id.buttonStart));
            until(host, () -> a.StateMachine == 4 && text(a, R.id.buttonStart).equals(a.getString(R.string.textOstanov)) && a.isNecess == 0);
            confirm(click(a, R.id.buttonStop));
            until(host, () -> a.StateMachine == 100 && text(a, R.id.textProcessName).equals(a.getString(R.string.textProcessEnd)));
        }
    }

    /** Distillation 104: each set-point dialog writes its keys and the screen shows them read back. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void setPointDialogsWriteAndReadBack() throws Exception {
        try (AppHost host = new AppHost("0")) {
            DistillationActivity a = (DistillationActivity) open(host, R.id.nav_distillation);
            sharedSetPoints(host, a);
            a.findViewById(R.id.textPID).performClick();
            idle();
            ((CustomDialogEditPID) a.dlgEditPID).EditPower.setText("1800");
            ok(a.dlgEditPID);
            until(host, () -> host.device.value(229, 0) == 1800 && a.kv.get(229) == 1800 && a.isNecess == 0);

            value(a, click(a, R.id.textEndDistill), "97.5");
            until(host, () -> host.device.value(206, 0) == 975 && text(a, R.id.textEndDistill).equals("/97.5"));
        }
    }

    /** Heads 105: the op_hld items open their dialogs and write their keys, re-read, describe and exit. */
    @Test
    public void menuItems() throws Exception {
        try (AppHost host = new AppHost("0")) {
            DistillationActivFrac a = open(host, R.id.nav_headdist);
            Menu menu = shadowOf(a).getOptionsMenu();
            a.onPrepareOptionsMenu(menu);
            value(a, () -> menu.performIdentifierAction(R.id.mPowerHeads, 0), "2500");
            until(host, () -> host.device.value(219, 0) == 2500 && a.PowerGlvDistil == 2500 && a.isNecess == 0);
            value(a, () -> menu.performIdentifierAction(R.id.textGLV, 0), "40");
            until(host, () -> host.device.value(517, 0) == 40 && a.urv_GLV == 40 && a.isNecess == 0);
            value(a, () -> menu.performIdentifierAction(R.id.id_poprTemp02, 0), "0.5");
            until(host, () -> host.device.value(300, 1) == 5 && a.poprT[2] == 5 && a.isNecess == 0);
            value(a, () -> menu.performIdentifierAction(R.id.id_Temp01, 0), "98");
            until(host, () -> host.device.value(208, 0) == 980 && a.isNecess == 0);
            host.device.set(439, 0, 700);
            menu.performIdentifierAction(R.id.mRead, 0);
            until(host, () -> text(a, R.id.textPressAtm).equals("700 mm Hg") && text(a, R.id.textEndDistill).equals("/98.0"));
            menu.performIdentifierAction(R.id.mDesc, 0);
            assertEquals(text(a, R.id.textProcessName), ShadowToast.getTextOfLatestToast());
            menu.performIdentifierAction(R.id.buttonExit, 0);
            assertTrue(a.isFinishing());
        }
    }

    /** Distillation 104: the set points saved as a local profile come back to the device when it is loaded. */
    @Test
    public void localProfileSavedAndLoaded() throws Exception {
        try (AppHost host = new AppHost("0")) {
            host.device.set(206, 0, 975);
            DistillationActivFrac a = open(host, R.id.nav_distillation);
            saveProfile(a, "Batch one");
            value(a, click(a, R.id.textEndDistill), "99");
            until(host, () -> host.device.value(206, 0) == 990 && a.isNecess == 0);
            loadProfile(a);
            until(host, () -> host.device.value(206, 0) == 975 && text(a, R.id.textEndDistill).equals("/97.5"));
        }
    }
}
