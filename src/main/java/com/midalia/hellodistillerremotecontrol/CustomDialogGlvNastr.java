/*
 * Edits one group of settings passed in as integer intent extras. It decodes them into doubles
 * that drive four numeric fields with stepper buttons, two sets of radio buttons, a switch and a
 * checkbox, and on OK it encodes them back into integers for RectificationActivity.okClickedGlv.
 * onCreateDialog decodes the values and wires the controls, and SetInterface picks the radio and
 * checkbox states once. After each change, ContolInterface runs ControlValue, which clamps the
 * values, writes them back into the fields and recomputes a displayed rate, and then sets which
 * controls are enabled. A CustomDialogCalcGLV is opened with this fragment as its target, and its
 * result comes back through onActivityResult.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Arrays;

/**
 * The fragment is also the positive button's listener, so onClick runs only for OK; Cancel has a
 * null listener and sends nothing back.
 */
public class CustomDialogGlvNastr extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Shows the derived rate and, when it is nonzero, the stored target; it is set to empty text
     * whenever NominalOtborGLV is 0.
     */
    TextView textCalculateOtborGLV;
    private View form = null;


    RadioButton radioButtonProc, radioButtonPart,
            radioButtonTempKube, radioButtonVolume, radioButtonTime;
    EditText editProc, editPart, editTime, editPeriod;
    SwitchCompat switchNastr;
    public SharedPreferences.Editor ed;
    SharedPreferences sp;
    /**
     * Filled by MainActivity.getBtn10 or getBtn1 in onCreateDialog; the click handlers tell the
     * buttons apart by view id, not by array index.
     */
    Button[] btnsProc = new Button[4];
    Button[] btnsPart = new Button[4];
    Button[] btnsTime = new Button[4];
    Button[] btnsPeriod = new Button[2];
    Button btnMinusCP;

    public double my_version = 0, usePB = 0;
    /**
     * ProcChimOtbGlvN and UrovenProvodimostSRN hold encoded mode values. A non-negative
     * ProcChimOtbGlvN is a percent, while a negative one is minus the part times 100, so -37 means
     * part 0.37. UrovenProvodimostSRN is 0, positive or negative for the three mode radios, and a
     * negative value is minus the time divided by 10.
     */
    public double ProcChimOtbCP, ProcChimOtbGlv, ProcChimOtbGlvN, ProcChimOtbNO = 0, tempBegOtbNO, ProcChimOtbHvost = 90, tempEndOtbNO, PartChimOtbGlv, UrovenProvodimostSRN, timeChimRectOtbGlv, periodChimGlv;

    public double timeOtborGlv;
    DialogFragment dlgCalcGLV;
    CheckBox checkBoxPeriodOtbor;

    /**
     * NominalOtborGLV and NeedOtborGLV come from the default shared preferences as ints;
     * ktOtborGLV is the fraction in effect and factOtborGLV is NominalOtborGLV times it.
     */
    double NominalOtborGLV = 0, NeedOtborGLV = 0, factOtborGLV = 0, ktOtborGLV = 0;
    public String NameParam;
    String myTag;

    /** Reads every field into its value, so a step, a keyboard action or OK starts from what is typed. */
    public void ReadValues() {
        periodChimGlv = MainActivity.MyValue(editPeriod.getText().toString());
        PartChimOtbGlv = MainActivity.MyValue(editPart.getText().toString());
        timeOtborGlv = MainActivity.MyValue(editTime.getText().toString());
        ProcChimOtbGlv = MainActivity.MyValue(editProc.getText().toString());
    }

    /**
     * Clamps every edited value into its range, writes the fields back in display form and
     * recomputes the rate line; it reads the radio and checkbox states but changes none of them.
     */
    public void ControlValue() {
        if (ProcChimOtbGlv < 0) ProcChimOtbGlv = 0;
        if (ProcChimOtbGlv > 100) ProcChimOtbGlv = 100;
        if (PartChimOtbGlv < 0) PartChimOtbGlv = 0;
        if (PartChimOtbGlv > 1.25) PartChimOtbGlv = 1.25;
        if (timeOtborGlv < 10) {
            timeOtborGlv = 10;
        }
        if (timeOtborGlv > 14400)
            timeOtborGlv = 14400;
        // Rounds the time down to a multiple of 10 after clamping, e.g. 125 becomes 120; both
        // clamp limits are multiples of 10, so the result stays within 10..14400.
        timeOtborGlv = ((int) (timeOtborGlv / 10)) * 10;

        if (periodChimGlv < 1) periodChimGlv = 1;
        if (periodChimGlv > 650) periodChimGlv = 650;
        // The checkbox ties the period to 650: checked forces 650, and unchecking from 650 drops
        // it to 20, so the checkbox and SetInterface's test of periodChimGlv >= 650 agree after
        // this call.
        if (checkBoxPeriodOtbor.isChecked()) {
            if (periodChimGlv != 650) periodChimGlv = 650;
        } else {
            if (periodChimGlv == 650) periodChimGlv = 20;
        }

        // ProcChimOtbCP has no field in this dialog; it comes from the intent or onActivityResult
        // and is only clamped here.
        if (ProcChimOtbCP < -125) ProcChimOtbCP = -125;
        if (ProcChimOtbCP > 100) ProcChimOtbCP = 100;
        // Writing the clamped values back shows the user what OK will save; time and period are
        // shown with no decimals and the part with two.
        editTime.setText(MainActivity.MyFormat(timeOtborGlv, 0));
        editPeriod.setText(MainActivity.MyFormat(periodChimGlv, 0));
        editPart.setText(MainActivity.MyFormat(PartChimOtbGlv, 2));
        editProc.setText(MainActivity.MyFormat(ProcChimOtbGlv, 0));
        // Percent mode gives percent/100, while part mode divides the part by the period. For
        // example, part 0.5 with period 20 gives 0.025, and a nominal of 400 then shows a fact of
        // 10. The period was clamped to at least 1 above, so this never divides by zero.
        if (radioButtonProc.isChecked()) {
            ktOtborGLV = ProcChimOtbGlv / 100;
        } else ktOtborGLV = PartChimOtbGlv / periodChimGlv;
        factOtborGLV = NominalOtborGLV * ktOtborGLV;
        String sVol = "";
        // The target is appended only when the nominal and the target are both nonzero.
        if (NominalOtborGLV != 0) {
            sVol = String.format(getString(R.string.textD_MlHSocr), factOtborGLV);
            if (NeedOtborGLV != 0) {
                sVol += String.format(getString(R.string.text1Fml), NeedOtborGLV);
            }
        }
        textCalculateOtborGLV.setText(sVol);

    }

    /**
     * Normalises the values first and then sets which controls are enabled. The percent and part
     * controls follow their radio buttons whatever the switch says, while the mode radios, period
     * controls and checkbox follow the switch.
     */
    public void ContolInterface() {

        ControlValue();

        boolean f;
        f = radioButtonProc.isChecked();
        editProc.setEnabled(f);
        for (int i = 0; i < 4; i++) {
            btnsProc[i].setEnabled(f);
        }

        f = radioButtonPart.isChecked();
        editPart.setEnabled(f);
        for (int i = 0; i < 4; i++) {
            btnsPart[i].setEnabled(f);
        }

        f = switchNastr.isChecked();
        if (f) {
            radioButtonTempKube.setEnabled(true);
            radioButtonVolume.setEnabled(true);
            radioButtonTime.setEnabled(true);
            editTime.setEnabled(true);
            editPeriod.setEnabled(true);
            btnsPeriod[0].setEnabled(true);
            btnsPeriod[1].setEnabled(true);
            btnsTime[0].setEnabled(true);
            btnsTime[1].setEnabled(true);
            btnsTime[2].setEnabled(true);
            btnsTime[3].setEnabled(true);
            checkBoxPeriodOtbor.setEnabled(true);


            // With the switch on, the time controls just enabled are turned off again unless the
            // time radio is checked, so time is editable only in time mode.
            if (radioButtonTime.isChecked()) {
                editTime.setEnabled(true);
                btnsTime[0].setEnabled(true);
                btnsTime[1].setEnabled(true);
                btnsTime[2].setEnabled(true);
                btnsTime[3].setEnabled(true);
            } else {


                editTime.setEnabled(false);
                btnsTime[0].setEnabled(false);
                btnsTime[1].setEnabled(false);
                btnsTime[2].setEnabled(false);
                btnsTime[3].setEnabled(false);
            }
        } else {
            radioButtonTempKube.setEnabled(false);
            radioButtonVolume.setEnabled(false);
            radioButtonTime.setEnabled(false);

            editTime.setEnabled(false);
            btnsTime[0].setEnabled(false);
            btnsTime[1].setEnabled(false);
            btnsTime[2].setEnabled(false);
            btnsTime[3].setEnabled(false);
            editPeriod.setEnabled(false);
            btnsPeriod[0].setEnabled(false);
            btnsPeriod[1].setEnabled(false);
            checkBoxPeriodOtbor.setEnabled(false);
        }


    }

    /**
     * Sets the radios and checkbox from the decoded values once at start; ContolInterface has to
     * follow so that the enabled states match them.
     */
    public void SetInterface() {

        boolean f;
        if (ProcChimOtbGlvN < 0) {
            radioButtonPart.setChecked(true);
        } else {
            radioButtonProc.setChecked(true);
        }

        // Exactly one of these three tests matches any value, so exactly one mode radio is checked
        // here.
        if (UrovenProvodimostSRN == 0) {
            radioButtonTempKube.setChecked(true);
        }
        if (UrovenProvodimostSRN > 0) {
            radioButtonVolume.setChecked(true);
        }
        if (UrovenProvodimostSRN < 0) {
            radioButtonTime.setChecked(true);
        }
        if (periodChimGlv >= 650) {
            f = true;
        } else f = false;
        checkBoxPeriodOtbor.setChecked(f);
    }


    public interface OnLinkItemSelectedListener {
        void onItemSelected(String robotName);
    }


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ScrollView base = (ScrollView) getActivity().getLayoutInflater()
                .inflate(R.layout.input_glvnastr, null, false);
        LinearLayout l = (LinearLayout) base.getChildAt(0);


        // The scale is computed in int arithmetic before widening, so it truncates: 1000*100/720
        // gives 138, while the defaults of 100 give 100 and skip the rescale.
        int fontProc = getActivity().getIntent().getIntExtra("fontProc", 100);
        int wOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
        int wPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
        double kf = wPixels * fontProc / wOriginal;
        if (kf != 100) {
            MainActivity.setFontProc(l, (int) kf);
        }


        form = base;
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        NominalOtborGLV = sp.getInt("NominalOtborGLV", 0);
        NeedOtborGLV = sp.getInt("NeedOtborGLV", 0);

        // If any step throws, the stack trace is printed and the dialog is still created from the
        // inflated form, but the steps after the failure are skipped.
        try {
            NameParam = getString(R.string.textNastrGlv);
            myTag = getTag() + ";0;0;0;0;0;0;0";

            // Every extra is read as an int and widened; a missing one becomes 0, so
            // ProcChimOtbHvost's initial 90 is replaced by 0 when its extra is absent.
            ProcChimOtbGlvN = getActivity().getIntent().getIntExtra("ProcChimOtbGlv", 0);
            UrovenProvodimostSRN = getActivity().getIntent().getIntExtra("UrovenProvodimostSR", 0);
            timeChimRectOtbGlv = getActivity().getIntent().getIntExtra("timeChimRectOtbGlv", 0);
            ProcChimOtbCP = getActivity().getIntent().getIntExtra("ProcChimOtbCP", 0);

            my_version = getActivity().getIntent().getIntExtra("my_version", 0);
            usePB = getActivity().getIntent().getIntExtra("usePB", 0);
            ProcChimOtbNO = getActivity().getIntent().getIntExtra("ProcChimOtbNO", 0);
            tempBegOtbNO = getActivity().getIntent().getIntExtra("tempBegOtbNO", 0);
            ProcChimOtbHvost = getActivity().getIntent().getIntExtra("ProcChimOtbHvost", 0);
            tempEndOtbNO = getActivity().getIntent().getIntExtra("tempEndOtbNO", 0);
            // Decodes the percent/part mode: -37 gives part 0.37 with percent 0, and 40 gives
            // percent 40 with part 0.
            if (ProcChimOtbGlvN < 0) {
                PartChimOtbGlv = -ProcChimOtbGlvN / 100.0;
                ProcChimOtbGlv = 0;
            } else {
                ProcChimOtbGlv = ProcChimOtbGlvN;
                PartChimOtbGlv = 0;
            }
            // Only time mode carries a time, so -12 gives 120; otherwise the time starts at 0 and
            // ControlValue raises it to 10.
            if (UrovenProvodimostSRN < 0) {
                timeOtborGlv = -UrovenProvodimostSRN * 10.0;
            } else timeOtborGlv = 0;

            // Created once here and reused by each openPB call.
            dlgCalcGLV = new CustomDialogCalcGLV();
            // The period arrives scaled by 100, so 2000 gives 20; ControlValue clamps it but does
            // not round it, and onClick multiplies it back by 100.
            periodChimGlv = timeChimRectOtbGlv / 100.0;
            editProc = MainActivity.getBtn10(l, R.id.editProcGlv, R.string.textOpenKLPProc, btnsProc);
            editPart = MainActivity.getBtn10(l, R.id.editPart, R.string.textOpenGLVseconds, btnsPart);
            editTime = MainActivity.getBtn10(l, R.id.editTime1, R.string.textOtborGLVMinute, btnsTime);
            editPeriod = MainActivity.getBtn1(l, R.id.editPeriodGlv, R.string.textOpenGLVseconds, btnsPeriod);

            switchNastr = form.findViewById(R.id.switchNastr);
            checkBoxPeriodOtbor = form.findViewById(R.id.checkBoxPeriod);
            // The switch always starts off; in code only a result with code 102 in
            // onActivityResult turns it on.
            switchNastr.setChecked(false);

            radioButtonProc = form.findViewById(R.id.radioButtonProc);
            radioButtonPart = form.findViewById(R.id.radioButtonPart);
            radioButtonTempKube = form.findViewById(R.id.radioButtonTempKube);
            radioButtonVolume = form.findViewById(R.id.radioButtonVolume);
            radioButtonTime = form.findViewById(R.id.radioButtonTime);

            btnMinusCP = form.findViewById(R.id.buttonMinusCP);

            textCalculateOtborGLV = form.findViewById(R.id.textCalculateOtborGLV);

            View.OnClickListener myPressListener = v -> {
                // Each stepper reads all four fields first (ReadValues), so an unconfirmed edit is
                // the base for the step and edits in the other fields are kept. ContolInterface
                // then clamps the result: +100 from 14350 ends at 14400.
                ReadValues();
                switch (v.getId()) {
                    case R.id.btnMinus:
                        ProcChimOtbGlv -= 1;
                        break;
                    case R.id.btnPlus:
                        ProcChimOtbGlv += 1;
                        break;
                    case R.id.btnMinus10:
                        ProcChimOtbGlv -= 10;
                        break;
                    case R.id.btnPlus10:
                        ProcChimOtbGlv += 10;
                        break;
                }
                ContolInterface();
            };
            // Steps the part by 0.01 or 0.1 from the typed values; ControlValue keeps it within
            // 0..1.25.
            View.OnClickListener myPressListener1 = v -> {
                ReadValues();
                switch (v.getId()) {
                    case R.id.btnMinus:
                        PartChimOtbGlv -= 0.01;
                        break;
                    case R.id.btnPlus:
                        PartChimOtbGlv += 0.01;
                        break;
                    case R.id.btnMinus10:
                        PartChimOtbGlv -= 0.1;
                        break;
                    case R.id.btnPlus10:
                        PartChimOtbGlv += 0.1;
                        break;
                }
                ContolInterface();
            };
            // Steps the time by 10 or 100; stepping -10 from 10 is clamped back to 10.
            View.OnClickListener myPressListener2 = v -> {
                ReadValues();
                switch (v.getId()) {
                    case R.id.btnMinus:
                        timeOtborGlv -= 10;
                        break;
                    case R.id.btnPlus:
                        timeOtborGlv += 10;
                        break;
                    case R.id.btnMinus10:
                        timeOtborGlv -= 100;
                        break;
                    case R.id.btnPlus10:
                        timeOtborGlv += 100;
                        break;
                }
                ContolInterface();
            };
            // The period buttons use their own ids; while the checkbox is ticked, ControlValue
            // sets any stepped period back to 650.
            View.OnClickListener myPressListener3 = v -> {
                ReadValues();
                switch (v.getId()) {
                    case R.id.buttonMinus1:
                        periodChimGlv -= 1;
                        break;
                    case R.id.buttonPlus1:
                        periodChimGlv += 1;
                        break;

                }
                ContolInterface();
            };
            // Clears the clicked radio's peers by hand, so each set of radios acts as a single
            // choice. It does not call ReadValues, so ControlValue redisplays the values last
            // read, and the switch and checkbox fall through the switch statement just to refresh.
            View.OnClickListener myPressListener4 = v -> {
                switch (v.getId()) {
                    case R.id.radioButtonTempKube:
                        radioButtonVolume.setChecked(false);
                        radioButtonTime.setChecked(false);
                        break;
                    case R.id.radioButtonVolume:
                        radioButtonTime.setChecked(false);
                        radioButtonTempKube.setChecked(false);
                        break;
                    case R.id.radioButtonTime:
                        radioButtonVolume.setChecked(false);
                        radioButtonTempKube.setChecked(false);
                        break;
                    case R.id.radioButtonProc:
                        radioButtonPart.setChecked(false);
                        break;
                    case R.id.radioButtonPart:
                        radioButtonProc.setChecked(false);
                        break;
                    case R.id.buttonMinusCP:
                        openPB();
                        break;
                }
                ContolInterface();
            };
            for (RadioButton rb : Arrays.asList(radioButtonProc, radioButtonPart, radioButtonTempKube, radioButtonVolume, radioButtonTime)) {
                rb.setOnClickListener(myPressListener4);
            }
            // The three four-button arrays share one loop; the period array has two buttons and is
            // wired separately.
            for (int i = 0; i < 4; i++) {
                btnsProc[i].setOnClickListener(myPressListener);
                btnsPart[i].setOnClickListener(myPressListener1);
                btnsTime[i].setOnClickListener(myPressListener2);
            }
            btnsPeriod[0].setOnClickListener(myPressListener3);
            btnsPeriod[1].setOnClickListener(myPressListener3);
            btnMinusCP.setOnClickListener(myPressListener4);
            // A tap on the switch reaches ContolInterface through both this listener and the
            // checked-change listener below; repeating the call gives the same result, since it
            // only normalises values and sets states.
            switchNastr.setOnClickListener(myPressListener4);
            checkBoxPeriodOtbor.setOnClickListener(myPressListener4);

            // All four fields are read (ReadValues) only when the action comes from a view with id
            // editVal (or editVal1 for the period); otherwise the stored values are just
            // re-normalised and redisplayed. Returning true consumes the action.
            TextView.OnEditorActionListener MyOnEditorAction = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal) {
                    ReadValues();
                }
                ControlValue();
                return true;
            };
            TextView.OnEditorActionListener MyOnEditorAction1 = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal) {
                    ReadValues();
                }
                ControlValue();
                return true;
            };
            TextView.OnEditorActionListener MyOnEditorAction2 = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal) {
                    ReadValues();
                }
                ControlValue();
                return true;
            };
            TextView.OnEditorActionListener MyOnEditorAction3 = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal1) {
                    ReadValues();
                }
                ControlValue();
                return true;
            };
            editPeriod.setOnEditorActionListener(MyOnEditorAction3);
            editProc.setOnEditorActionListener(MyOnEditorAction);
            editPart.setOnEditorActionListener(MyOnEditorAction2);
            editTime.setOnEditorActionListener(MyOnEditorAction1);

            // The checked-change listener also fires when code changes the state with setChecked,
            // as onActivityResult does.
            switchNastr.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // действия, выполняемые при переключении
                ContolInterface();
            });

            // SetInterface must run first, because ControlValue's rate and period rules read the
            // radio and checkbox states it sets.
            SetInterface();
            ContolInterface();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.setView(form)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Puts the current rate values on the hosting activity's intent, where CustomDialogCalcGLV can
     * read them through getActivity().getIntent(). It sets this fragment as the target with
     * request code 1, so the result arrives in onActivityResult.
     */
    public void openPB() {
        dlgCalcGLV.setTargetFragment(this, 1);
        Intent intent = getActivity().getIntent();
        intent.putExtra("NominalOtborGLV", NominalOtborGLV);
        intent.putExtra("NeedOtborGLV", NeedOtborGLV);
        intent.putExtra("factOtborGLV", factOtborGLV);
        intent.putExtra("ktOtborGLV", ktOtborGLV);
        MainActivity.ShowDialog(getFragmentManager(), dlgCalcGLV, "0");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK brings back CP and related values, which are only held here and passed through
        // on OK; ProcChimOtbHvost defaults to 90 here, unlike the 0 used at creation.
        if (resultCode == Activity.RESULT_OK) {
            ProcChimOtbCP = data.getDoubleExtra("ProcChimOtbCP", 0);
            usePB = data.getDoubleExtra("usePB", 0);
            ProcChimOtbNO = data.getDoubleExtra("ProcChimOtbNO", 0);
            tempBegOtbNO = data.getDoubleExtra("tempBegOtbNO", 0);
            ProcChimOtbHvost = data.getDoubleExtra("ProcChimOtbHvost", 90);
            ContolInterface();
        }
        // Result code 102 brings new nominal and target values and a time. Both values are saved
        // as truncated ints, each with its own commit, and turning the switch on makes the mode
        // controls editable. ControlValue then clamps and rounds the time, e.g. 125 becomes 120.
        if (resultCode == 102) {
            NominalOtborGLV = data.getDoubleExtra("NominalOtborGLV", 0);
            NeedOtborGLV = data.getDoubleExtra("NeedOtborGLV", 0);
            timeOtborGlv = data.getDoubleExtra("timeOtborGLV", 0);
            ed = sp.edit();
            ed.putInt("NominalOtborGLV", (int) NominalOtborGLV);
            ed.commit();
            ed = sp.edit();
            ed.putInt("NeedOtborGLV", (int) NeedOtborGLV);
            ed.commit();
            switchNastr.setChecked(true);
            ContolInterface();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Reading and normalising first means OK saves exactly what is shown after clamping,
        // including text never confirmed with the keyboard action.
        ReadValues();

        ControlValue();
        // Encodes part mode as minus the part in hundredths: 0.37 gives -37. Math.round keeps
        // 0.29, whose product is 28.999..., at -29.
        if (radioButtonProc.isChecked()) {
            ProcChimOtbGlvN = ProcChimOtbGlv;
        } else ProcChimOtbGlvN = -Math.round(PartChimOtbGlv * 100.0);

        // Volume mode is sent as 2 and time mode as minus time/10, so 120 becomes -12; after
        // ControlValue the time is a multiple of 10, so the division is exact.
        if (radioButtonTempKube.isChecked()) UrovenProvodimostSRN = 0;
        if (radioButtonVolume.isChecked()) UrovenProvodimostSRN = 2.0;
        if (radioButtonTime.isChecked()) UrovenProvodimostSRN = -timeOtborGlv / 10;
        // Period 20 is sent as 2000. The int casts in the call below truncate, so fractions in
        // ProcChimOtbCP and the other passed values are dropped.
        timeChimRectOtbGlv = periodChimGlv * 100.0;
        ((RectificationActivity) getActivity()).okClickedGlv((int) ProcChimOtbGlvN, (int) UrovenProvodimostSRN, (int) timeChimRectOtbGlv, (int) ProcChimOtbCP, (int) usePB, (int) ProcChimOtbNO, (int) tempBegOtbNO, (int) ProcChimOtbHvost, (int) tempEndOtbNO, switchNastr.isChecked());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.mForms.remove(this);
    }

}
