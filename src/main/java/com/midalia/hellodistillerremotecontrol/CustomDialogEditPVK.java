/*
 * Shows a dialog that edits one power value and a three-bit mode field packed into an integer,
 * then hands both back to MainActivity when OK is pressed. onCreateDialog reads the starting
 * values from the hosting activity's intent extras, finds the views and wires one shared click
 * listener to the step buttons, radio buttons, switch and checkbox. Each handler reads the number
 * back from the text box, changes it, then calls ContolInterface, which clamps it through
 * ControlValue and enables the radio group only while the switch is on. onClick repacks the chosen
 * radio into bits 0x38 and reports the result.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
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

public class CustomDialogEditPVK extends DialogFragment implements DialogInterface.OnClickListener {
    public interface OnLinkItemSelectedListener {
        void onItemSelected(String msgText);
    }
    String  myTag;
    public String NameParam;
    /**
     * Filled by MainActivity.getBtn10; the shared listener tells the four buttons apart by view
     * id, not by array index.
     */
    Button[] btnPow = new Button[4];
    CheckBox checkBoxRecommend;
    SwitchCompat switchNastrPressAtm;
    RadioButton radioPressOpen, radioPressClose, radioPressNone,radioVKD;
    EditText ValueBox;

    private View form = null;

    int UprNasosNBK = 0;
    /**
     * PowerOnePhase is the value being edited and returned; PowerPhase is read only to compute the
     * recommended value.
     */
    Double PowerOnePhase,PowerPhase;
    /**
     * Clamps to 0..32000 and rewrites the box with no decimals, so after any call the box shows
     * exactly the stored value; 32050 becomes 32000, -10 becomes 0.
     */
    public void ControlValue() {
        if (PowerOnePhase < 0) PowerOnePhase = 0d;
        if (PowerOnePhase > 32000) PowerOnePhase = 32000d;
        ValueBox.setText(MainActivity.MyFormat(PowerOnePhase,0));
   }
    public void ContolInterface() {
        ControlValue();
        boolean opened=switchNastrPressAtm.isChecked();
        radioPressOpen.setEnabled(opened);
        radioPressClose.setEnabled(opened);
        radioPressNone.setEnabled(opened);
        radioVKD.setEnabled(opened);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate the layout for this fragment
        ScrollView viewMain = (ScrollView) inflater.inflate(R.layout.input_edit_pvk, null,false);
        LinearLayout view = (LinearLayout) viewMain.getChildAt(0);
        int fontProc=getActivity().getIntent().getIntExtra("fontProc",100);
        int wOriginal=getActivity().getIntent().getIntExtra("wOriginal",100);
        int wPixels=getActivity().getIntent().getIntExtra("wPixels",100);
        // Integer scaling of the font percentage by screen width: wPixels 1080, fontProc 100,
        // wOriginal 720 gives 150; the default extras give 100, which skips rescaling.
        int fontProcAdd=(wPixels*fontProc/wOriginal);
        if (fontProcAdd!=100) {
                MainActivity.setFontProc(view,fontProcAdd);
        }
        form = viewMain;
        try {
            myTag = getTag() + ";0;0;0;0;0;0";
            String sl[] = myTag.split(";");
            UprNasosNBK = getActivity().getIntent().getIntExtra("UprNasosNBK", 0);
            PowerOnePhase = (double) getActivity().getIntent().getIntExtra("PowerOnePhase" , 0);
            PowerPhase = (double) getActivity().getIntent().getIntExtra("PowerPhase0" , 0);
            radioPressOpen = form.findViewById(R.id.radioPressOpen);
            radioPressClose = form.findViewById(R.id.radioPressClose);
            radioPressNone = form.findViewById(R.id.radioPressNone);
            radioVKD = form.findViewById(R.id.radioVKD);
            ValueBox=MainActivity.getBtn10(view,R.id.editValue2,R.string.textProcOtbHVOST,btnPow);
            ValueBox.setText(MainActivity.MyFormat(PowerOnePhase, 0));
            checkBoxRecommend = form.findViewById(R.id.checkBoxRecommend);
            switchNastrPressAtm = form.findViewById(R.id.switchNastrPressAtm);
            // None is chosen when no bit of 0x38 is set; otherwise the first match wins in the
            // order 0x08, 0x10, so 0x18 selects Open and 0x20 alone falls through to VKD.
            if (((char)UprNasosNBK&0x38)== 0) radioPressNone.setChecked(true);
            else if (((char)UprNasosNBK&0x8)!= 0) radioPressOpen.setChecked(true);
            else if (((char)UprNasosNBK&0x10)!= 0) radioPressClose.setChecked(true);
            else radioVKD.setChecked(true);
            View.OnClickListener listener = v -> {
                // The box is read before stepping, so a hand-typed number is the base: 250 in the
                // box plus btnPlus10 gives 350.
                PowerOnePhase = MainActivity.MyValue(ValueBox.getText().toString());
                switch (v.getId()) {
                    case R.id.btnMinus10:
                        PowerOnePhase = PowerOnePhase - 100;
                        break;
                    case R.id.btnMinus:
                        PowerOnePhase = PowerOnePhase - 10;
                        break;
                    case R.id.btnPlus:
                        PowerOnePhase = PowerOnePhase + 10;
                        break;
                    case R.id.btnPlus10:
                        PowerOnePhase = PowerOnePhase + 100;
                        break;
                    // Worked example: PowerPhase 3000 gives 21000, divided as a long by 1000 to
                    // 21, times 100 is 2100. With the box unchecked the value read from the box
                    // stays.
                    case R.id.checkBoxRecommend:
                        // recommended value: 0.7% of the phase power, rounded down to whole hundreds
                        if (checkBoxRecommend.isChecked()) PowerOnePhase = (double) ((long) (PowerPhase * 7) / 1000) * 100;
                        break;
                }
                ContolInterface();
            };
            // The radios share the listener only to reformat the value and refresh enabling; their
            // ids match no case.
            for (RadioButton i : Arrays.asList(radioPressNone, radioPressOpen, radioPressClose, radioVKD)) {
                i.setOnClickListener(listener);
            }
            for (int i=0; i<4; i++) {
                btnPow[i].setOnClickListener(listener);
            }
            switchNastrPressAtm.setOnClickListener(listener);
            checkBoxRecommend.setOnClickListener(listener);
            // The checked-change callback also runs when the switch state changes from code, not
            // only on a click. It reads the box first, as ContolInterface rewrites it.
            switchNastrPressAtm.setOnCheckedChangeListener((compoundButton, b) -> {
                PowerOnePhase = MainActivity.MyValue(ValueBox.getText().toString());
                ContolInterface();
            });

            TextView.OnEditorActionListener myOnEditorActionListener = (v, actionId, event) -> {
                int id=v.getId();
                // The box is re-read only for the view with id editVal; for any other id
                // ControlValue just rewrites the box from the stored value.
                if (id== R.id.editVal) PowerOnePhase= MainActivity.MyValue(ValueBox.getText().toString());
                ControlValue();
                return true;
            };
            ValueBox.setOnEditorActionListener(myOnEditorActionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs once after wiring so the radios' enabled state matches the switch's initial state
        // before the dialog shows.
        ContolInterface();
        return builder.setTitle(R.string.textNastrInputPVK)
                .setView(form)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reads the value at OK time, so text typed after the last editor action still counts,
        // and holds it to 0..32000.
        PowerOnePhase=MainActivity.MyValue(ValueBox.getText().toString());
        ControlValue();
        // Each branch clears bits 0x38 with 0xC7 and sets one bit; the char cast and mask keep
        // only bits 0, 1, 2, 6 and 7 of the old value, e.g. 0x1F with Open gives 0x07 then 0x0F.
        // With no radio checked the field is sent unchanged.
        if (radioPressNone.isChecked()) {
            UprNasosNBK= ((char)UprNasosNBK)&0xC7;
        }
        if (radioPressOpen.isChecked()) {
            UprNasosNBK= ((char)UprNasosNBK)&0xC7;
            UprNasosNBK= ((char)UprNasosNBK)|0x08;
        }
        if (radioPressClose.isChecked()) {
            UprNasosNBK= ((char)UprNasosNBK)&0xC7;
            UprNasosNBK= ((char)UprNasosNBK)|0x10;
        }
        if (radioVKD.isChecked()) {
            UprNasosNBK= ((char)UprNasosNBK)&0xC7;
            UprNasosNBK= ((char)UprNasosNBK)|0x20;
        }
        ((MainActivity) getActivity()).okClickedNBK(UprNasosNBK, switchNastrPressAtm.isChecked(), PowerOnePhase);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes this dialog from the shared MainActivity.mForms collection when its view goes
        // away.
        MainActivity.mForms.remove(this);
    }
}
