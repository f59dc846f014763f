/*
 * Edits a table of up to 15 rows, each a temperature and a CHIM value, plus a row count whose sign
 * marks automatic mode. The starting data arrives in the fragment tag as semicolon-separated
 * values; onCreateDialog parses it, binds the rows and wires one click listener for the count
 * buttons, the auto checkbox and the rows. A row click opens CustomDialogEditTempCHIM with this
 * dialog as target, and its reply lands in onActivityResult, which stores the row and redraws
 * through ContolInterface. Pressing OK packs the count and table back into a string and sends it
 * to this dialog's own target fragment.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialogTempCHIM extends DialogFragment implements DialogInterface.OnClickListener {
    public String NameParam;                    // Имя параметра

    private View form = null;
    String Value;                                // Значение параметра
    double ValueAdd, ValueDivide, ValueMax = 0, ValueMin = 0;             // Значение Ограничение минимум,максимум и шаг
    EditText editCount;
    String myTag,tCHIM;
    boolean ValueEnd = false;
    CheckBox checkBoxAuto;
    Button[] btnsCount = new Button[2];
    DialogFragment dlgeditTempCHIM;

    /**
     * Row count whose sign stores the auto flag: -4 means four active rows with auto on, 4 the
     * same rows with auto off.
     */
    double CntCHIM;
    public double[] tempK = new double[15];
    public double[] CHIM = new double[15];
    TextView[] tempCHIM = new TextView[15];
    public interface OnLinkItemSelectedListener {         // Определение интерфейса
        public void onItemSelected(String link);
    }

    /**
     * Clamps the count to -15..15 before display, so repeated plus or minus clicks never leave
     * that range.
     */
    public void ControlValue() {
        if (CntCHIM<-15) CntCHIM=-15;
        if (CntCHIM>15) CntCHIM=15;
        editCount.setEnabled(false);
        editCount.setText(MainActivity.MyFormat(CntCHIM, 0));
        // A count of 0 always unticks the box, even right after the user ticked it.
        checkBoxAuto.setChecked(CntCHIM < 0);
        String s="";
        for (int i=0;i<15;i++){
            try {
                // Row number, temperature with one decimal and CHIM with none, e.g. " 1      78.5
                // 120"; the decimal separator follows the default locale.
                s=String.format("%2d %9.1f %8.0f", (i+1), tempK[i], CHIM[i]);
            }catch (Exception e) {
                e.printStackTrace();
                s="";
            }
            tempCHIM[i].setText(s);
        }
    }

    /**
     * k is the 1-based row number taken from the row's view tag, so the arrays are read at k-1;
     * the editor gets the tag "k;temperature;CHIM".
     */
    public void openEditCHIM(int k) {
        dlgeditTempCHIM.setTargetFragment(this,1);
        FragmentManager fragmentManager = getFragmentManager();
        MainActivity.ShowDialog(fragmentManager,dlgeditTempCHIM,""+k+";"+tempK[k-1]+";"+CHIM[k-1]);
    }
    /**
     * The active row count is the absolute count, e.g. -4 gives 4: rows 1 to 4 are enabled, rows 5
     * to 15 disabled and no longer answer clicks.
     */
    public void ContolInterface() {
        ControlValue();
        int ActCHIM;
        if (CntCHIM<0) ActCHIM=-(int)CntCHIM; else ActCHIM=(int)CntCHIM;
        for (int i=0;i<ActCHIM;i++) {
            tempCHIM[i].setEnabled(true);
        }
        for (int i=ActCHIM;i<15;i++) {
            tempCHIM[i].setEnabled(false);
        }
    }
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        // получаем разметку диалогового окна
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout s = (LinearLayout) inflater.inflate(R.layout.inp_tempchim, null, false);
        int wOriginal,wPixels,fontProc;
        fontProc=getActivity().getIntent().getIntExtra("fontProc",100);
        wOriginal=getActivity().getIntent().getIntExtra("wOriginal",100);
        wPixels=getActivity().getIntent().getIntExtra("wPixels",100);
        // Same width-based font scaling as the other dialogs: fontProc*wPixels/wOriginal in
        // integer arithmetic.
        fontProc=(fontProc*wPixels)/wOriginal;
        if (fontProc!=100) MainActivity.setFontProc(s,fontProc);
        form = s;
        dlgeditTempCHIM = new CustomDialogEditTempCHIM();
        try {
            // The tag is expected as count;t1;c1;t2;c2;... with temperatures in tenths, padded
            // with six zero fields before splitting; if parsing fails the exception is only
            // logged.
            myTag = this.getTag()+";0;0;0;0;0;0";
           String S[] = myTag.split(";");
           CntCHIM= MainActivity.MyValue(S[0]);
            for (int i=0;i<15;i++) {
                // Fields 2i+1 and 2i+2 hold row i, e.g. "3;785;120" gives CntCHIM 3, tempK[0] 78.5
                // and CHIM[0] 120.
                tempK[i] = MainActivity.MyValue(S[i * 2 + 1])/10.0;
                CHIM[i] =  MainActivity.MyValue(S[i * 2 + 2]);
            }

            // getBtn1 is passed btnsCount, whose two entries then get the shared listener, which
            // reacts to buttonMinus1 and buttonPlus1.
            editCount = MainActivity.getBtn1(s, R.id.editTempV, R.string.textCountTable, btnsCount);
            checkBoxAuto = form.findViewById(R.id.checkBoxAuto);
            tempCHIM[0] = form.findViewById(R.id.textView01tc);
            tempCHIM[1] = form.findViewById(R.id.textView02tc);
            tempCHIM[2] = form.findViewById(R.id.textView03tc);
            tempCHIM[3] = form.findViewById(R.id.textView04tc);
            tempCHIM[4] = form.findViewById(R.id.textView05tc);
            tempCHIM[5] = form.findViewById(R.id.textView06tc);
            tempCHIM[6] = form.findViewById(R.id.textView07tc);
            tempCHIM[7] = form.findViewById(R.id.textView08tc);
            tempCHIM[8] = form.findViewById(R.id.textView09tc);
            tempCHIM[9] = form.findViewById(R.id.textView10tc);
            tempCHIM[10] = form.findViewById(R.id.textView11tc);
            tempCHIM[11] = form.findViewById(R.id.textView12tc);
            tempCHIM[12] = form.findViewById(R.id.textView13tc);
            tempCHIM[13] = form.findViewById(R.id.textView14tc);
            tempCHIM[14] = form.findViewById(R.id.textView15tc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every branch ends in ContolInterface, so clamping, the checkbox and the enabled rows are
        // refreshed after each click.
        View.OnClickListener oclBtn = v -> {
            switch (v.getId()) {
                case R.id.buttonMinus1:
                    CntCHIM-=1;
                    break;
                case R.id.buttonPlus1:
                    CntCHIM+=1;
                    break;
                // Ticking makes a positive count negative and unticking makes a negative count
                // positive; the magnitude is kept.
                case R.id.checkBoxAuto:
                    if (checkBoxAuto.isChecked()) {
                        if (CntCHIM>0) CntCHIM=-CntCHIM;
                    } else {
                        if (CntCHIM<0) CntCHIM=-CntCHIM;
                    }
                    break;
                // Any other view is taken to be a table row whose tag holds its row number; a
                // failed parse or open is only logged.
                default:
                    try { openEditCHIM(MainActivity.MyValueI(v.getTag().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            ContolInterface();
        };

            for (int i=0;i<15;i++){
                tempCHIM[i].setOnClickListener(oclBtn);
            }
        btnsCount[0].setOnClickListener(oclBtn);
        btnsCount[1].setOnClickListener(oclBtn);
        checkBoxAuto.setOnClickListener(oclBtn);
        ContolInterface();
        adb.setTitle(this.NameParam); // Имя параметра
        adb.setView(form); // Задаем форму для отображения
        // добавляем обработчики на кнопки
        adb.setPositiveButton(android.R.string.ok, this);
        adb.setNegativeButton(android.R.string.cancel, null);
        // создаем AlertDialog из билдера

        return adb.create();
    }

    @Override
    public void onActivityResult(int req, int rez, Intent data) {
        super.onActivityResult(req, rez, data);
        if (rez == android.app.Activity.RESULT_OK) {
            int i = data.getIntExtra("NumStr", 0);
            tempK[i]=data.getDoubleExtra( "tempK",0);
            CHIM[i]=data.getDoubleExtra( "CHIM",0);
            ContolInterface();
        }
    }

    /**
     * Sends CntCHIM as a double and the table as "temp*10;CHIM;" for all 15 rows, inactive rows
     * included.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
        // Сигнал в основную форму об изменениях.
        // Вызываем метод OnActivityResult в вызывающей форме
        Intent intent = new Intent();
        intent.putExtra("CntCHIM", CntCHIM);
        tCHIM="";
        // Values are cut by the int cast, not rounded: 78.5 becomes 785 and a CHIM of 120.7
        // becomes 120.
        for (int i=0;i<15;i++) tCHIM+=((int)(tempK[i]*10))+";"+((int)CHIM[i])+";";
        intent.putExtra("TempCHIM",tCHIM);
        try {
            // A missing target fragment throws and is only logged.
            getTargetFragment().onActivityResult(getTargetRequestCode(), android.app.Activity.RESULT_OK, intent);
        } catch (Exception e) { e.printStackTrace();
        }

    }


    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    // Метод вызывается, если диалог прерван (отменен) нажатием кнопки назад
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Unregisters this dialog from MainActivity.mForms once its view is destroyed.
     */
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.mForms.remove(this);
    }

}
