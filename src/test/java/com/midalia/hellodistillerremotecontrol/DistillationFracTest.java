/*
 * Tests the fractional-distillation screen 117 through the DistillationTest helpers. open goes
 * through the drawer once the main screen has connected, until allows 40 seconds, and confirm
 * presses Yes. Each test starts a fresh AppHost and seeds device keys. It then acts on the screen,
 * or plays the controller's own state changes, and checks the keys written and the texts shown.
 * Waits include isNecess == 0 so the next action does not start while a request is pending.
 */
package com.midalia.hellodistillerremotecontrol;

import static com.midalia.hellodistillerremotecontrol.DistillationTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Fractional distillation 117 (DistillationActivFrac). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivityShadow.class)
public class DistillationFracTest {
    /** From its drawer item with code 117: the device's live values and set points. */
    @Test
    public void opensWithLiveValues() throws Exception {
        try (AppHost host = new AppHost("0")) {
            // Tenths and watts as seeded: 3000 shows /3000W, 300 shows /30.0 mm, 785 shows /78.5.
            host.device.set(201, 0, 3000);
            host.device.set(246, 0, 300);
            host.device.set(221, 0, 785);
            DistillationActivFrac a = open(host, R.id.nav_distfrac);
            assertEquals(DistillationActivFrac.class, a.getClass());
            assertEquals(117, a.IspRegNeed);
            assertEquals(a.getString(R.string.textProcessNoStarted), text(a, R.id.textProcessName));
            assertEquals("25.0", text(a, R.id.id_poprTemp01));
            assertEquals("/3000W", text(a, R.id.textPower));
            assertEquals("/30.0 mm", text(a, R.id.textPressAlarm));
            assertEquals("/78.5", text(a, R.id.textEndRazgon));
            assertEquals(View.INVISIBLE, a.findViewById(R.id.textViewMixer).getVisibility());
            int s = a.Seconds;
            // The clock check waits for Seconds to advance and for the clock text to match it.
            until(host, () -> a.Seconds > s && text(a, R.id.textClock).equals(MainActivity.timeFromSeconds(a.Seconds)));
        }
    }

    /** Start, heat-up, the draw-off of each fraction of the device's table in turn, stop (menu). */
    @Test
    public void startFractionsStop() throws Exception {
        try (AppHost host = new AppHost("0")) {
            // A table of two fractions whose end temperatures, 965 and 985, show as /96.5 and
            // /98.5.
            host.device.set(257, 0, 2);
            host.device.set(312, 0, 965);
            host.device.set(312, 1, 985);
            DistillationActivFrac a = open(host, R.id.nav_distfrac);
            confirm(click(a, R.id.buttonStart));
            until(host, () -> host.device.value(503, 0) == 117 && a.StateMachine == 1 && a.isNecess == 0);
            host.device.set(502, 0, 2); // the controller heats up by itself
            until(host, () -> text(a, R.id.buttonStart).equals(a.getString(R.string.textDistillation)));
            confirm(click(a, R.id.buttonStart));
            until(host, () -> a.StateMachine == 3 && a.isNecess == 0);
            // Fraction numbers on screen start from 1, while 520 counts from 0: 520 = 1 is the
            // second fraction.
            assertEquals(a.getString(R.string.textFraction) + " 1/2", text(a, R.id.textKlpTelo));
            assertTrue(text(a, R.id.textProcessName).startsWith("Fraction 1 / 2 in progress"));
            assertEquals("/96.5", text(a, R.id.textEndDistill));
            confirm(click(a, R.id.buttonStart));
            until(host, () -> host.device.value(520, 0) == 1 && text(a, R.id.textEndDistill).equals("/98.5") && a.isNecess == 0);
            // Moving to the next fraction leaves the device in draw-off state 3.
            assertEquals(3, host.device.value(502, 0));
            confirm(() -> shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.mStop, 0));
            until(host, () -> a.StateMachine == 100 && text(a, R.id.textProcessName).equals(a.getString(R.string.textProcessEnd)));
        }
    }

    /** Next at the last of 8 fractions (zero-based 7) writes the end, 520 = 8, and stays in the draw-off. */
    @Test
    public void nextAtLastFraction() throws Exception {
        try (AppHost host = new AppHost("0")) {
            // Seeds a process already running in draw-off at fraction 7, so the screen opens
            // straight into state 3.
            host.device.set(257, 0, 8);
            host.device.set(503, 0, 117);
            host.device.set(502, 0, 3);
            host.device.set(520, 0, 7);
            DistillationActivFrac a = open(host, R.id.nav_distfrac);
            until(host, () -> a.StateMachine == 3 && a.TekFraction == 7 && a.isNecess == 0);
            confirm(click(a, R.id.buttonStart));
            until(host, () -> host.device.value(520, 0) == 8 && a.isNecess == 0);
            assertEquals(3, host.device.value(502, 0));
        }
    }

    /** Each set-point dialog writes its keys: power, water, mixer, pressure, start temperature, the fraction table and its angle test (3123). */
    @Test
    public void setPointDialogsWriteAndReadBack() throws Exception {
        try (AppHost host = new AppHost("0")) {
            DistillationActivFrac a = open(host, R.id.nav_distfrac);
            // Runs the dialogs shared with DistillationActivity before the fraction table.
            sharedSetPoints(host, a);
            a.findViewById(R.id.textEndDistill).performClick();
            idle();
            CustomDialogFractionDist f = (CustomDialogFractionDist) a.dlgNastrFraciton;
            // After btnPlus the saved count is 2, and row 1 is edited.
            f.btnPlus.performClick();
            f.tempCHIM[1].performClick();
            idle();
            CustomDialogEditFractionDist row = (CustomDialogEditFractionDist) f.dlgeditFraction;
            row.EditAngle.setText("45");
            row.btnsTemp[MainActivity.bPlus].performClick(); // the angle typed before stays
            row.EditTemp.setText("96.5");
            row.btnsPower[MainActivity.bPlus].performClick(); // the temperature typed before stays
            // The angle test writes 45 to key 3123, separately from the row's own angle in slot 1
            // of 3122.
            row.btnTest.performClick();
            ok(row);
            assertTrue(f.tempCHIM[1].getText().toString().contains("45°"));
            ok(f);
            until(host, () -> host.device.value(3123, 0) == 45 && host.device.value(3122, 1) == 45
                    && host.device.value(312, 1) == 965 && host.device.value(257, 0) == 2 && a.isNecess == 0);
            a.findViewById(R.id.textEndDistill).performClick();
            idle();
            // Reopening the table shows the values read back from the device.
            assertEquals("2", f.editCount.getText().toString());
            assertTrue(f.tempCHIM[1].getText().toString().contains("96.5°C"));
        }
    }

    /** The op_hld items: distillation power, level limit, the fraction table, exit. */
    @Test
    public void menuItems() throws Exception {
        try (AppHost host = new AppHost("0")) {
            DistillationActivFrac a = open(host, R.id.nav_distfrac);
            Menu menu = shadowOf(a).getOptionsMenu();
            // Runs the screen's menu preparation on the shadow's menu before its items are used.
            a.onPrepareOptionsMenu(menu);
            value(a, () -> menu.performIdentifierAction(R.id.mPowerRect, 0), "2200");
            // The power item writes key 220 and the level item key 519; each value also shows in
            // the screen's field.
            until(host, () -> host.device.value(220, 0) == 2200 && a.PowerDistill == 2200 && a.isNecess == 0);
            value(a, () -> menu.performIdentifierAction(R.id.textURV, 0), "30");
            until(host, () -> host.device.value(519, 0) == 30 && a.urv_URV == 30 && a.isNecess == 0);
            // On this screen id_Temp01 opens the fraction table, not a value dialog.
            menu.performIdentifierAction(R.id.id_Temp01, 0);
            idle();
            assertTrue(a.dlgNastrFraciton.isAdded());
            a.dlgNastrFraciton.dismiss();
            menu.performIdentifierAction(R.id.buttonExit, 0);
            assertTrue(a.isFinishing());
        }
    }

    /** The set points and fraction table saved as a local profile come back to the device when it is loaded. */
    @Test
    public void localProfileSavedAndLoaded() throws Exception {
        try (AppHost host = new AppHost("0")) {
            host.device.set(221, 0, 785);
            // Seeds a fraction-table entry so the profile is checked to carry table values, not
            // just set points.
            host.device.set(3122, 2, 30);
            DistillationActivFrac a = open(host, R.id.nav_distfrac);
            saveProfile(a, "Fractions A");
            // Both saved values are changed after saving, 3122 slot 2 on the device and 221
            // through the dialog, so the load has to restore each.
            host.device.set(3122, 2, 0);
            value(a, click(a, R.id.textEndRazgon), "80");
            until(host, () -> host.device.value(221, 0) == 800 && a.isNecess == 0);
            loadProfile(a);
            until(host, () -> host.device.value(221, 0) == 785 && host.device.value(3122, 2) == 30 && text(a, R.id.textEndRazgon).equals("/78.5"));
        }
    }
}
