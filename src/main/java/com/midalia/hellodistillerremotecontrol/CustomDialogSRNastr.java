/*
 * Edits a group of numeric settings plus a table string passed in through the fragment tag, and
 * sends them to RectificationActivity when OK is pressed. onCreateDialog splits the tag into seven
 * numbers and a 30-field table string, scales two of the numbers down for display, then builds the
 * edit fields with their +/- buttons and wires their listeners. Every step, keyboard action and OK
 * first copies the typed text into the fields with ReadValues, then clamps them with ControlValue,
 * which writes the clamped values back into the text; ContolInterface also sets which controls are
 * enabled from switchNastr. The table is edited in a child dialog whose result comes back through
 * onActivityResult, and OK scales the two numbers back up before sending.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class CustomDialogSRNastr extends DialogFragment implements DialogInterface.OnClickListener {
    public String NameParam;

    String myTag;
    private View form = null;
    /**
     * The first value has four step buttons (-1, -10, +1, +10 in its handler); each other value
     * has one minus and one plus button, filled in by the MainActivity.getBtn helpers in
     * onCreateDialog.
     */
    Button[] btnsProc = new Button[4];
    Button[] btnsSub = new Button[2];
    Button[] btnsTime = new Button[2];
    Button[] btnsAdd = new Button[2];
    Button[] btnsMin = new Button[2];
    Button[] btnsPeriod = new Button[2];
    EditText editProc, editSub, editTime, editAdd, editMin, editPeriod;
    CheckBox checkBoxKube,checkBoAutoNastr;
    SwitchCompat switchNastr;
    public double ProcChimSR= 0;
    public double DecrementCHIM= 0;

    public double minProcChimOtbSR= 0;

    public double IncrementCHIM= 0;
    /**
     * Shown as the raw tag value divided by 60 and truncated; TimeAutoIncCHIMN keeps the raw value
     * and is recomputed as shown value × 60 on OK.
     */
    public double TimeAutoIncCHIM=0;
    public double TimeAutoIncCHIMN=0;
    /**
     * Clamped to -14..15, and its sign drives the two check boxes: a positive count checks
     * checkBoxKube, a negative one checks checkBoAutoNastr. No edit field holds it; it comes only
     * from the tag or the table dialog.
     */
    public double CntCHIM=0;
    Button btnNastrTable;
    /**
     * TempCHIM is the 30-field table string, each field followed by ';'; TempCHIMN keeps the
     * string as read from the tag.
     */
    String TempCHIM,TempCHIMN;
    /**
     * Shown as the raw tag value divided by 100 and truncated, e.g. 2350 becomes 23 and is sent
     * back as 2300; timeChimRectOtbSRN holds the raw value.
     */
    public double   timeChimRectOtbSR=0;
    public double   timeChimRectOtbSRN=0;
    DialogFragment dlgNastrTable ;
    public void openTableCHIM() {
        // Request code 1 with this fragment as target routes the table dialog's result to
        // onActivityResult here. The tag is the count truncated to int followed by the table
        // string, e.g. 3.0 and "x;y;" give "3;x;y;".
        dlgNastrTable.setTargetFragment(this,1);

        MainActivity.ShowDialog(getFragmentManager(), dlgNastrTable, (int) CntCHIM + ";" + TempCHIM);
    }

    /** Reads every field into its value, so a step, a keyboard action or OK starts from what is typed. */
    public void ReadValues() {
        // CntCHIM and the table string are left alone, since no field holds them.
        ProcChimSR= MainActivity.MyValue(editProc.getText().toString());
        DecrementCHIM= MainActivity.MyValue(editSub.getText().toString());
        minProcChimOtbSR= MainActivity.MyValue(editMin.getText().toString());
        IncrementCHIM= MainActivity.MyValue(editAdd.getText().toString());
        TimeAutoIncCHIM= MainActivity.MyValue(editTime.getText().toString());
        timeChimRectOtbSR= MainActivity.MyValue(editPeriod.getText().toString());
    }

    //контроль значений условий недопустимых значений
    public void ControlValue() {
        // Bounds are applied by clamping, not by rejecting: a typed 130 becomes 100 and -5 becomes
        // 0.
        if (ProcChimSR < 0  ) ProcChimSR = 0;
        if (ProcChimSR > 100  ) ProcChimSR = 100;

        if (DecrementCHIM < -125  ) DecrementCHIM = -125;
        if (DecrementCHIM > 125  ) DecrementCHIM = 125;

        if (IncrementCHIM < -125  ) IncrementCHIM = -125;
        if (IncrementCHIM > 125  ) IncrementCHIM = 125;

        if (minProcChimOtbSR < -10  ) minProcChimOtbSR = -10;
        if (minProcChimOtbSR > 100  ) minProcChimOtbSR = 100;

        if (TimeAutoIncCHIM < 0  ) TimeAutoIncCHIM = 0;
        if (TimeAutoIncCHIM > 1200  ) TimeAutoIncCHIM = 1200;

        if (CntCHIM < -14  ) CntCHIM = -14;
        if (CntCHIM > 15  ) CntCHIM = 15;

        // This value has a floor of 1, not 0, so zero or negative input becomes 1.
        if (timeChimRectOtbSR > 650  ) timeChimRectOtbSR = 650;
        if (timeChimRectOtbSR < 1 ) timeChimRectOtbSR = 1 ;

        // Writing the clamped values back through MyFormat with zero decimals makes each field
        // show what OK will send.
        editProc.setText(MainActivity.MyFormat(ProcChimSR, 0));
        editSub.setText(MainActivity.MyFormat(DecrementCHIM, 0));
        editAdd.setText(MainActivity.MyFormat(IncrementCHIM, 0));
        editMin.setText(MainActivity.MyFormat(minProcChimOtbSR, 0));
        editTime.setText(MainActivity.MyFormat(TimeAutoIncCHIM, 0));
        editPeriod.setText(MainActivity.MyFormat(timeChimRectOtbSR, 0));

        // Only the auto box is refreshed here; checkBoxKube is set only in SetInterface.
        checkBoAutoNastr.setChecked(CntCHIM < 0 );

    }
    //установка разрешений на кнопки
    public void ContolInterface() {
        // Clamping runs first, so every path that changes enabling also rewrites the text.
        ControlValue();

        // With the switch off, only the first value and its four buttons stay usable; every other
        // field, step button and the table button follow the switch.
        boolean b=switchNastr.isChecked();

        btnsSub[0].setEnabled(b);
        btnsSub[1].setEnabled(b);
        editSub.setEnabled(b);

        btnsMin[0].setEnabled(b);
        btnsMin[1].setEnabled(b);
        editMin.setEnabled(b);

        btnsAdd[0].setEnabled(b);
        btnsAdd[1].setEnabled(b);
        editAdd.setEnabled(b);

        btnsTime[0].setEnabled(b);
        btnsTime[1].setEnabled(b);
        editTime.setEnabled(b);

        editPeriod.setEnabled(b);

            btnsPeriod[0].setEnabled(b);
        btnsPeriod[1].setEnabled(b);

        btnNastrTable.setEnabled(b);

        // The two check boxes only mirror the sign of CntCHIM and are never editable here.
        checkBoxKube.setEnabled(false)  ;
        checkBoAutoNastr.setEnabled(false)  ;

    }
public void SetInterface(){

    // Used when the count changes from outside the fields (at start and after a table result); it
    // does not clamp, so a received count shows as is until the next ControlValue.
    checkBoxKube.setChecked(CntCHIM > 0 );
    checkBoAutoNastr.setChecked(CntCHIM < 0 );

    btnNastrTable.setEnabled(switchNastr.isChecked());

}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Передача null вместо корневого макета, т.к. макет будет помещен в AlertDialog
        ScrollView lFrame = (ScrollView) inflater.inflate(R.layout.i_srnastr, null, false);
        LinearLayout WorkFrame = (LinearLayout) lFrame.getChildAt(0);
        // The font percentage is scaled by the current width over the reference width with integer
        // math: fp 100, wr 1080, wo 720 give 150; the defaults of 100 give 100, which leaves fonts
        // untouched.
        final int fp = getActivity().getIntent().getIntExtra("fontProc", 100);
        int wo = getActivity().getIntent().getIntExtra("wOriginal", 100);
        int wr = getActivity().getIntent().getIntExtra("wPixels", 100);
        int fpr = (fp * wr / wo);
        if (fpr != 100) MainActivity.setFontProc(WorkFrame, fpr);
        form = lFrame;

        // Created once per dialog build and reused for every table button press.
        dlgNastrTable = new CustomDialogTempCHIM();

        try {
            NameParam=getString(R.string.textNastrOtborSR);

            // Six '0' fields are appended so the leading values still parse when the tag is short;
            // the tag's own fields come first and take precedence.
            myTag = getTag()+";0;0;0;0;0;0";//установим значения по уморчанию

            String[] ww = myTag.split(";");

            ProcChimSR=MainActivity.MyValue(ww[0]);

            DecrementCHIM = MainActivity.MyValue(ww[1]);

            minProcChimOtbSR= MainActivity.MyValue(ww[2]);
            IncrementCHIM = MainActivity.MyValue(ww[3]);
            TimeAutoIncCHIM = MainActivity.MyValue(ww[4]);
            TimeAutoIncCHIMN= TimeAutoIncCHIM;
            // The (int) cast truncates: 150 becomes 2, so OK sends back 120.
            TimeAutoIncCHIM= (int) (TimeAutoIncCHIM/60);//перевод в минуты

            timeChimRectOtbSR = MainActivity.MyValue(ww[5]);
            timeChimRectOtbSRN=timeChimRectOtbSR;
            timeChimRectOtbSR=(int)(timeChimRectOtbSR/100);

            CntCHIM= MainActivity.MyValue(ww[6]);

            TempCHIMN="";

            // Fields 7 through 36 are joined back into one string, each followed by ';', and that
            // string is what the table dialog gets.
            for (int i = 0; i < 30; i++) {
                TempCHIMN = TempCHIMN  + ww[i + 7] + ";";
            }
            TempCHIM=TempCHIMN;

            // Each helper returns the edit field and fills the given button array, which the loops
            // below then wire.
            editProc= MainActivity.getBtn10(WorkFrame,R.id.editPeriodGlv1,R.string.textProcOtbSRBeg_Curr,btnsProc);
            editSub=MainActivity.getBtn21(WorkFrame,R.id.editProcP,R.string.textSubProcOtb_Stop ,btnsSub);
            editMin =MainActivity.getBtn22(WorkFrame,R.id.editProcP,R.string.textMinProcOtbSR ,btnsMin);
            editAdd= MainActivity.getBtn21(WorkFrame,R.id.editSel,R.string.textAddOtborIfNoStop ,btnsAdd);
            editTime= MainActivity.getBtn22(WorkFrame,R.id.editSel,R.string.textTimeNoStop ,btnsTime);

            editPeriod= MainActivity.getBtn1(WorkFrame,R.id.editPWM,R.string.textCHIMOtbSR,btnsPeriod);

            switchNastr=WorkFrame.findViewById(R.id.switchNastr);
            checkBoxKube=WorkFrame.findViewById(R.id.checkBoxKube);
            checkBoAutoNastr=WorkFrame.findViewById(R.id.checkBoxAutoNastr);

            // Starting unchecked means the closing ContolInterface call leaves only the first
            // value and its buttons enabled.
            switchNastr.setChecked(false);

            btnNastrTable=WorkFrame.findViewById(R.id.buttonNastrTable);

            //нажатие на кнопки с процентом спирта
            View.OnClickListener oclBtn = v -> {

                 // Each +/- handler reads all six fields first (ReadValues), so an unconfirmed
                 // value is the base for the step and edits in the other fields are kept.
                 // ContolInterface then clamps them and rewrites the text.
                 ReadValues();

                // e.g. 47 with +10 gives 57; 95 with +10 gives 105, which ContolInterface then
                // clamps to 100.
                switch (v.getId()) {
                    case  R.id.btnMinus:  ProcChimSR-=1; break ;
                    case  R.id.btnMinus10:  ProcChimSR-=10; break ;
                    case  R.id.btnPlus:  ProcChimSR+=1; break ;
                    case  R.id.btnPlus10: ProcChimSR+=10; break ;
                }

                ContolInterface();

            };
            View.OnClickListener oclBtnSub = v -> {

                ReadValues();
                // The Sub, Add, Min, Period and Time handlers test the same two ids; each is
                // attached only to its own pair of buttons, so the id tells only the direction.
                switch (v.getId()) {
                    case  R.id.buttonMinus1:  DecrementCHIM-=1; break ;

                    case  R.id.buttonPlus1:  DecrementCHIM+=1; break ;

                }

             ContolInterface();

            };

            View.OnClickListener oclBtnAdd = v -> {

                ReadValues();
                switch (v.getId()) {
                    case  R.id.buttonMinus1:  IncrementCHIM-=1; break ;

                    case  R.id.buttonPlus1:  IncrementCHIM+=1; break ;

                }

             ContolInterface();

            };

            View.OnClickListener oclBtnMin = v -> {

                ReadValues();
                switch (v.getId()) {
                    case  R.id.buttonMinus1:  minProcChimOtbSR-=1; break ;

                    case  R.id.buttonPlus1:  minProcChimOtbSR+=1; break ;

                }

             ContolInterface();

            };
            View.OnClickListener oclBtnPeriod = v -> {

                ReadValues();
                switch (v.getId()) {
                    case  R.id.buttonMinus1:  timeChimRectOtbSR-=1; break ;

                    case  R.id.buttonPlus1:  timeChimRectOtbSR+=1; break ;

                }

             ContolInterface();

            };

            View.OnClickListener oclBtnTime = v -> {

                ReadValues();
                switch (v.getId()) {
                    case  R.id.buttonMinus1:  TimeAutoIncCHIM-=1; break ;

                    case  R.id.buttonPlus1:  TimeAutoIncCHIM+=1; break ;

                }

             ContolInterface();

            };
            View.OnClickListener oclBtnTable = v -> {

               //контроль и запись в пеерменные
                ReadValues();
                // This handler also receives clicks on switchNastr and checkBoxKube; for those
                // only the read and ContolInterface run.
                switch (v.getId()) {
                    case  R.id.buttonNastrTable:   openTableCHIM(); break;

                }

                ContolInterface();

            };

            for (int i = 0; i < 4; i++) {
                btnsProc[i].setOnClickListener(oclBtn);
            }
            for (int i = 0; i < 2; i++) {
                btnsSub[i].setOnClickListener(oclBtnSub);
                btnsAdd[i].setOnClickListener(oclBtnAdd);
                btnsTime[i].setOnClickListener(oclBtnTime);
                btnsMin[i].setOnClickListener(oclBtnMin);
                btnsPeriod[i].setOnClickListener(oclBtnPeriod);
            }

            //табоица уставок
            btnNastrTable.setOnClickListener(oclBtnTable);
            // The switch thus gets both this click handler and the checked-change listener below,
            // so one toggle runs ContolInterface from each.
            switchNastr.setOnClickListener(oclBtnTable);
            checkBoxKube.setOnClickListener(oclBtnTable);

            switchNastr.setOnCheckedChangeListener((bv, c) -> {

                ContolInterface();

            });

            TextView.OnEditorActionListener oistProc = (report, action, event) -> {

                // The text is read only when the event's view has id editVal; in every case
                // ControlValue then rewrites all six fields from the stored values. Returning true
                // marks the action as handled.
                if (report.getId()== R.id.editVal) {
                    ReadValues();
                }

                ControlValue();

                return true;
            };

            TextView.OnEditorActionListener oistSub = (report, action, event) -> {

                // Same pattern as the first field, but the read depends on id editVal1.
                if (report.getId()== R.id.editVal1) {
                    ReadValues();
                }

                ControlValue();

                return true;
            };

            TextView.OnEditorActionListener oistmin = (report, action, event) -> {

                if (report.getId()== R.id.editVal1) {
                    ReadValues();
                }

                ControlValue();

                return true;
            };

            TextView.OnEditorActionListener oistAdd = (report, action, event) -> {

                if (report.getId()== R.id.editVal1) {
                    ReadValues();
                }

                ControlValue();

                return true;
            };

            TextView.OnEditorActionListener oistTime = (report, action, event) -> {

                if (report.getId()== R.id.editVal1) {
                    ReadValues();
                }

                ControlValue();

                return true;
            };
            TextView.OnEditorActionListener oistPeriod = (report, action, event) -> {

                if (report.getId()== R.id.editVal1) {
                    ReadValues();
                }

                ControlValue();

                return true;
            };

            editProc.setOnEditorActionListener(oistProc);
            editSub.setOnEditorActionListener(oistSub);
            editMin.setOnEditorActionListener(oistmin);
            editAdd.setOnEditorActionListener(oistAdd);
            editTime.setOnEditorActionListener(oistTime);
            editPeriod.setOnEditorActionListener(oistPeriod);

            // SetInterface sets both check boxes from CntCHIM first; ContolInterface then clamps
            // every value and applies the enabling.
            SetInterface();

           ContolInterface();

        } catch (Exception e) {
            // Any exception while parsing or wiring is printed, and the dialog is still built
            // around the inflated form.
            e.printStackTrace();
        }

        // Cancel has no listener, so only OK sends values back.
        return builder.setView(form)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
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
        // Removes this dialog from the shared MainActivity.mForms collection when its view is
        // destroyed.
        MainActivity.mForms.remove(this);

    }

    /**
     * Stores a table result without refreshing the check boxes; they catch up on the next
     * SetInterface or ControlValue.
     */
    public void okClickedTable(double cnt,String TempCHIM1) {
        CntCHIM=cnt;
        TempCHIM=TempCHIM1;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other result codes keep the current count and table string; a missing TempCHIM extra
        // makes TempCHIM null.
        if (resultCode == Activity.RESULT_OK) {

            CntCHIM =  data.getDoubleExtra("CntCHIM", 0);
            TempCHIM =  data.getStringExtra("TempCHIM");

            SetInterface();

        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Return input text to activity
        //в переменные переписать

        ReadValues();

        // Clamping before scaling keeps sent values in range: a period of 650 goes out as 65000, a
        // time of 1200 as 72000.
        ControlValue();
        timeChimRectOtbSRN=(timeChimRectOtbSR*100);
        // Every number is truncated to int for okClickedSR, and the switch state is sent along
        // with them.
        TimeAutoIncCHIMN=TimeAutoIncCHIM*60;

        ((RectificationActivity) getActivity()).okClickedSR((int) ProcChimSR, (int) DecrementCHIM, (int) minProcChimOtbSR, (int) IncrementCHIM, (int) TimeAutoIncCHIMN,(int) timeChimRectOtbSRN, (int) CntCHIM, TempCHIM,switchNastr.isChecked());
    }

    public interface OnLinkItemSelectedListener {
        void onItemSelected(String item);
    }
}
