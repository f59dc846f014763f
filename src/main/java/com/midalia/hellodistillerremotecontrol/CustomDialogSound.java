/*
 * Shows sound and option flags from the fragment tag as check boxes and returns them to
 * MainActivity when OK is pressed. The tag's first three fields are a bit mask and two flags;
 * onCreateDialog sets each box from a bit or flag, and onClick sets or clears the same bits before
 * calling okClickedSound. Bits that have no box pass through unchanged.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class CustomDialogSound extends DialogFragment implements DialogInterface.OnClickListener {
    public String NameParam;
    int NumStr;
    String myTag;
    private View form = null;
    /**
     * Bit mask: 1, 2, 8, 0x20, 0x40 and 0x80 each map to a check box, and other bits are only
     * carried along.
     */
    public int BeepStateProcess=0;//звуки
    public int BeepEndProcess=0;//конец работы 0-нет 1-да
    public int BeepKeyPress=0;
CheckBox checkBoxNoSound,checkNoBeepLow,checkBoxRCBOStart,checkBoxRCBOEnd,checkBoxRCBOErr,checkBoxExtRegPWM,checkBoxRazgon,checkBeepEnd,checkBeepState,checkBeepKeyPress;
    /**
     * Clamped in ControlValue, but no view in this dialog reads or writes these two values.
     */
    double tempStab;
    double tempReStab;
    public void ControlValue() {
        if (tempStab < 0  ) tempStab = 0;
        if (tempStab > 125  ) tempStab = 125;
        if (tempReStab < 0  ) tempReStab = 0;
        if (tempReStab > 125  ) tempReStab = 125;

        // checkBoxRCBOErr is checked on every ControlValue call whatever the tag held, and onClick
        // never reads it.
        checkBoxRCBOErr.setChecked(true)  ;

    }

    public void ControlInterface() {
        ControlValue();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Передача null вместо корневого макета, т.к. макет будет помещен в AlertDialog
        ScrollView lFrame = (ScrollView) inflater.inflate(R.layout.input_sound, null, false);
        LinearLayout WorkFrame = (LinearLayout) lFrame.getChildAt(0);
        final int fp = getActivity().getIntent().getIntExtra("fontProc", 100);
        int wo = getActivity().getIntent().getIntExtra("wOriginal", 100);
        int wr = getActivity().getIntent().getIntExtra("wPixels", 100);
        // Same integer font scaling as the other dialogs: fp 100, wr 1080, wo 720 give 150.
        int fpr = (fp * wr / wo);
        if (fpr != 100) MainActivity.setFontProc(WorkFrame, fpr);
        form = lFrame;

        try {
            NameParam=getString(R.string.textSettingSound);

            // Appended '0' fields give zeros for the three values when the tag is short; the tag's
            // own fields take precedence.
            myTag = getTag()+";0;0;0;0;0;0";//установим значения попдумолчанию

            String[] ww = myTag.split(";");

            BeepStateProcess=MainActivity.MyValueI(ww[0]);

            BeepEndProcess = MainActivity.MyValueI(ww[1]);

            BeepKeyPress = MainActivity.MyValueI(ww[2]);

checkBeepKeyPress=form.findViewById(R.id.checkBeepKeyPress);
            checkBeepEnd=form.findViewById(R.id.checkBeepEnd);
            checkBeepState=form.findViewById(R.id.checkBeepState);
            checkNoBeepLow=form.findViewById(R.id.checkNoBeepLow);
            checkBoxNoSound=form.findViewById(R.id.checkBoxNoSound);
            checkBoxRCBOStart=form.findViewById(R.id.checkBoxRCBOStart);
            checkBoxRCBOEnd=form.findViewById(R.id.checkBoxRCBOEnd);
            checkBoxRCBOErr=form.findViewById(R.id.checkBoxRCBOErr);
            checkBoxExtRegPWM=form.findViewById(R.id.checkBoxExtRegPWM);
            checkBoxRazgon=form.findViewById(R.id.checkBoxRazgon);
            checkBeepKeyPress.setChecked(BeepKeyPress!=0);

            checkBeepEnd.setChecked(BeepEndProcess!=0);
            checkBeepState.setChecked(BeepStateProcess!=0);
            // This overrides the line above, so the state box always starts checked.
            checkBeepState.setChecked(true);
            checkBoxNoSound.setChecked((8&BeepStateProcess)!=0);
            checkNoBeepLow.setChecked((2&BeepStateProcess)!=0);

            // e.g. a mask of 0xC8 checks Start (0x80), End (0x40) and NoSound (8) and leaves the
            // other bit boxes clear.
            checkBoxRCBOStart.setChecked((0x80&BeepStateProcess)!=0);
            checkBoxRCBOEnd.setChecked((0x40&BeepStateProcess)!=0);

            checkBoxExtRegPWM.setChecked((1&BeepStateProcess)!=0);//внеший регулятор скважности
            checkBoxRazgon.setChecked((0x20&BeepStateProcess)!=0);

            ControlInterface();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder
                .setTitle(NameParam )
                // Передать LayoutInflater
                .setView(form)
                        // Добавить кнопки
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public interface OnLinkItemSelectedListener {
        void onItemSelected(String item);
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

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Return input text to activity

if (checkBeepKeyPress.isChecked()) BeepKeyPress=1;
else BeepKeyPress=0;

// Each flag is stored as exactly 0 or 1, whatever value came in.
if (checkBeepEnd.isChecked()) BeepEndProcess=1;
else BeepEndProcess=0;

// Setting uses OR; clearing XORs only when the bit is set, which equals AND NOT: 0x09 with NoSound
// cleared becomes 0x01. The (char) cast keeps the low 16 bits. Bit 1 is written here and again by
// checkBoxExtRegPWM below, so the later box decides its final value.
if (checkBeepState.isChecked()) BeepStateProcess=(char)(BeepStateProcess |1);
else if ((BeepStateProcess&1)!=0)BeepStateProcess=(char)(BeepStateProcess ^1);

            if (checkBoxNoSound.isChecked()) BeepStateProcess=(char)(BeepStateProcess |8);
            else if ((BeepStateProcess&8)!=0)BeepStateProcess=(char)(BeepStateProcess ^8);

            if (checkNoBeepLow .isChecked()) BeepStateProcess=(char)(BeepStateProcess |2);
            else if ((BeepStateProcess&2)!=0)BeepStateProcess=(char)(BeepStateProcess ^2);

           //Начало работы ректификаци
            if (checkBoxRCBOStart.isChecked()) BeepStateProcess=(char)(BeepStateProcess |0x80);
            else if ((BeepStateProcess&0x80)!=0)BeepStateProcess=(char)(BeepStateProcess ^0x80);
            //конец работы ректификации
            if (checkBoxRCBOEnd.isChecked()) BeepStateProcess=(char)(BeepStateProcess |0x40);
            else if ((BeepStateProcess&0x40)!=0)BeepStateProcess=(char)(BeepStateProcess ^0x40);

            //Внешний регулятор мощности нагрева
            if (checkBoxExtRegPWM.    isChecked()) BeepStateProcess=(char)(BeepStateProcess |1);
            else if ((BeepStateProcess&1)!=0)BeepStateProcess=(char)(BeepStateProcess ^1);

            // Bits 4 and 0x10, and bits from 0x100 up to 0x8000, have no box and keep their
            // incoming value.
            if (checkBoxRazgon.    isChecked()) BeepStateProcess=(char)(BeepStateProcess |0x20);
            else if ((BeepStateProcess&0x20)!=0)BeepStateProcess=(char)(BeepStateProcess ^0x20);

        ((MainActivity) getActivity()).okClickedSound(BeepStateProcess, BeepEndProcess, BeepKeyPress);

    }
}
