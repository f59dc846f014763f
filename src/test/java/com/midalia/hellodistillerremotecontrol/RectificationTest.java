package com.midalia.hellodistillerremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.Locale;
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
public class RectificationTest {
    private AppHost host;
    private ActivityController<MainActivity> main;
    private ActivityController<RectificationActivity> screen;
    private RectificationActivity r;

    /** The test's end closes the screens as Android would, so their timers stop. */
    @After
    public void close() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        host.close();
    }

    /** Sets key, channel, value triples on the device's own panel. */
    private void panel(int... kcv) {
        for (int i = 0; i < kcv.length; i += 3) host.device.set(kcv[i], kcv[i + 1], kcv[i + 2]);
    }

    /**
     * Starts the device with the given set points on its panel, opens the process screen of
     * drawer item navId as a user does (test connection, then the item) and waits until the
     * screen has read its set points.
     */
    private void open(int navId, int... kcv) throws Exception {
        host = new AppHost("0");
        panel(kcv);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("nastr_switch_on", true).commit();
        MainActivity m = (main = Robolectric.buildActivity(MainActivity.class).setup()).get();
        m.findViewById(R.id.buttonTestConnect).performClick();
        // as a user would, wait until the main screen has finished its start-up requests: a
        // screen opened before that loses its replies to them
        assertTrue(host.runUntil(() -> m.findViewById(R.id.buttonOpenProcess).isEnabled() && m.timeInit == 0
                && HelloDistillerRemoteControlService.stack.isEmpty(), 60000));
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        Intent i = shadowOf(m).getNextStartedActivity();
        r = (screen = Robolectric.buildActivity(RectificationActivity.class, i).setup()).get();
        // 285 is the last set point SetupRead asks for
        assertTrue(host.runUntil(() -> r.MAX_TEMP_TSA != 650 && r.isNecess == 0, 90000));
    }

    private String text(int id) {
        return ((TextView) r.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view as a user does (it must be shown and enabled). */
    private static void click(View v) {
        assertTrue(shadowOf(v).checkedPerformClick());
        idle();
    }

    /** Waits, as a user would, until the screen's queue is idle (it only shows a wait toast before). */
    private void click(int id) throws InterruptedException {
        assertTrue(host.runUntil(() -> r.isNecess == 0, 30000));
        click(r.findViewById(id));
    }

    private static View view(Dialog d, int id) {
        return d.getWindow().getDecorView().findViewById(id);
    }

    private static Dialog shown(DialogFragment f) {
        idle();
        assertTrue(f.getDialog().isShowing());
        return f.getDialog();
    }

    /** The value box of an included editor (input_value or input_value1). */
    private static TextView box(View v) {
        TextView e = v.findViewById(R.id.editVal);
        return e != null ? e : v.findViewById(R.id.editVal1);
    }

    private static TextView box(Dialog d, int inc) {
        return box(inc == 0 ? d.getWindow().getDecorView() : view(d, inc));
    }

    private static void type(Dialog d, int inc, String s) {
        box(d, inc).setText(s);
    }

    /** Taps button id of the included editor inc. */
    private static void step(Dialog d, int inc, int id) {
        click(view(d, inc).findViewById(id));
    }

    private static void cancel(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Enters value into the single value dialog the screen has opened, then OK. */
    private void enter(String value) {
        Dialog d = shown(r.dlg1);
        type(d, 0, value);
        ok(d);
    }

    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits until the device holds value under key and channel and the screen is idle again. */
    private void expect(int key, int ch, int value) throws InterruptedException {
        host.runUntil(() -> host.device.value(key, ch) == value, 30000);
        assertEquals(key + "/" + ch, value, host.device.value(key, ch));
        assertTrue(host.runUntil(() -> r.isNecess == 0, 30000));
    }

    private void until(BooleanSupplier shown) throws InterruptedException {
        assertTrue(host.runUntil(shown, 15000));
    }

    private String menuTitle(int id) {
        r.invalidateOptionsMenu();
        idle();
        return shadowOf(r).getOptionsMenu().findItem(id).getTitle().toString();
    }

    private void menu(int id) throws InterruptedException {
        assertTrue(host.runUntil(() -> r.isNecess == 0, 30000));
        assertTrue(shadowOf(r).clickMenuItem(id));
        idle();
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** P1 on the rectification screen (109): open, single values (CustomDialogFragment), menu items, local profiles. */
    @Test
    public void showsTheDeviceAndEditsSingleValues() throws Exception {
        open(R.id.nav_rect, 201, 0, 3000, 218, 0, 785, 246, 0, 125, 209, 0, -35, 285, 0, 700);
        assertEquals(109, r.IspRegNeed);
        assertEquals("/3000W", text(R.id.textPower));
        assertEquals("/78.5", text(R.id.textEndDistill));
        assertEquals("/12.5 mm", text(R.id.textPressAlarm));
        assertEquals("/3.5", text(R.id.textEndRazgon));
        assertEquals("/70.0", text(R.id.textTempTSA));
        assertEquals("25.0", text(R.id.id_poprTemp01));
        assertEquals("0.0", text(R.id.textPress));
        assertEquals("0", text(R.id.textURV));
        assertFalse(r.findViewById(R.id.textEMU).isEnabled()); // PID EMU belongs to 119
        assertEquals(r.getString(R.string.textRect2), text(R.id.textProcessName));
        assertTrue(text(R.id.textClock).startsWith("00:0"));

        click(R.id.textPressAlarm); // held in tenths
        Dialog d = shown(r.dlg1);
        assertEquals("12.5", box(d, 0).getText().toString());
        type(d, 0, "20.5");
        ok(d);
        expect(246, 0, 205);
        until(() -> text(R.id.textPressAlarm).equals("/20.5 mm"));

        click(R.id.textEndRazgon); // heat-up end by the column: shown positive, stored negative
        enter("4.0");
        expect(209, 0, -40);
        until(() -> text(R.id.textEndRazgon).equals("/4.0"));

        click(R.id.id_poprTemp01); // sensor 1 correction, channel 0
        enter("0.5");
        expect(300, 0, 5);
        until(() -> menuTitle(R.id.id_poprTemp01).equals("0.5"));

        menu(R.id.id_Temp03); // TSA limit
        enter("72.5");
        expect(285, 0, 725);
        until(() -> text(R.id.textTempTSA).equals("/72.5"));

        menu(R.id.mPowerRect);
        enter("2500");
        expect(210, 0, 2500);
        until(() -> menuTitle(R.id.mPowerRect).equals(String.format(r.getString(R.string.txtPowerRect), 2500)));

        panel(282, 0, 700); // changed on the device; Read settings shows it
        menu(R.id.mRead);
        until(() -> menuTitle(R.id.mPowerHeads).equals(String.format(r.getString(R.string.txtPowerGLVRect), 700))
                && r.isNecess == 0);
        assertTrue(shadowOf(r).getOptionsMenu().findItem(R.id.mPowerHeads).isVisible());

        // local profiles: save the set points under a name, change one, load the profile back
        menu(R.id.mSave);
        d = shown(r.dlgListProfile);
        ((TextView) view(d, R.id.editText)).setText("Sugar wash");
        click(view(d, R.id.buttonAdd));
        click(view(d, R.id.checkBoxLocal)); // reloads the list: the new name stays
        shadowOf((ListView) view(d, R.id.listRecept)).clickFirstItemContainingText("Sugar wash");
        ok(d);
        assertTrue(text(R.id.textProfile).contains("Sugar wash"));
        menu(R.id.id_Temp03);
        enter("60.5");
        expect(285, 0, 605);
        menu(R.id.mReadProfile);
        ok(shown(r.dlgListProfile));
        expect(285, 0, 725); // the profile's last field
        expect(210, 0, 2500);
        until(() -> text(R.id.textTempTSA).equals("/72.5"));

        menu(R.id.mDesc);
        assertEquals(text(R.id.textProcessName), ShadowToast.getTextOfLatestToast());
        menu(R.id.buttonExit);
        assertTrue(r.isFinishing());
    }

    /**
     * P1 start, next stage and stop on the NDRF screen (111), opened while the device runs
     * rectification: the screen converts it, steps through the stages (stabilisation temperatures
     * edited in state 3), stops, and starts again.
     */
    @Test
    public void convertsStepsStopsAndStarts() throws Exception {
        open(R.id.nav_ndrf, 503, 0, 109, 502, 0, 2, 252, 0, 30);
        assertFalse(r.findViewById(R.id.textPB).isEnabled());
        menuTitle(R.id.mPowerRect);
        assertFalse(shadowOf(r).getOptionsMenu().findItem(R.id.mPowerHeads).isVisible());
        until(() -> text(R.id.buttonStart).equals(r.getString(R.string.textPreobr)));
        assertTrue(text(R.id.textProcessName).startsWith(String.format(r.getString(R.string.textNoCurrProccess), r.IspRegName)));
        click(R.id.buttonStart);
        yes();
        expect(503, 0, 111);
        until(() -> text(R.id.buttonStart).equals(r.getString(R.string.textNSB)));

        int[][] stages = {{3, R.string.textGLV}, {4, R.string.textRectOtborSR}, {5, R.string.textRectRestab},
                {6, R.string.textRectHVS}, {7, R.string.textZaverhen}};
        for (int[] s : stages) {
            click(R.id.buttonStart);
            yes();
            expect(502, 0, s[0]);
            until(() -> text(R.id.buttonStart).equals(r.getString(s[1])));
            if (s[0] == 4) { // heads draw-off: NDRF has no heads power, its power stays the column's
                click(R.id.textPowerDistill);
                enter("1200");
                expect(210, 0, 1200);
            }
            if (s[0] != 3) continue;
            assertEquals(1800, host.device.value(418, 0)); // NDRF stabilises a fixed 1800 s
            assertTrue(text(R.id.textProcessName).contains("1800"));
            click(R.id.textTimeStabKolonna);
            assertEquals(r.getString(R.string.textNDRF1800), ShadowToast.getTextOfLatestToast());
            click(R.id.textEndRazgon); // stabilisation temperatures, in degrees
            Dialog d = shown(r.dlgNastrTempStabRect);
            type(d, R.id.editStabTR, "78.5");
            type(d, R.id.editReStabTR, "0.5");
            type(d, R.id.editVZ, "0.3");
            ok(d);
            expect(251, 0, 785);
            expect(216, 0, 5);
            expect(280, 0, 3);
            until(() -> text(R.id.textEndRazgon).equals("/d 0.5"));
        }
        assertEquals(120, host.device.value(427, 0)); // entering 4
        assertEquals(30, host.device.value(415, 0)); // entering 5: body draw-off restarts from its start value
        assertEquals(250, host.device.value(251, 0)); // entering 6: the column temperature is kept

        menu(R.id.mStop);
        yes();
        expect(502, 0, 100);
        until(() -> text(R.id.textProcessName).equals(r.getString(R.string.textProcessEnd)));
        panel(503, 0, 0); // the device is set to no process on its own panel
        click(R.id.buttonStart);
        yes();
        expect(502, 0, 1);
        assertEquals(111, host.device.value(503, 0));
        until(() -> text(R.id.textPowerDistill).equals("1500") && !r.findViewById(R.id.buttonCalibrate).isEnabled());
    }

    /** P1 dialogs on the EMU screen (119): each writes its keys and the screen shows them read back. */
    @Test
    public void dialogsWriteTheirKeys() throws Exception {
        open(R.id.nav_emu, 201, 0, 3000, 314, 0, 3000, 281, 0, 785);

        click(R.id.textEMU); // PID EMU with its value input
        Dialog d = shown(r.dlgEditPIDEMU);
        click(view(d, R.id.checkBoxPIDOffEMU)); // PID on
        click(view(d, R.id.textKPe));
        Dialog v = shown(((CustomDialogEditPIDEMU) r.dlgEditPIDEMU).dlg1);
        type(v, 0, "12");
        ok(v);
        type(d, R.id.editPowerEMU, "2500");
        ok(d);
        expect(309, 0, 12);
        expect(249, 0, 15);
        expect(229, 0, 2500);
        click(R.id.textEMU);
        d = shown(r.dlgEditPIDEMU);
        assertTrue(((TextView) view(d, R.id.textKPe)).getText().toString().endsWith("12"));
        assertEquals("2500", box(d, R.id.editPowerEMU).getText().toString());
        cancel(d);

        click(R.id.textPower); // heater power
        d = shown(r.dlgNastrTEN);
        step(d, R.id.editPowerTEN, R.id.btnPlus10);
        Locale was = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // a phone in Turkish: i upper-cases to a dotted I
        ok(d);
        Locale.setDefault(was);
        expect(314, 0, 3100);
        expect(201, 0, 3100);
        until(() -> text(R.id.textPower).equals("/3100W"));

        click(R.id.textVoda); // water valve, with its time input
        d = shown(r.dlgNastrVoda);
        type(d, R.id.editVolts, "230");
        step(d, R.id.editVolts, R.id.buttonPlus1);
        click(view(d, R.id.textTimeVoda));
        v = shown(((CustomDialogEditNastrVoda) r.dlgNastrVoda).dlg1);
        type(v, 0, "5");
        ok(v);
        click(view(d, R.id.checkBoxUseAvtonom));
        ok(d);
        expect(231, 0, 235);
        expect(247, 0, 7); // autonomous, 5 min
        expect(432, 0, 1);
        click(R.id.textVoda);
        d = shown(r.dlgNastrVoda);
        assertEquals("235", box(d, R.id.editVolts).getText().toString());
        assertTrue(((TextView) view(d, R.id.textTimeVoda)).getText().toString().contains("5"));
        cancel(d);

        click(R.id.textPressAtm); // atmospheric pressure
        d = shown(r.dlgPressAtm);
        click(view(d, R.id.switchNastrPressAtm));
        click(view(d, R.id.radioPressManual));
        type(d, R.id.editPressAtm, "750");
        type(d, R.id.editProc1, "3");
        ok(d);
        expect(439, 0, 750);
        expect(277, 0, 25);
        expect(283, 0, 3);
        until(() -> text(R.id.textPressAtm).equals(String.format(r.getString(R.string.textFormatAtm), 750)));

        click(R.id.buttonCalibrate); // calibration: a run opens and closes the body valve
        d = shown(r.dlgCalibrate);
        type(d, R.id.editTimeCalibrate, "1");
        click(view(d, R.id.buttonStartCalibrate));
        expect(400, 2, 600); // held to the 6 s least, as the field then shows
        expect(401, 2, 100);
        assertEquals(0, host.device.value(400, 2));
        box(view(d, R.id.editTelo).findViewById(R.id.val2)).setText("40");
        box(view(d, R.id.editGLV).findViewById(R.id.val2)).setText("10");
        ok(d);
        expect(252, 0, 40);
        expect(415, 0, 40);
        expect(214, 0, 10);
        click(R.id.buttonCalibrate);
        d = shown(r.dlgCalibrate);
        assertEquals("40", box(view(d, R.id.editTelo).findViewById(R.id.val2)).getText().toString());
        cancel(d);

        click(R.id.textEndDistill); // end temperatures
        d = shown(r.dlgNastrTempRect);
        type(d, R.id.editTempGlv, "70.5");
        type(d, R.id.editTempEndSR, "79.4");
        step(d, R.id.editTempEndSR, R.id.btnPlus); // the heads value typed before stays
        ok(d);
        expect(212, 0, 705);
        expect(218, 0, 795);
        until(() -> text(R.id.textEndDistill).equals("/79.5"));

        click(R.id.textTimeStabKolonna); // stabilisation time, absolute
        d = shown(r.dlgNastrTimeRect);
        type(d, R.id.editValStab, "900");
        click(view(d, R.id.radioButtonTimeAbs));
        ok(d);
        expect(234, 0, -900);
        click(R.id.textTimeStabKolonna);
        d = shown(r.dlgNastrTimeRect);
        assertTrue(((RadioButton) view(d, R.id.radioButtonTimeAbs)).isChecked());
        assertEquals("900", box(d, R.id.editValStab).getText().toString());
        cancel(d);

        click(R.id.textViewProcGLV); // heads, time from the calculator
        d = shown(r.dlgNastrGlv);
        type(d, R.id.editProcGlv, "20");
        step(d, R.id.editProcGlv, R.id.btnPlus10);
        click(view(d, R.id.buttonMinusCP));
        v = shown(((CustomDialogGlvNastr) r.dlgNastrGlv).dlgCalcGLV);
        type(v, R.id.editTemp1, "1000"); // nominal ml/h
        type(v, R.id.editProc3, "500"); // needed ml: 500 / (1000 * 30 %) h = 100 min
        ok(v);
        click(view(d, R.id.radioButtonTime));
        ok(d);
        expect(214, 0, 30);
        expect(233, 0, -10);
        expect(213, 0, 100);
        click(R.id.textViewProcGLV);
        d = shown(r.dlgNastrGlv);
        assertEquals("100", box(d, R.id.editTime1).getText().toString());
        assertEquals("30", box(d, R.id.editProcGlv).getText().toString());
        click(view(d, R.id.radioButtonPart)); // heads by part: 0.29 goes out as -29
        type(d, R.id.editPart, "0.29");
        ok(d);
        expect(214, 0, -29);

        click(R.id.textPB); // PB valve
        d = shown(r.dlgeditPB);
        click(view(d, R.id.radioButtonTimePB));
        step(d, R.id.editPowerPB, R.id.btnPlus10);
        type(d, R.id.editProcHvost, "85");
        ok(d);
        expect(521, 0, 3);
        expect(268, 0, 10);
        expect(275, 0, 85);
        assertEquals(785, host.device.value(281, 0)); // the end temperature it was opened with
        click(R.id.textPB);
        d = shown(r.dlgeditPB);
        assertTrue(((RadioButton) view(d, R.id.radioButtonTimePB)).isChecked());
        assertEquals("85", box(d, R.id.editProcHvost).getText().toString());
        cancel(d);

        click(R.id.textViewProcSR); // body draw-off with its table
        d = shown(r.dlgNastrSR);
        click(view(d, R.id.switchNastr));
        type(d, R.id.editPeriodGlv1, "10");
        step(d, R.id.editPeriodGlv1, R.id.btnPlus10);
        click(view(d, R.id.buttonNastrTable));
        v = shown(((CustomDialogSRNastr) r.dlgNastrSR).dlgNastrTable);
        step(v, R.id.editTempV, R.id.buttonPlus1);
        click(view(v, R.id.textView01tc));
        Dialog row = shown(((CustomDialogTempCHIM) ((CustomDialogSRNastr) r.dlgNastrSR).dlgNastrTable).dlgeditTempCHIM);
        type(row, R.id.editTempA, "78.5");
        type(row, R.id.editProcA, "60");
        ok(row);
        ok(v);
        ok(d);
        expect(252, 0, 20);
        expect(235, 0, 1);
        expect(301, 0, 785);
        expect(3011, 0, 60);
        click(R.id.textViewProcSR);
        d = shown(r.dlgNastrSR);
        assertEquals("20", box(d, R.id.editPeriodGlv1).getText().toString());
        cancel(d);

        // fractions: the screen keeps their text hidden (onCreate), so its click handler is used
        r.findViewById(R.id.textFraction).performClick();
        d = shown(r.dlgNastrFraciton);
        step(d, R.id.editCountFrRect, R.id.buttonPlus1);
        click(view(d, R.id.textView02fr));
        v = shown(((CustomDialogFractionRect) r.dlgNastrFraciton).dlgeditFraction);
        type(v, R.id.editTempFrDist, "80.5");
        type(v, R.id.editAngle, "40");
        ok(v);
        ok(d);
        expect(258, 0, 2);
        expect(313, 1, 805);
        expect(3131, 1, 40);
        r.findViewById(R.id.textFraction).performClick();
        d = shown(r.dlgNastrFraciton);
        assertTrue(((TextView) view(d, R.id.textView02fr)).getText().toString().matches(" 2 +40° +80.5°C"));
        cancel(d);
    }
}
