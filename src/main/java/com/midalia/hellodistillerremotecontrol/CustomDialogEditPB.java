/*
 * Shows an edit dialog for a set of parameters that arrive as Intent extras: a time, a power,
 * start and end temperatures, a percentage and a mode number usePB. onCreateDialog reads the
 * extras and builds the fields with step buttons, four mode radio buttons and keyboard listeners.
 * Each control feeds the same cycle: ReadValues parses the typed text into the double fields, a
 * step is applied, and ContolInterface clamps and rewrites the fields through ControlValue and
 * enables or disables the time and end-temperature controls. OK runs the cycle once more and hands
 * the values either to the target fragment or to RectificationActivity, depending on the number at
 * the head of the fragment's tag.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

public class CustomDialogEditPB extends DialogFragment implements DialogInterface.OnClickListener {
    public interface OnLinkItemSelectedListener {
        void onItemSelected(String s);
    }
    private View form = null;
    EditText EditTime;      //Время после начала отбора голов время отбора голов
    EditText EditTempNO;    //Температура начала отбора тела
    EditText EditTempNOEnd;        //Температура конца отбора тела
    EditText EditPower;     //Мощность тарелки
    EditText EditProcHvost; //Процент отбора хвоста
    /**
     * Nonzero when the number before the first semicolon of the tag is nonzero; in onClick it
     * chooses whether results go to RectificationActivity or to the target fragment.
     */
    double flRect;
    String myTag;
    /**
     * Mode number from the usePB extra; values 2 to 5 match the four radio buttons, and any value
     * up to 2 also selects the temperature button when the dialog opens.
     */
    int usePB;
    /**
     * Taken from the AndroidVersion extra; at 422 or above the time and end-temperature controls
     * can be enabled in volume mode.
     */
    int my_version;
    /**
     * Four step buttons per field, filled by MainActivity.getBtn10; the listeners below tell them
     * apart by the ids btnPlus, btnMinus, btnPlus10 and btnMinus10, each step being one or ten
     * units of the held value.
     */
    Button[] btnsTime = new Button[4];
    Button[] btnsPower = new Button[4];
    Button[] btnsTempNO = new Button[4];
    Button[] btnsTempNOEnd = new Button[4];
    Button[] btnsHvost = new Button[4];
    double TimeNO;          //Время после начала отбора голов время отбора голов
    double tempBegOtbNO;    //Температура начала отбора тела
    double tempEndOtbNO;       //Температура конца отбора тела
    double PowerCP;         //Мощность тарелки
    /**
     * Used as the dialog title, so it must be set before the dialog is created or the title is
     * null.
     */
    public String NameParam;
    double ProcChimOtbHvost;    //Процент отбора хвоста
    /**
     * Start temperature remembered per mode, indexed by mode number 2 to 5; indexes 0 and 1 are
     * never read. Because ReadValues scales the start field by mode, each slot keeps the value in
     * its own mode's scale.
     */
    double[] vBegOtbNO = new double[6];
    RadioButton radioButtonTemp;
    RadioButton radioButtonTime;
    RadioButton radioButtonVolume;
    RadioButton radioButtonAfterHeads;

    /**
     * Label above the start-temperature field; ControlValue changes its text with the mode.
     */
    TextView textTempNOLabel;

    /** Reads every field into its value, so a step, a keyboard action or OK starts from what is typed. */
    public void ReadValues() {
        // Time and end temperature are held times ten, so 1.5 typed becomes 15; power and
        // percentage are held as typed.
        TimeNO = MainActivity.MyValue(EditTime.getText().toString())*10;
        PowerCP = MainActivity.MyValue(EditPower.getText().toString());
        // Only the start temperature's scale depends on the mode: 78.5 typed in volume mode is
        // held as 785, in the other modes as 78.5.
        if (radioButtonVolume.isChecked()) { tempBegOtbNO = MainActivity.MyValue(EditTempNO.getText().toString())*10; }
        else { tempBegOtbNO = MainActivity.MyValue(EditTempNO.getText().toString()); }
        tempEndOtbNO = MainActivity.MyValue(EditTempNOEnd.getText().toString())*10;
        ProcChimOtbHvost = MainActivity.MyValue(EditProcHvost.getText().toString());
    }

    /**
     * Clamps every held value to its range and writes each one back to its field, so the fields
     * show the clamped values: power stays within -125 to 127, time within 0 to 255, the
     * percentage within 0 to 100, and temperatures at 0 or above.
     */
    public void ControlValue() {
        if (PowerCP < -125) {PowerCP = -125;}
        if (PowerCP > 127) {PowerCP = 127;}
        if (TimeNO < 0) {TimeNO = 0;}
        if (TimeNO > 255) {TimeNO = 255;}
        if (tempBegOtbNO < 0) {tempBegOtbNO = 0;}
        if (tempEndOtbNO < 0) {tempEndOtbNO = 0; }

        // In volume mode the start temperature is held times ten and capped at 1300. In the other
        // modes it is held as entered, capped at 30000 and shown with no decimals. The end
        // temperature is always held times ten and shown divided by ten, as OK reads it back.
        if (!radioButtonVolume.isChecked()) {
            if (tempBegOtbNO > 30000) {tempBegOtbNO = 30000; }
            EditTempNO.setText(MainActivity.MyFormat(tempBegOtbNO,0));
            EditTempNOEnd.setText(MainActivity.mDiv((int) tempEndOtbNO));
            if (!radioButtonAfterHeads.isChecked()) {
                textTempNOLabel.setText(R.string.textPBZakr);
            } else {
                textTempNOLabel.setText(R.string.textNameAfterHeads);
            }
        } else {
            if (tempBegOtbNO > 1300) {tempBegOtbNO = 1300; }
            if (tempEndOtbNO > 1300) {tempEndOtbNO = 1300; }
            EditTempNO.setText(MainActivity.mDiv((int) tempBegOtbNO));
            EditTempNOEnd.setText(MainActivity.mDiv((int) tempEndOtbNO));
            textTempNOLabel.setText(R.string.textPBtempNO);
        }
        if (ProcChimOtbHvost < 0) {ProcChimOtbHvost = 0;}
        if (ProcChimOtbHvost > 100) {ProcChimOtbHvost = 100;}
        // After clamping, TimeNO is at most 255, so the else branch runs only at exactly 255 and
        // shows mDiv(1000) in place of mDiv(255).
        if (TimeNO < 255) {
            EditTime.setText(MainActivity.mDiv((int) TimeNO));
        } else {
            EditTime.setText(MainActivity.mDiv(1000));
        }
        EditPower.setText(MainActivity.MyFormat(PowerCP,1));
        EditProcHvost.setText(MainActivity.MyFormat(ProcChimOtbHvost,0));
    }
    /**
     * Runs after every change: ControlValue first, then the time and end-temperature fields and
     * their four buttons are enabled together only when my_version is at least 422 and volume mode
     * is checked; otherwise they are disabled, though ControlValue still refreshes their text.
     */
    public void ContolInterface() {
        ControlValue();
        boolean tEnabled = false;
        if (my_version >= 422) { tEnabled = radioButtonVolume.isChecked(); }
        btnsTime[2].setEnabled(tEnabled);
        btnsTime[0].setEnabled(tEnabled);
        btnsTime[3].setEnabled(tEnabled);
        btnsTime[1].setEnabled(tEnabled);
        EditTime.setEnabled(tEnabled);

        btnsTempNOEnd[0].setEnabled(tEnabled);
        btnsTempNOEnd[2].setEnabled(tEnabled);
        btnsTempNOEnd[1].setEnabled(tEnabled);
        btnsTempNOEnd[3].setEnabled(tEnabled);
        EditTempNOEnd.setEnabled(tEnabled);

    }

    /**
     * Builds the form from input_edit_pb, a ScrollView whose first child is a LinearLayout, and
     * wires every control to the read, step and refresh cycle.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ScrollView sv = (ScrollView) inflater.inflate(R.layout.input_edit_pb, null, false);
        LinearLayout svLin = (LinearLayout) sv.getChildAt(0);
        // Scales the fonts by a width ratio in integer arithmetic: fontProc 100, wPixels 1080 and
        // wOriginal 720 give 150; with all three extras missing the result is 100 and nothing is
        // scaled.
        int fontProc = getActivity().getIntent().getIntExtra("fontProc", 100);
        int wOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
        int wPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
        int newProc = wPixels * fontProc/wOriginal;
        if (newProc != 100) { MainActivity.setFontProc(svLin, newProc); }
        form = sv;
        try {
            myTag = getTag();
            // Padding with eight zeros means split always returns at least nine parts, so mS[0]
            // exists even for a tag with no semicolon; for tag "1" flRect becomes the value of
            // "1".
            myTag = myTag + ";0;0;0;0;0;0;0;0";
            String[] mS = myTag.split(";");
            flRect = MainActivity.MyValue(mS[0]);
            // The extras are ints stored into doubles; missing ones start at 0.
            PowerCP = getActivity().getIntent().getIntExtra("ProcChimOtbCP", 0);
            usePB = getActivity().getIntent().getIntExtra("usePB", 0);
            my_version = getActivity().getIntent().getIntExtra("AndroidVersion", 0);
            TimeNO = getActivity().getIntent().getIntExtra("ProcChimOtbNO", 0);
            tempBegOtbNO = getActivity().getIntent().getIntExtra("tempBegOtbNO", 0);
            tempEndOtbNO = getActivity().getIntent().getIntExtra("tempEndOtbNO", 0);
            ProcChimOtbHvost = getActivity().getIntent().getIntExtra("ProcChimOtbHvost", 0);

            EditTime = MainActivity.getBtn10(svLin, R.id.editTimePB, R.string.textProcOtbNO, btnsTime);
            EditTempNO = MainActivity.getBtn10(svLin, R.id.editTempNO, R.string.tempKUBBeginNO, btnsTempNO);
            EditTempNOEnd = MainActivity.getBtn10(svLin, R.id.editTempNOEnd, R.string.tempKUBBeginNO, btnsTempNOEnd);
            EditProcHvost = MainActivity.getBtn10(svLin, R.id.editProcHvost,R.string.textProcOtbHVOST,btnsHvost);
            EditPower = MainActivity.getBtn10(svLin, R.id.editPowerPB,R.string.textOtborCP, btnsPower);

            radioButtonTemp = form.findViewById(R.id.radioButtonTempPB);
            radioButtonTime = form.findViewById(R.id.radioButtonTimePB);
            radioButtonVolume = form.findViewById(R.id.radioButtonVolumePB);
            radioButtonAfterHeads = form.findViewById(R.id.radioButtonAfterHeads);
            textTempNOLabel = form.findViewById(R.id.textView4);

            radioButtonTime.setChecked(false);
            radioButtonVolume.setChecked(false);
            radioButtonTemp.setChecked(false);
            radioButtonAfterHeads.setChecked(false);
            // Exactly one mode button is checked for any usePB up to 5; a larger usePB leaves all
            // four unchecked, and onClick then keeps that usePB unless a button is clicked.
            if (usePB <= 2) {radioButtonTemp.setChecked(true);}
            if (usePB == 3) {radioButtonTime.setChecked(true);}
            if (usePB == 5) {radioButtonAfterHeads.setChecked(true);}
            if (usePB == 4) {radioButtonVolume.setChecked(true);}
            // Every mode slot starts from the same start temperature, so the first switch to any
            // mode shows the value that came in.
            for (int i = 2; i < 6; i++) {vBegOtbNO[i] = tempBegOtbNO; }
            View.OnClickListener btnVal = view -> {
                // Every field that ControlValue rewrites is read back first (ReadValues). Without
                // this, text typed but not confirmed would be replaced by the stored value. For
                // example, 12.3 in the time field becomes 123 and is then capped at 255.
                ReadValues();
                // Capping before the step keeps a large typed time from stepping down from above
                // the range: 300 typed is read as 3000, capped to 255, and minus ten gives 245
                // rather than 2990.
                if (TimeNO > 255) TimeNO = 255;
                switch (view.getId()) {
                    case R.id.btnPlus: {
                        TimeNO++;
                        break;
                    }
                    case R.id.btnMinus: {
                        TimeNO--;
                        break;
                    }
                    case R.id.btnPlus10:  {
                        TimeNO = TimeNO + 10;
                        break;
                    }
                    case R.id.btnMinus10: {
                        TimeNO = TimeNO - 10;
                        break;
                    }
                }
                ContolInterface();
            };
            // One single step is 0.1 in the units typed, since ReadValues holds the end
            // temperature times ten.
            View.OnClickListener btnTempEndNO = view -> {
                ReadValues();
                switch (view.getId()) {
                    case R.id.btnPlus: {
                        tempEndOtbNO ++;
                        break;
                    }
                    case R.id.btnMinus: {
                        tempEndOtbNO --;
                        break;
                    }
                    case R.id.btnPlus10:  {
                        tempEndOtbNO = tempEndOtbNO + 10;
                        break;
                    }
                    case R.id.btnMinus10: {
                        tempEndOtbNO = tempEndOtbNO - 10;
                        break;
                    }
                }
                ContolInterface();
            };
            View.OnClickListener btnTempNO = view -> {
                ReadValues();
                switch (view.getId()) {
                    case R.id.btnPlus: {
                        tempBegOtbNO ++;
                        break;
                    }
                    case R.id.btnMinus: {
                        tempBegOtbNO --;
                        break;
                    }
                    case R.id.btnPlus10:  {
                        tempBegOtbNO = tempBegOtbNO + 10;
                        break;
                    }
                    case R.id.btnMinus10: {
                        tempBegOtbNO = tempBegOtbNO - 10;
                        break;
                    }
                }
                // The new start temperature is saved in the slot of the current mode, with usePB
                // forced into 2 to 5 so the index stays inside vBegOtbNO; it is stored before
                // ControlValue clamps it.
                int j = usePB;

                if (usePB < 2) {j = 2;}
                if (usePB > 5) {j = 5;}
                vBegOtbNO[j] = tempBegOtbNO;
                ContolInterface();
            };
            View.OnClickListener btnPower = view -> {
                ReadValues();
                switch (view.getId()) {
                    case R.id.btnPlus: {
                        PowerCP++;
                        break;
                    }
                    case R.id.btnMinus: {
                        PowerCP--;
                        break;
                    }
                    case R.id.btnPlus10:  {
                        PowerCP = PowerCP + 10;
                        break;
                    }
                    case R.id.btnMinus10: {
                        PowerCP = PowerCP - 10;
                        break;
                    }
                }
                ContolInterface();
            };
            // The percentage is held as typed, so steps change it by 1 or 10 and ControlValue
            // keeps it within 0 to 100.
            View.OnClickListener btnHvost = view -> {
                ReadValues();
                switch (view.getId()) {
                    case R.id.btnPlus: {
                        ProcChimOtbHvost++;
                        break;
                    }
                    case R.id.btnMinus: {
                        ProcChimOtbHvost--;
                        break;
                    }
                    case R.id.btnPlus10:  {
                        ProcChimOtbHvost = ProcChimOtbHvost + 10;
                        break;
                    }
                    case R.id.btnMinus10: {
                        ProcChimOtbHvost = ProcChimOtbHvost - 10;
                        break;
                    }
                }
                ContolInterface();
            };
            // Radio clicks keep one mode checked by unchecking the other three and load that
            // mode's remembered start temperature. ReadValues is not called here, so text typed
            // but not confirmed in any field is replaced by the held values when ControlValue
            // rewrites them.
            View.OnClickListener btnPBtype = view -> {
                switch (view.getId()) {
                    case R.id.radioButtonTempPB: {
                        radioButtonVolume.setChecked(false);
                        radioButtonTime.setChecked(false);
                        radioButtonAfterHeads.setChecked(false);
                        usePB = 2;
                        tempBegOtbNO = vBegOtbNO[usePB];
                        break;
                    }
                    case R.id.radioButtonTimePB: {
                        radioButtonTemp.setChecked(false);
                        radioButtonVolume.setChecked(false);
                        radioButtonAfterHeads.setChecked(false);
                        usePB = 3;
                        tempBegOtbNO = vBegOtbNO[usePB];
                        break;
                    }
                    case R.id.radioButtonVolumePB: {
                        radioButtonTemp.setChecked(false);
                        radioButtonAfterHeads.setChecked(false);
                        radioButtonTime.setChecked(false);
                        usePB = 4;
                        tempBegOtbNO = vBegOtbNO[usePB];
                        break;
                    }
                    case R.id.radioButtonAfterHeads: {
                        radioButtonTemp.setChecked(false);
                        radioButtonVolume.setChecked(false);
                        radioButtonTime.setChecked(false);
                        usePB = 5;
                        tempBegOtbNO = vBegOtbNO[usePB];
                        break;
                    }
                }
                ContolInterface();
            };
            // The index order 0,2,1,3 still covers all four buttons of each array.
            for (int index: new int[] {0,2,1,3}) { btnsTime[index].setOnClickListener(btnVal); }
            for (int index: new int[] {0,2,1,3}) { btnsPower[index].setOnClickListener(btnPower); }
            for (int index: new int[] {0,2,1,3}) { btnsTempNO[index].setOnClickListener(btnTempNO); }
            for (int index: new int[] {0,2,1,3}) { btnsTempNOEnd[index].setOnClickListener(btnTempEndNO); }
            for (RadioButton btn : Arrays.asList(radioButtonTime, radioButtonTemp, radioButtonVolume, radioButtonAfterHeads)) {
                btn.setOnClickListener(btnPBtype);
            }
            for (int index: new int[] {0,2,1,3}) { btnsHvost[index].setOnClickListener(btnHvost); }

            // All the values are read (ReadValues) only when the event comes from a view with id
            // editVal. Returning true consumes the action, and ContolInterface clamps and
            // reformats them.
            TextView.OnEditorActionListener txt_Val = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal) {
                    ReadValues();
                    if (TimeNO > 255) TimeNO = 255;
                }
                ContolInterface();
                return true;
            };
            TextView.OnEditorActionListener txt_Power = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal) {
                    ReadValues();
                }
                ContolInterface();
                return true;
            };
            TextView.OnEditorActionListener txt_TempNO = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal) {
                    ReadValues();
                }
                int j = usePB;
                if (usePB < 2) {j = 2;}
                if (usePB > 5) {j = 5;}
                vBegOtbNO[j] = tempBegOtbNO;
                ContolInterface();
                return true;
            };
            TextView.OnEditorActionListener txt_TempNOEnd = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal) {
                    ReadValues();
                }
                ContolInterface();
                return true;
            };
            TextView.OnEditorActionListener txt_Hvost = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal) {
                    ReadValues();
                }
                ContolInterface();
                return true;
            };
            EditTime.setOnEditorActionListener(txt_Val);
            EditPower.setOnEditorActionListener(txt_Power);
            EditTempNOEnd.setOnEditorActionListener(txt_TempNOEnd);
            EditTempNO.setOnEditorActionListener(txt_TempNO);
            EditProcHvost.setOnEditorActionListener(txt_Hvost);
            // The radio buttons get the start-temperature keyboard listener as well; it saves
            // tempBegOtbNO into the current mode's slot and refreshes the fields.
            for (RadioButton btn : Arrays.asList(radioButtonTime, radioButtonTemp, radioButtonVolume, radioButtonAfterHeads)) {
                btn.setOnEditorActionListener(txt_TempNO);
            }
        } catch (Exception e) {
            // Any exception while building the form is printed, and creation carries on with
            // ContolInterface and the builder.
            e.printStackTrace();
        }
        ContolInterface();
        // Cancel has no listener, so it only closes the dialog and nothing is returned.
        return adb.setTitle(NameParam)
        .setView(form)
        .setPositiveButton(android.R.string.ok, this)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent();
        ReadValues();
        if (TimeNO > 255) TimeNO = 255;
        ContolInterface();
        if (radioButtonTemp.isChecked()) {usePB = 2;}
        if (radioButtonTime.isChecked()) {usePB = 3;}
        if (radioButtonVolume.isChecked()) {usePB = 4;}
        if (radioButtonAfterHeads.isChecked()) {usePB = 5;}
        // These extras go out as doubles, while usePB goes out as an int.
        i.putExtra("ProcChimOtbCP", PowerCP);
        i.putExtra("usePB", usePB);
        i.putExtra("ProcChimOtbNO", TimeNO);
        i.putExtra("tempBegOtbNO", tempBegOtbNO);
        i.putExtra("ProcChimOtbHvost", ProcChimOtbHvost);
        i.putExtra("tempEndOtbNO", tempEndOtbNO);
        try {
            // With flRect zero the Intent goes to the target fragment as RESULT_OK with the target
            // request code; otherwise the hosting activity must be a RectificationActivity, and
            // the values are truncated to int for okClickedPB.
            if (flRect == 0) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
            } else {
                RectificationActivity act = (RectificationActivity) getActivity();
                act.okClickedPB((int) PowerCP,usePB,(int) TimeNO ,(int) tempBegOtbNO, (int) ProcChimOtbHvost, (int) tempEndOtbNO);
            }
        }
        catch (Exception e) {
            // A failure in either path, including a host that is not a RectificationActivity, is
            // printed and not passed on.
            e.printStackTrace();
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
    public void onDestroyView() {
        // Takes this dialog out of the shared MainActivity.mForms collection once its view is
        // destroyed.
        super.onDestroyView();
        MainActivity.mForms.remove(this);
    }
}
