/*
 * Shows an AlertDialog for editing atmospheric pressure, the pressure polling period and two
 * correction values, then hands the accepted values back to the host activity. Pressure and period
 * arrive through the fragment tag as semicolon-separated text, while the two corrections come from
 * the activity's intent extras. Each button, radio, switch and editor action rereads its edit
 * field into an int field and calls ContolInterface. ContolInterface clamps through ControlValue,
 * writes all four values back to the fields and enables or disables the dependent controls. On OK
 * the fields are read once more and clamped, the corrections are stored back into the intent, and
 * okClickedPressAtm is called on the matching host activity class.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Locale;

public class CustomDialogEditPress extends DialogFragment implements
	DialogInterface.OnClickListener {

    /**
     * Held between 640 and 820 by ControlValue.
     */
    int PressAtm;
    /**
     * Kept in 0..254, and the checked radio narrows it further in ControlValue; its value on
     * opening decides which radio starts checked.
     */
    int TimePress;
    /**
     * Seeded from, and written back to, the intent extras ProcCorrPress1 and ProcCorrPress2;
     * ControlValue does not clamp either correction.
     */
    int ProcCorrPress1;
    int ProcCorrPress2;
    
    EditText EditPressAtm;
    EditText EditTimePress;
    EditText EditProc1;
    EditText EditProc2;
    
    RadioButton radioPressManual;
    RadioButton radioPressBMP280;
    RadioButton radioPressNone;

    SwitchCompat switchNastrPressAtm; 

    String myTag;

    /**
     * Used as the dialog title; onCreateDialog here does not assign it.
     */
    public String NameParam;
    private View form = null;
    /**
     * Each two-element array is handed to MainActivity.getBtn1 together with its edit field, and
     * both elements later get the same click listener, which steps the value by one on
     * R.id.buttonMinus1 or R.id.buttonPlus1.
     */
    Button[] btnsTime = new Button[2];
    Button[] btnsAtm = new Button[2];
    Button[] btnsProc1 = new Button[2];
    Button[] btnsProc2 = new Button[2];
    
    public interface OnLinkItemSelectedListener {
		public void onItemSelected(String Name);
	}

    /**
     * Applies the general ranges first and the mode rules second, then rewrites all four edit
     * fields, so typed out-of-range text is replaced by the clamped number.
     */
    public void ControlValue() {
    	if(PressAtm<640)
    		PressAtm=640;
    	if(PressAtm>820)
    		PressAtm=820;

    	if(TimePress<0)
    		TimePress=0;
    	if(TimePress>254)
    		TimePress=254;

    	// In manual mode a period over 25 and a period under 5 both become 25: 40 gives 25, and 4
    	// also gives 25. None forces 0, and BMP280 raises 10 to 30.
    	if(radioPressManual.isChecked())
    	{
    		if(TimePress>25)
    			TimePress=25;
    		else
    			if(TimePress<5)
    				TimePress=25;
    	}
    	
    	if(radioPressNone.isChecked())
    		TimePress=0;
    	
    	if(radioPressBMP280.isChecked())
    	{
    		if(TimePress<30)
    			TimePress=30;
    	}

    	
    	// Each refresh overwrites every field with its int value, so typed text in a field
    	// survives only if that field's listener reread it first.
    	EditPressAtm.setText(MainActivity.MyFormat(Double.valueOf(PressAtm),0));
    	EditTimePress.setText(MainActivity.MyFormat(Double.valueOf(TimePress),0));  
    	EditProc1.setText(MainActivity.MyFormat(Double.valueOf(ProcCorrPress1),0));  
    	EditProc2.setText(MainActivity.MyFormat(Double.valueOf(ProcCorrPress2),0));  

    }

    /**
     * Runs ControlValue first so the clamped values are shown. The period, the three source radios
     * and both corrections then follow the switch, while the pressure field and its buttons stay
     * enabled in both states.
     */
    public void ContolInterface() {

   	 ControlValue();


        if(switchNastrPressAtm.isChecked())
        {
        	btnsTime[0].setEnabled(true);
        	btnsTime[1].setEnabled(true);
        	EditTimePress.setEnabled(true);
        	
        	radioPressBMP280.setEnabled(true);
        	radioPressManual.setEnabled(true);
        	radioPressNone.setEnabled(true);
        	
        	btnsProc1[0].setEnabled(true);
        	btnsProc1[1].setEnabled(true);
        	btnsProc2[0].setEnabled(true);
        	btnsProc2[1].setEnabled(true);
        	EditProc1.setEnabled(true);
        	EditProc2.setEnabled(true);
        }
        else
        {
        	btnsTime[0].setEnabled(false);
        	btnsTime[1].setEnabled(false);
        	EditTimePress.setEnabled(false);
        	
        	radioPressBMP280.setEnabled(false);
        	radioPressManual.setEnabled(false);
        	radioPressNone.setEnabled(false);
        	
        	btnsProc1[0].setEnabled(false);
        	btnsProc1[1].setEnabled(false);
        	btnsProc2[0].setEnabled(false);
        	btnsProc2[1].setEnabled(false);
        	EditProc1.setEnabled(false);
        	EditProc2.setEnabled(false);
        }



    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ScrollView sv = (ScrollView) getActivity().getLayoutInflater().inflate(R.layout.input_edit_press, null, false);
        LinearLayout LL = (LinearLayout) sv.getChildAt(0);
        // The font scale is the stored percentage times the ratio of current to original width,
        // each defaulting to 100. For example 100 * 540 / 1080 = 50 scales the layout to 50
        // percent, and a result of exactly 100 skips the resize.
        int fontbazproc = getActivity().getIntent().getIntExtra("fontProc", 100);
    	int wOriginalpix = getActivity().getIntent().getIntExtra("wOriginal", 100);
    	int wpicelsElement = getActivity().getIntent().getIntExtra("wPixels", 100);
    	int fontwidth = fontbazproc * wpicelsElement / wOriginalpix;
    	if(fontwidth!=100)
    	   MainActivity.setFontProc(LL, fontwidth);
        
        // создание
        form = sv;



        try {

        	// Zero padding keeps indexes 0 and 1 present even when the tag carries fewer fields; a
        	// tag of "760" reads TimePress from "0".
        	myTag=getTag()+";0;0;0;0;0;0";
        	String[] mp_anc = myTag.split(";");       	
        	
        	int param=0;
        	PressAtm=MainActivity.MyValueI(mp_anc[param]);
        	param++;
        	TimePress=MainActivity.MyValueI(mp_anc[param]);
        	// получаем элементы 
       
        	ProcCorrPress1 = getActivity().getIntent().getIntExtra("ProcCorrPress1", 0);
        	ProcCorrPress2 = getActivity().getIntent().getIntExtra("ProcCorrPress2", 0);
        	
        	
        	EditTimePress = MainActivity.getBtn1(LL,R.id.editTimePress,R.string.textPeriodPressAtm,btnsTime);
        	EditPressAtm = MainActivity.getBtn1(LL, R.id.editPressAtm, R.string.textCurrentAtmPress, btnsAtm);
        	EditProc1 = MainActivity.getBtn1(LL, R.id.editProc1, R.string.textProc1, btnsProc1);
        	EditProc2 = MainActivity.getBtn1(LL, R.id.editProc2, R.string.textProc2, btnsProc2);
        	
        	radioPressBMP280 = form.findViewById(R.id.radioPressBMP280);
        	radioPressManual = form.findViewById(R.id.radioPressManual);
        	radioPressNone = form.findViewById(R.id.radioPressNone);
        	switchNastrPressAtm = form.findViewById(R.id.switchNastrPressAtm);
        	
            // The initial mode follows the period: 30 or more selects BMP280, 1 to 29 selects
            // manual, and 0 or below selects none.
            if(TimePress >= 30)
            	radioPressBMP280.setChecked(true);
            else
            	if(TimePress > 0)
            		radioPressManual.setChecked(true);
                else
                	radioPressNone.setChecked(true);

            // устанавливаем обработчики нажатий
            View.OnClickListener myClickListener = v -> {
                // This listener is shared by the pressure buttons, the three radios and the
                // switch. Only the pressure field is reread, and for a radio or the switch no case
                // matches, so the click just reapplies ControlValue's mode rules to the current
                // TimePress.
                PressAtm=MainActivity.MyValueI(EditPressAtm.getText().toString());

                switch (v.getId()) {
                    case R.id.buttonMinus1:
                        PressAtm--;
                        break;
                    case R.id.buttonPlus1:
                        PressAtm++;
                        break;
                }

                ContolInterface();

            };
            
            View.OnClickListener myClickListener1 = v -> {

                // The period steps by one, and ControlValue may then override it; in BMP280 mode,
                // stepping 30 down to 29 is pushed back to 30.
                TimePress=MainActivity.MyValueI(EditTimePress.getText().toString());

                switch (v.getId()) {
                    case R.id.buttonMinus1:
                        TimePress--;
                        break;
                    case R.id.buttonPlus1:
                        TimePress++;
                        break;
                }

                ContolInterface();

            };
            
            View.OnClickListener myClickListener2 = v -> {

                // The corrections step by one with no range limit applied afterwards.
                ProcCorrPress1=MainActivity.MyValueI(EditProc1.getText().toString());

                switch (v.getId()) {
                    case R.id.buttonMinus1:
                        ProcCorrPress1--;
                        break;
                    case R.id.buttonPlus1:
                        ProcCorrPress1++;
                        break;
                }

                ContolInterface();

            };
                        
            View.OnClickListener myClickListener3 = v -> {

                ProcCorrPress2=MainActivity.MyValueI(EditProc2.getText().toString());

                switch (v.getId()) {
                    case R.id.buttonMinus1:
                        ProcCorrPress2--;
                        break;
                    case R.id.buttonPlus1:
                        ProcCorrPress2++;
                        break;
                }

                ContolInterface();

            };
            
            btnsAtm[0].setOnClickListener(myClickListener);
            btnsAtm[1].setOnClickListener(myClickListener);

            btnsTime[0].setOnClickListener(myClickListener1);
            btnsTime[1].setOnClickListener(myClickListener1);

            btnsProc1[0].setOnClickListener(myClickListener2);
            btnsProc1[1].setOnClickListener(myClickListener2);

            btnsProc2[0].setOnClickListener(myClickListener3);
            btnsProc2[1].setOnClickListener(myClickListener3);

            // Radio clicks go through the pressure listener, so the new mode's rules apply to
            // TimePress immediately.
            radioPressNone.setOnClickListener(myClickListener);
            radioPressManual.setOnClickListener(myClickListener);
            radioPressBMP280.setOnClickListener(myClickListener);
            
            // The switch gets this click listener and also, further below, a checked-change
            // listener, so one toggle can refresh the interface twice.
            switchNastrPressAtm.setOnClickListener(myClickListener);

            // Each editor action rereads its field only when the view's id is R.id.editVal1.
            // ContolInterface runs either way, and returning true marks the action as handled.
            TextView.OnEditorActionListener mapsEnter = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal1)
                {
                	PressAtm=MainActivity.MyValueI(EditPressAtm.getText().toString());
                }

                ContolInterface();
                return true;
            };
   
            TextView.OnEditorActionListener mapsEnter1 = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal1)
                {
                	TimePress=MainActivity.MyValueI(EditTimePress.getText().toString());
                }

                ContolInterface();
                return true;
            };
            
            TextView.OnEditorActionListener mapsEnter2 = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal1)
                {
                	ProcCorrPress1=MainActivity.MyValueI(EditProc1.getText().toString());
                }

                ContolInterface();
                return true;
            };
            
            TextView.OnEditorActionListener mapsEnter3 = (v, actionId, event) -> {
                if (v.getId() == R.id.editVal1)
                {
                	ProcCorrPress2=MainActivity.MyValueI(EditProc2.getText().toString());
                }

                ContolInterface();
                return true;
            };
            
            CompoundButton.OnCheckedChangeListener mOCCL_del = (buttonView, isChecked) -> ContolInterface();


            EditPressAtm.setOnEditorActionListener(mapsEnter);
            EditTimePress.setOnEditorActionListener(mapsEnter1);
            EditProc1.setOnEditorActionListener(mapsEnter2);
            EditProc2.setOnEditorActionListener(mapsEnter3);

            switchNastrPressAtm.setOnCheckedChangeListener(mOCCL_del);
            


        } catch (Exception e) {
            e.printStackTrace();
        }
    
        // Runs once after setup so the starting values are clamped and the enabled state matches
        // the switch before the dialog appears; Cancel has no listener, so it only dismisses and
        // reports nothing.
        ContolInterface();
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
		
		 // All four fields are reread here because text typed without an editor action has not yet
		 // reached the int fields.
		 PressAtm=MainActivity.MyValueI(EditPressAtm.getText().toString());
		 TimePress=MainActivity.MyValueI(EditTimePress.getText().toString());
		 ProcCorrPress1=MainActivity.MyValueI(EditProc1.getText().toString());
		 ProcCorrPress2=MainActivity.MyValueI(EditProc2.getText().toString());

         ContolInterface();
        
        // The host is found by searching its uppercased toString text for class names. Each match
        // casts getActivity() and passes it the pressure, the period and the switch state. The two
        // distillation names are different strings, and neither contains the other.
        String ClassName = getActivity().toString().toUpperCase(Locale.ROOT);
        // Stored in the intent so the next opening of this dialog starts from these corrections.
        getActivity().getIntent().putExtra("ProcCorrPress1", ProcCorrPress1);
        getActivity().getIntent().putExtra("ProcCorrPress2", ProcCorrPress2);

       if(ClassName.contains("RECTIFICATIONACTIVITY"))
    	   ((RectificationActivity) getActivity())
          .okClickedPressAtm(PressAtm,TimePress,switchNastrPressAtm.isChecked());
        
       if(ClassName.contains("HLDACTIVITY"))
    	   ((HLDActivity) getActivity())
          .okClickedPressAtm(PressAtm,TimePress,switchNastrPressAtm.isChecked());

       if(ClassName.contains("BEERACTIVITY"))
    	   ((BeerActivity) getActivity())
          .okClickedPressAtm(PressAtm,TimePress,switchNastrPressAtm.isChecked());

       if(ClassName.contains("DISTILLATIONACTIVITY"))
    	   ((DistillationActivity) getActivity())
          .okClickedPressAtm(PressAtm,TimePress,switchNastrPressAtm.isChecked());
       
       if(ClassName.contains("DISTILLATIONACTIVFRAC"))
    	   ((DistillationActivFrac) getActivity())
          .okClickedPressAtm(PressAtm,TimePress,switchNastrPressAtm.isChecked());
       
       if(ClassName.contains("NBKACTIVITY"))
    	   ((NBKActivity) getActivity())
          .okClickedPressAtm(PressAtm,TimePress,switchNastrPressAtm.isChecked());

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
