/*
 * Shows an AlertDialog for a Stab time and a ReStab time, which are fed in through the fragment
 * tag and returned to RectificationActivity.okClickedTimeStab on OK. The sign of the Stab value
 * carries the mode. A negative value selects the absolute radio and is shown as its magnitude, and
 * on OK the magnitude is negated again if that radio is checked. Buttons step either value by 60
 * and the checkbox turns ReStab on or off. Every change passes through ControlValue, which clamps
 * both values, derives the checkbox and enabled state from ReStab and rewrites the fields.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

public class CustomDialogEditStabRect extends DialogFragment implements
	DialogInterface.OnClickListener {

    /**
     * Held between 0 and 65000 while the dialog is open; its sign is stripped on opening and
     * restored on OK.
     */
    double tempStab;
    /**
     * Held between -18000 and 32000, where zero means off and unchecks checkBoxReStab.
     */
    double tempReStab;
    
    int NumStr;

    EditText Stab;
    EditText ReStab;

    RadioButton radioButtonTimeAbs;
    RadioButton radioButtonTimeDiff;
    
    CheckBox checkBoxReStab;
    
    String myTag;

    public String NameParam;
    private View form = null;
    Button[] btnsTimeStab = new Button[2];
    Button[] btnsTimeReStab = new Button[2];

    public interface OnLinkItemSelectedListener {
		public void onItemSelected(String Name);
	}

    /**
     * The checkbox is derived from tempReStab, not the other way round, so it always matches the
     * value after a refresh. For example, stepping 60 down to 0 unchecks it and disables the field
     * and its buttons.
     */
    public void ControlValue() {
    	
    	// Example: 30 stepped down by 60 gives -30, which is clamped to 0.
    	if(tempStab<0.0)
    		tempStab=0.0;
    	if(tempStab>65000.0)
    		tempStab=65000.0;

    	if(tempReStab<-18000.0)
    		tempReStab=-18000.0;
    	if(tempReStab>32000.0)
    		tempReStab=32000.0;
    	
    	
        if(tempReStab == 0)
        	checkBoxReStab.setChecked(false);
        else
        	checkBoxReStab.setChecked(true);
        
        if(checkBoxReStab.isChecked())
        {
        	ReStab.setEnabled(true);

        	btnsTimeReStab[0].setEnabled(true);
        	btnsTimeReStab[1].setEnabled(true);
        }
        else
        {
        	ReStab.setEnabled(false);

        	btnsTimeReStab[0].setEnabled(false);
        	btnsTimeReStab[1].setEnabled(false);
        }
    	
    	Stab.setText(MainActivity.MyFormat(tempStab,0));
    	ReStab.setText(MainActivity.MyFormat(tempReStab,0));


    }

    /**
     * Only delegates to ControlValue, so the listeners get the same effect whichever of the two
     * they call.
     */
    public void ControlInterface() {

        ControlValue();

        
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ScrollView sv = (ScrollView) getActivity().getLayoutInflater().inflate(R.layout.input_editstab_rect, null, false);
        LinearLayout LL = (LinearLayout) sv.getChildAt(0);
        int fontbazproc = getActivity().getIntent().getIntExtra("fontProc", 100);
    	int wOriginalpix = getActivity().getIntent().getIntExtra("wOriginal", 100);
    	int wpicelsElement = getActivity().getIntent().getIntExtra("wPixels", 100);
    	int fontwidth = fontbazproc * wpicelsElement / wOriginalpix;
    	if(fontwidth!=100)
    	   MainActivity.setFontProc(LL, fontwidth);
        
        // создание
        form = sv;

        try {

        	// Sets the title from a string resource, replacing any NameParam assigned earlier.
        	NameParam = getString(R.string.textNastrTimeStab);
        	// Zero padding guarantees that index 1 exists; the tag "-1200;300" gives tempStab
        	// -1200 and tempReStab 300.
        	myTag=getTag()+";0;0;0;0;0;0";
        	String[] mp_anc = myTag.split(";");       	
        	
        	int param=0;

        	tempStab=MainActivity.MyValue(mp_anc[param]);
        	param++;
        	tempReStab=MainActivity.MyValue(mp_anc[param]);
        	// получаем элементы 
       
        	
        	Stab = MainActivity.getBtn1(LL,R.id.editValStab,R.string.textTempStabKolonna,btnsTimeStab);
        	ReStab = MainActivity.getBtn1(LL,R.id.editValReStab,R.string.tempReStab,btnsTimeReStab);
        	
            radioButtonTimeAbs = form.findViewById(R.id.radioButtonTimeAbs);
            radioButtonTimeDiff = form.findViewById(R.id.radioButtonTimeDiff);
            checkBoxReStab = form.findViewById(R.id.checkBoxReStab);


            // A negative value means absolute mode, so -1200 checks radioButtonTimeAbs and is
            // shown as 1200. Both radios are set explicitly because the listener below keeps them
            // exclusive by hand.
            if(tempStab<0)
            {
                radioButtonTimeAbs.setChecked(true);
                radioButtonTimeDiff.setChecked(false);
            	tempStab=-tempStab;
            }
            else
            {
                radioButtonTimeAbs.setChecked(false);
                radioButtonTimeDiff.setChecked(true);
            }
            
            
            // устанавливаем обработчики нажатий
            View.OnClickListener myClickListener = v -> {
                // Shared by the checkbox and both radios. Both fields are reread first so typed
                // text is kept before ControlInterface rewrites them.
                tempStab=MainActivity.MyValue(Stab.getText().toString());
                tempReStab=MainActivity.MyValue(ReStab.getText().toString());

                switch (v.getId()) {

                    case R.id.checkBoxReStab:
                        // Turning the checkbox on while the value is zero inserts 3600, because
                        // ControlValue would otherwise see zero and uncheck it again; turning it
                        // off zeroes the value.
                        if(checkBoxReStab.isChecked())
                        {
                        	if(tempReStab==0)
                        		tempReStab=3600.0;
                        }
                        else
                        	tempReStab=0.0;
                        break;
                    case R.id.radioButtonTimeAbs:
                    	// Each radio sets the other to the opposite state, so the pair stays
                    	// mutually exclusive.
                    	radioButtonTimeDiff.setChecked(!radioButtonTimeAbs.isChecked());
                        break;
                    case R.id.radioButtonTimeDiff:
                    	radioButtonTimeAbs.setChecked(!radioButtonTimeDiff.isChecked());
                        break;
                }
                ControlInterface();

            };
         
            
            View.OnClickListener myClickListener1 = v -> {

                tempStab=MainActivity.MyValue(Stab.getText().toString());

                switch (v.getId()) {
                    case R.id.buttonMinus1:
                        tempStab=tempStab-60.0;
                        break;
                    case R.id.buttonPlus1:
                        tempStab=tempStab+60.0;
                        break;
                }

                ControlInterface();

            };

            View.OnClickListener myClickListener2 = v -> {

                // ReStab steps by 60 and may go below zero, down to -18000; landing exactly on 0
                // switches it off.
                tempReStab=MainActivity.MyValue(ReStab.getText().toString());
                switch (v.getId()) {
                    case R.id.buttonMinus1:
                        tempReStab=tempReStab-60.0;
                        break;
                    case R.id.buttonPlus1:
                    	tempReStab=tempReStab+60.0;
                        break;
                }

                ControlInterface();

            };

            btnsTimeStab[0].setOnClickListener(myClickListener1);
            btnsTimeStab[1].setOnClickListener(myClickListener1);

            btnsTimeReStab[0].setOnClickListener(myClickListener2);
            btnsTimeReStab[1].setOnClickListener(myClickListener2);

            checkBoxReStab.setOnClickListener(myClickListener);
            
            radioButtonTimeAbs.setOnClickListener(myClickListener);
            radioButtonTimeDiff.setOnClickListener(myClickListener);

            // Each editor action rereads its field only when the view's id is R.id.editVal1. It
            // then refreshes through ControlValue and returns true to consume the action.
            TextView.OnEditorActionListener mapsEnter = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal1)
                    tempStab=MainActivity.MyValue(Stab.getText().toString());

                ControlValue();
                return true;
            };
        
            TextView.OnEditorActionListener mapsEnter1 = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal1)
                    tempReStab=MainActivity.MyValue(ReStab.getText().toString());
                 ControlValue();
                return true;
            };
            
            Stab.setOnEditorActionListener(mapsEnter);
            ReStab.setOnEditorActionListener(mapsEnter1);
            
            // The initial refresh clamps the tag values and sets the checkbox and enabled states
            // before the dialog is shown.
            ControlInterface();
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // заголовок
        return builder.setTitle(NameParam)
                .setView(form)
                // добавляем кнопки
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {

        // Rereads both fields so unconfirmed text is included, clamps them, and then reapplies the
        // sign for absolute mode. For example, 1200 with the absolute radio checked is sent as
        // -1200, and this dialog reports only to RectificationActivity.
        tempStab=MainActivity.MyValue(Stab.getText().toString());
        tempReStab=MainActivity.MyValue(ReStab.getText().toString());
	 ControlValue();
	  
	 if(radioButtonTimeAbs.isChecked())
		 tempStab=-tempStab;
        
       ((RectificationActivity) getActivity())
          .okClickedTimeStab(tempStab,tempReStab);
        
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

        // Removes this dialog from MainActivity.mForms once its view is destroyed.
        MainActivity.mForms.remove(this);
    }

}
