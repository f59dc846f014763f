/*
 * A dialog for calibrating a flow rate. The user enters a run time and the amount collected in it,
 * and ControlValue derives an hourly rate (amount × 3600 ÷ time). When the amount is 0 it falls
 * back to a stored nominal rate, then turns two absolute values into percentages of that rate.
 * Every step button and keyboard action runs ReadValues and then ControlInterface, so the six
 * fields and their Double values stay in sync. The start button queues commands through
 * RectificationActivity, and onActivityResult receives the remaining value to relabel the button
 * or send the closing commands. OK hands both percentages, the rate and the selected mode to
 * okClickedCalibrate.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

public class CustomDialogCalibrate extends DialogFragment implements DialogInterface.OnClickListener{

    Button btnStartCalibrate;
    /**
     * Run time used as the divisor of the rate; ControlValue clamps it to 6..650 before any
     * division, so it is never zero there.
     */
    Double timeCalibrate;
    Double resultSR;
    Double otborSR;
    Double otborSRProc;
    Double otborGlv;
    Double otborGlvProc;
    /**
     * Derived rate, the base of both percentages; it can be 0 only when resultSR is 0 and the
     * chosen nominal preference is missing or 0.
     */
    Double factOtborSR;
    EditText EditTimeCalibrate, EditResultSR, EditOtborSR, EditOtborSRProc, EditOtborGlv, EditOtborGlvProc, ReStab;

    TextView textResultOtb;

    RadioButton radioButtonCalibrateGLV;
    RadioButton radioButtonCalibrateSR;

    /**
     * Preferences source for the nominal-rate fallback; it must be set before the first
     * ControlValue call.
     */
    SharedPreferences sp;
    public interface OnLinkItemSelectedListener{
        void onItemSelected(String myTag);
    }

    public String NameParam;
    int NumStr;
    /**
     * Идентификатор разметки диалога
     */
    private View form = null;
    String myTag;

    /**
     * Value last reported by onActivityResult; it stays 0 until then, so the first start press
     * starts a new run.
     */
    int secCalibrate;

    /** Reads every field into its value, so a step, a keyboard action or OK starts from what is typed. */
    public void ReadValues() {
        this.timeCalibrate = MainActivity.MyValue( this.EditTimeCalibrate.getText().toString() );
        this.resultSR = MainActivity.MyValue( this.EditResultSR.getText().toString() );
        this.otborSR = MainActivity.MyValue( this.EditOtborSR.getText().toString() );
        this.otborSRProc = MainActivity.MyValue( this.EditOtborSRProc.getText().toString() );
        this.otborGlv = MainActivity.MyValue( this.EditOtborGlv.getText().toString() );
        this.otborGlvProc = MainActivity.MyValue( this.EditOtborGlvProc.getText().toString() );
    }

    /**
     * Clamps the values, derives the rate, recomputes the percentages and writes everything back.
     * Example: time 30, resultSR 50 gives 50×3600/30 = 6000; then otborSR 1500 gives otborSRProc =
     * 100×1500/6000 = 25. A nonzero absolute value always replaces its percentage, so a stepped
     * percentage survives only while its absolute value is 0.
     */
    public void ControlValue(){

        // Clamping runs before the rate division, so a typed 0 becomes 6 and a typed 1000 becomes
        // 650 in both the rate and the shown field.
        if (this.timeCalibrate < 6){this.timeCalibrate = 6.0;}
        if (this.timeCalibrate > 650){this.timeCalibrate = 650.0;}

        if (this.resultSR < 0){this.resultSR = 0.0;}
        if (this.otborSR < 0){this.otborSR = 0.0;}
        if (this.otborSRProc < 0){this.otborSRProc = 0.0;}
        if (this.otborGlv < 0){this.otborGlv = 0.0;}
        if (this.otborGlvProc < 0){this.otborGlvProc = 0.0;}

        if (this.resultSR!= 0.0){
            this.factOtborSR= this.resultSR*3600/this.timeCalibrate;
        } else {
            // The fallback preference depends on the mode: NominalOtborSR when the SR radio is
            // checked, otherwise NominalOtborGLV, with 0 when the key is absent.
            if (radioButtonCalibrateSR.isChecked()) {
                this.factOtborSR = (double) sp.getInt("NominalOtborSR", 0);
            }else{
                this.factOtborSR = (double) sp.getInt("NominalOtborGLV", 0);
            }
        }
        // intValue truncates, so a rate of 6000.9 is shown as 6000.
        textResultOtb.setText(String.format(getString(R.string.textCalibr1), factOtborSR.intValue() ));
        // The nonzero-rate test keeps the division from running with a zero rate; the old
        // percentage is then kept.
        if ((this.otborSR!= 0.0)&&(this.factOtborSR!= 0.0)) {
            otborSRProc = 100*otborSR/factOtborSR;
        }

        if ((this.otborGlv!= 0.0)&&(this.factOtborSR!= 0.0)) {
            otborGlvProc = 100*otborGlv/factOtborSR;
        }

        // Every field is rewritten with zero decimals, so clamped and derived values replace
        // whatever was typed.
        this.EditTimeCalibrate.setText(MainActivity.MyFormat(timeCalibrate, 0));
        this.EditResultSR.setText(MainActivity.MyFormat(resultSR, 0));
        this.EditOtborSR.setText(MainActivity.MyFormat(otborSR, 0));
        this.EditOtborSRProc.setText(MainActivity.MyFormat(otborSRProc, 0));
        this.EditOtborGlv.setText(MainActivity.MyFormat(otborGlv, 0));
        this.EditOtborGlvProc.setText(MainActivity.MyFormat(otborGlvProc, 0));
    }

    /**
     * The single refresh entry point for all handlers; it currently just runs ControlValue.
     */
    public void ControlInterface(){
        this.ControlValue();

    }

    /**
     * Two-button pairs filled by the getBtn helpers; each pair shares one listener, which tells
     * plus from minus by the ids buttonPlus1 and buttonMinus1.
     */
    Button[] btnsTimeStab=new Button[2];
    Button[] btnsResultSR=new Button[2];
    Button[] btnsOtbSR=new Button[2];
    Button[] btnsOtbSRProc=new Button[2];
    Button[] btnsOtbGlv=new Button[2];
    Button[] btnsOtbGlvProc=new Button[2];
    /**
     * Метод создания диалогового окна
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder( getActivity() );
        /**
         * Создание разметки из файла ресурсов
         */
        ScrollView sv = (ScrollView) getActivity().getLayoutInflater()
                .inflate(R.layout.input_edit_calibrate, null, false);
        LinearLayout mainPanel = (LinearLayout) sv.getChildAt(0);
        int fontProc = getActivity().getIntent().getIntExtra( "fontProc", 100 );
        int wOriginal = getActivity().getIntent().getIntExtra( "wOriginal", 100 );
        int wPixels = getActivity().getIntent().getIntExtra( "wPixels", 100 );
        // Scales the font percentage by the width ratio with integer arithmetic; for example 100 ×
        // 1080 / 720 gives 150. The defaults of 100 give 100, which skips setFontProc.
        fontProc = wPixels*fontProc/wOriginal;
        if (fontProc != 100) {
            MainActivity.setFontProc(mainPanel, fontProc);
        }
        form = sv;

        this.sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            this.NameParam = getString(R.string.textCalibr3);
            timeCalibrate= 30.0;
            resultSR= 0.0;
            otborSR= 0.0;
            otborSRProc= 0.0;
            otborGlv= 0.0;
            otborGlvProc= 0.0;

            // Padding with zeros guarantees at least two pieces, so a tag "25" yields otborSRProc
            // 25 and otborGlvProc 0.
            myTag = getTag()+";0;0;0;0;0;0";

            String[] arr = myTag.split(";");
            otborSRProc = MainActivity.MyValue( arr[0] );
            otborGlvProc = MainActivity.MyValue( arr[1] );

            this.textResultOtb = mainPanel.findViewById(R.id.textResultOtb);
            this.radioButtonCalibrateGLV = mainPanel.findViewById(R.id.radioCalibrateGLV);
            this.radioButtonCalibrateSR = mainPanel.findViewById(R.id.radioCalibrateSR);
            // SR mode is preselected, so the first refresh takes its fallback rate from
            // NominalOtborSR.
            this.radioButtonCalibrateSR.setChecked(true);
            this.radioButtonCalibrateGLV.setChecked(false);


            this.EditTimeCalibrate = MainActivity.getBtn1( mainPanel,  R.id.editTimeCalibrate, R.string.textTimeCalibrate, btnsTimeStab );
            this.EditResultSR = MainActivity.getBtn1( mainPanel,  R.id.editResultSR, R.string.textResultCalibrate, btnsResultSR );

            this.btnStartCalibrate= mainPanel.findViewById(R.id.buttonStartCalibrate);

            this.EditOtborSR = MainActivity.getBtn21( mainPanel,  R.id.editTelo, R.string.textTelo, btnsOtbSR );
            // The absolute and percent editors of a row are looked up under the same layout id, by
            // two different helpers.
            this.EditOtborSRProc = MainActivity.getBtn22( mainPanel,  R.id.editTelo, R.string.textTeloProc, btnsOtbSRProc );
            this.EditOtborGlv = MainActivity.getBtn21( mainPanel,  R.id.editGLV, R.string.textGLV, btnsOtbGlv );
            this.EditOtborGlvProc = MainActivity.getBtn22( mainPanel,  R.id.editGLV, R.string.textGLVProc, btnsOtbGlvProc );

            // Each step handler reads all six fields first (ReadValues), then steps its own by 1,
            // so unconfirmed edits in the other fields are not overwritten by ControlInterface.
            View.OnClickListener onClick21 = v -> {
                this.ReadValues();

                switch ( v.getId() ) {
                    case R.id.buttonPlus1:
                        this.resultSR = this.resultSR +1;
                        break;
                    case R.id.buttonMinus1:
                        // No lower bound here; 0 minus 1 becomes -1, and ControlValue resets it to
                        // 0, which switches the rate to the nominal fallback.
                        this.resultSR = this.resultSR -1;
                        break;
                }
                this.ControlInterface();

            };

            View.OnClickListener onClick22 = v -> {
                this.ReadValues();

                switch ( v.getId() ) {
                    case R.id.buttonPlus1:
                        this.otborSR = otborSR +1;
                        break;
                    case R.id.buttonMinus1:
                        // A negative result is reset to 0 by ControlValue; a 0 absolute value then
                        // leaves the percentage field as typed.
                        this.otborSR = otborSR - 1;
                        break;
                }
                this.ControlInterface();

            };

            View.OnClickListener onClick23 = v -> {
                this.ReadValues();

                switch ( v.getId() ) {
                    case R.id.buttonPlus1:
                        // Because ControlValue recomputes the percentage from otborSR whenever
                        // that and the rate are nonzero, this step shows only while otborSR is 0.
                        this.otborSRProc =  this.otborSRProc +1;
                        break;
                    case R.id.buttonMinus1:
                        this.otborSRProc =  this.otborSRProc -1;
                        break;
                }
                this.ControlInterface();

            };

            View.OnClickListener onClick24 = v -> {
                this.ReadValues();

                switch ( v.getId() ) {
                    case R.id.buttonPlus1:
                        // Stepping the absolute value recomputes otborGlvProc against the current
                        // rate in the same refresh.
                        this.otborGlv =  this.otborGlv +1;
                        break;
                    case R.id.buttonMinus1:
                        this.otborGlv =  this.otborGlv -1;
                        break;
                }
                this.ControlInterface();

            };

            View.OnClickListener onClick25 = v -> {
                this.ReadValues();

                switch ( v.getId() ) {
                    case R.id.buttonPlus1:
                        // As with the SR percentage, this step is overwritten whenever otborGlv
                        // and the rate are both nonzero.
                        this.otborGlvProc =  this.otborGlvProc +1;
                        break;
                    case R.id.buttonMinus1:
                        this.otborGlvProc =  this.otborGlvProc -1;
                        break;
                }
                this.ControlInterface();

            };

            // Like the step handlers, this one re-reads all six fields first, so every button
            // wired to it starts from what is currently typed.
            View.OnClickListener onClick = v -> {
                this.ReadValues();

                switch ( v.getId() ) {
                    case R.id.buttonPlus1:
                        // At 650, plus gives 651, which ControlValue clamps back to 650; at 6,
                        // minus gives 5, clamped back to 6.
                        this.timeCalibrate = this.timeCalibrate + 1;
                        break;
                    case R.id.buttonMinus1:
                        this.timeCalibrate = this.timeCalibrate - 1;
                        break;
                    case R.id.radioCalibrateSR:
                        // Each radio click sets the other radio to the opposite state, so exactly
                        // one stays checked and ControlValue picks the matching preference key.
                        this.radioButtonCalibrateGLV.setChecked(!this.radioButtonCalibrateSR.isChecked());
                        break;
                    case R.id.radioCalibrateGLV:
                        this.radioButtonCalibrateSR.setChecked(!this.radioButtonCalibrateGLV.isChecked());
                        break;

                    case  R.id.buttonStartCalibrate:
                        // The time is sent multiplied by 100 and rounded, so 30 becomes 3000 and
                        // 10.2 becomes 1020. It is clamped to 6..650 by ControlValue first, so the
                        // device runs the clamped time, not the raw typed one.
                        this.ControlValue();
                        int timeCalibrateStep = (int) Math.round(100*this.timeCalibrate);
                        // A new run is queued only when the last reported value is 0 or less. The
                        // second argument is 1 in GLV mode and 2 in SR mode, and the two calls
                        // send the scaled time and 0. The activity gets the time plus 1, for
                        // example 31 for 30. Otherwise it just gets 1.
                        if (secCalibrate<=0) {
                            if (this.radioButtonCalibrateGLV.isChecked()) {
                                ((RectificationActivity) getActivity()).toStackValue(1, 1, 400, timeCalibrateStep, 3);
                                ((RectificationActivity) getActivity()).toStackValue(1, 1, 401, 0, 3);
                            }else{
                                ((RectificationActivity) getActivity()).toStackValue(1, 2, 400, timeCalibrateStep, 3);
                                ((RectificationActivity) getActivity()).toStackValue(1, 2, 401, 0, 3);
                            }
                            ((RectificationActivity) getActivity()).okClickedStartCalibrate(this.timeCalibrate+1);
                        }else{
                            ((RectificationActivity) getActivity()).okClickedStartCalibrate(1);
                        }
                        break;
                }
                // Runs after every branch, including the start button, so the fields show the
                // clamped values that were sent.
                this.ControlInterface();

            };

            this.btnsTimeStab[0].setOnClickListener(onClick);
            this.btnsTimeStab[1].setOnClickListener(onClick);
            this.btnsResultSR[0].setOnClickListener(onClick21);
            this.btnsResultSR[1].setOnClickListener(onClick21);
            this.btnsOtbSR[0].setOnClickListener(onClick22);
            this.btnsOtbSR[1].setOnClickListener(onClick22);
            this.btnsOtbSRProc[0].setOnClickListener(onClick23);
            this.btnsOtbSRProc[1].setOnClickListener(onClick23);
            this.btnsOtbGlv[0].setOnClickListener(onClick24);
            this.btnsOtbGlv[1].setOnClickListener(onClick24);
            this.btnsOtbGlvProc[0].setOnClickListener(onClick25);
            this.btnsOtbGlvProc[1].setOnClickListener(onClick25);
            this.radioButtonCalibrateGLV.setOnClickListener(onClick);
            this.radioButtonCalibrateSR.setOnClickListener(onClick);
            this.btnStartCalibrate.setOnClickListener(onClick);

            // Fields are re-read only when the acting view has id editVal1; otherwise the refresh
            // uses the values held since the last read and overwrites the typed text. The rate
            // computed here is computed again by ControlValue from the clamped time.
            TextView.OnEditorActionListener onKeyboard21 = (textView, actionId, event) -> {
                // All six fields are read, so unconfirmed edits elsewhere are kept
                if ( textView.getId () == R.id.editVal1 ) {
                    this.ReadValues();
                    this.factOtborSR= this.resultSR*3600/ this.timeCalibrate;
                }
                this.ControlInterface();
                // Returns true: the action is handled
                return true;
            };

            TextView.OnEditorActionListener onKeyboard22 = (textView, actionId, event) -> {
                // All six fields are read, so unconfirmed edits elsewhere are kept
                if ( textView.getId () == R.id.editVal1 ) {
                    this.ReadValues();
                }
                this.ControlInterface();
                // Returns true: the action is handled
                return true;
            };

            TextView.OnEditorActionListener onKeyboard24 = (textView, actionId, event) -> {
                // All six fields are read, so unconfirmed edits elsewhere are kept
                if ( textView.getId () == R.id.editVal1 ) {
                    this.ReadValues();
                }
                this.ControlInterface();
                // Returns true: the action is handled
                return true;
            };

            TextView.OnEditorActionListener onKeyboard25 = (textView, actionId, event) -> {
                // All six fields are read, so unconfirmed edits elsewhere are kept
                if ( textView.getId () == R.id.editVal1 ) {
                    this.ReadValues();
                }
                this.ControlInterface();
                // Returns true: the action is handled
                return true;
            };

            TextView.OnEditorActionListener onKeyboard23 = (textView, actionId, event) -> {
                // All six fields are read, so unconfirmed edits elsewhere are kept
                if ( textView.getId () == R.id.editVal1 ) {
                    this.ReadValues();
                }
                this.ControlInterface();
                // Returns true: the action is handled
                return true;
            };

            TextView.OnEditorActionListener onKeyboard2 = (textView, actionId, event) -> {
                // All six fields are read, so unconfirmed edits elsewhere are kept
                if ( textView.getId () == R.id.editVal1 ) {
                    this.ReadValues();
                }
                this.ControlInterface();
                // Returns true: the action is handled
                return true;
            };

            // Each editor gets its own listener, but only onKeyboard21 differs, by computing the
            // rate early.
            this.EditTimeCalibrate.setOnEditorActionListener(onKeyboard2);
            this.EditResultSR.setOnEditorActionListener(onKeyboard21);
            this.EditOtborSR.setOnEditorActionListener(onKeyboard22);
            this.EditOtborSRProc.setOnEditorActionListener(onKeyboard23);
            this.EditOtborGlv.setOnEditorActionListener(onKeyboard24);
            this.EditOtborGlvProc.setOnEditorActionListener(onKeyboard25);

            // The first refresh fills every field from the defaults; with resultSR 0 the rate
            // shown comes from the nominal preference.
            ControlInterface();

        }catch (Exception e) {
            // A failure during setup is only printed; the dialog is still built, and its listeners
            // may be partly wired.
            e.printStackTrace();
        }


        // OK calls this fragment's onClick; Cancel has no listener and only closes the dialog.
        adb.setView(form)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null);
        return adb.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The reply's timeCalibrate extra, default 0, decides the button state; the start handler
        // reads it as secCalibrate.
        this.secCalibrate = data.getIntExtra( "timeCalibrate",0 );
        if (this.secCalibrate>0){
            // A positive value is formatted into the start button label, and the next start press
            // then takes the else branch.
            this.btnStartCalibrate.setText(String.format(getString(R.string.textCalibr4), this.secCalibrate ));
        }else{
            // At 0 or less, the same two codes as at start are sent for the current mode, now with
            // 0 and 100, and the button shows its finish label.
            if (this.radioButtonCalibrateGLV.isChecked()) {
                ((RectificationActivity) getActivity()).toStackValue(1, 1, 400, 0, 3);
                ((RectificationActivity) getActivity()).toStackValue(1, 1, 401, 100, 3);
            }else{
                ((RectificationActivity) getActivity()).toStackValue(1, 2, 400, 0, 3);
                ((RectificationActivity) getActivity()).toStackValue(1, 2, 401, 100, 3);
            }
            this.btnStartCalibrate.setText(R.string.textCalibr5);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Re-reading and clamping before returning makes OK include edits never confirmed from the
        // keyboard.
        this.ReadValues();

        this.ControlValue();

        ( ( RectificationActivity )getActivity()).okClickedCalibrate(this.otborSRProc, this.otborGlvProc, this.factOtborSR, this.radioButtonCalibrateSR.isChecked());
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
    public void onDestroyView() {
        super.onDestroyView();
        // Removes this fragment from the shared MainActivity.mForms collection when its view is
        // destroyed.
        MainActivity.mForms.remove( this );
    }

}
