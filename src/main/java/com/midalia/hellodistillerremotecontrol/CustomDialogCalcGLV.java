/*
 * Dialog fragment that edits two numbers, a nominal rate and a needed amount, and shows the
 * derived actual rate and run time. onCreateDialog loads the starting values and a coefficient
 * from the host activity's intent. It wires step buttons and editor actions that re-read both
 * fields and call ControlValue, which clamps, recomputes and rewrites all four views. The OK
 * button repeats that recalculation and passes time, nominal and needed values to the target
 * fragment's onActivityResult with result code 102. The fragment removes itself from
 * MainActivity.mForms when its view is destroyed.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CustomDialogCalcGLV extends DialogFragment implements DialogInterface.OnClickListener
{

	public interface OnLinkItemSelectedListener {
		public void onItemSelected(String textField);
	}

	public String NameParam;
	EditText EditNeedOtborGLV;
	EditText EditNominalOtborGLV;
	TextView textOtborFact;
	TextView textTimeOtbor;
	private View form = null;
	double NominalOtborGLV,NeedOtborGLV,timeOtborGLV,ktOtborGLV;
	/**
	 * Loaded from the intent, but ControlValue overwrites it with the computed actual rate.
	 */
	double factOtborGLV;
	/**
	 * Each array is passed to MainActivity.getBtn10 with its field. The listener loop below reads
	 * all four slots of both arrays.
	 */
	Button[] btnsTemp=new Button[4];
	Button[] btnsProc=new Button[4];

	int NumStr;
	String myTag;
	@Override
	public void onDestroyView() {		
		super.onDestroyView();		
		MainActivity.mForms.remove(this);}

    /**
     * Clamps both inputs to 0..32000 and sets the actual rate to ktOtborGLV times the nominal
     * value. The time is the needed amount divided by the actual rate, times 60, and is 0 when the
     * rate is 0.
     */
    public void ControlValue()
	{
		if ( NeedOtborGLV<0 ) { NeedOtborGLV = 0;}
		if ( NeedOtborGLV>32000) {NeedOtborGLV = 32000;}
		if ( NominalOtborGLV<0 ) { NominalOtborGLV = 0;}
		if ( NominalOtborGLV>32000) {NominalOtborGLV = 32000;}
		factOtborGLV = NominalOtborGLV;
		double istOtborGLV=ktOtborGLV*factOtborGLV;
		factOtborGLV = istOtborGLV;
		EditNominalOtborGLV.setText(MainActivity.MyFormat(NominalOtborGLV,1));
		EditNeedOtborGLV.setText(MainActivity.MyFormat(NeedOtborGLV,0));
		textOtborFact.setText( String.format(getString(R.string.textD_MlHSocr),istOtborGLV));
		// Example: nominal 500 and kt 0.8 give an actual rate of 400, and a needed 1000 gives
		// 1000/400*60 = 150.
		if ( istOtborGLV!=0 ) {timeOtborGLV = NeedOtborGLV / istOtborGLV*60 ;} else {timeOtborGLV = 0;}


		// limit to 240 hours (14400 minutes, the heads dialog's cap) and round down to a multiple of 10
		if ( timeOtborGLV>240*60) {timeOtborGLV=240*60;}
		// Example: 85.7 truncates to 85, integer division by 10 gives 8, and multiplying by 10
		// gives 80.
		timeOtborGLV = (int)timeOtborGLV;
		timeOtborGLV = (int)timeOtborGLV/10;
		timeOtborGLV = timeOtborGLV*10;

		textTimeOtbor.setText(String.format(getString(R.string.textNMin),(int)timeOtborGLV));
	}
    

	public void ContolInterface()
	{
		ControlValue();
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		ScrollView rl = (ScrollView)inflater.inflate(R.layout.input_calc_glv, null,false);

		LinearLayout llScroll = (LinearLayout) rl.getChildAt(0);

		// scale font size by the ratio of current to original screen width
		int fontProc = getActivity().getIntent().getIntExtra("fontProc", 100);
		int wOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
		int wPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
		// Multiplying before the integer division keeps precision. For example, 100*1080/720 gives
		// 150.
		fontProc = fontProc*wPixels/wOriginal;
		if (fontProc!=100)
			MainActivity.setFontProc(llScroll,fontProc);

		form = rl;
		// Any failure while loading extras or finding views is only printed, and the dialog is
		// still built.
		try{
		NameParam = getString(R.string.textNastrCP_PB_NO);
		NominalOtborGLV =   getActivity().getIntent().getDoubleExtra("NominalOtborGLV",0);
		factOtborGLV =   getActivity().getIntent().getDoubleExtra("factOtborGLV",0);
		NeedOtborGLV =  getActivity().getIntent().getDoubleExtra("NeedOtborGLV",0);
		ktOtborGLV =   getActivity().getIntent().getDoubleExtra("ktOtborGLV",0);

		EditNeedOtborGLV = MainActivity.getBtn10(llScroll, R.id.editProc3, R.string.textNeedOtborGlv, btnsProc);
		EditNominalOtborGLV = MainActivity.getBtn10(llScroll, R.id.editTemp1, R.string.textNominalOtborGLV, btnsTemp);



		textTimeOtbor = form.findViewById(R.id.textTimeOtbor);
		textOtborFact = form.findViewById(R.id.textOtborFact);
		
		View.OnClickListener ocl = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The typed text of both fields is read first, so a value entered but not yet
				// confirmed becomes the base for the step and the other field's edit is kept.
				NominalOtborGLV = MainActivity.MyValue( EditNominalOtborGLV.getText().toString());
				NeedOtborGLV = MainActivity.MyValue( EditNeedOtborGLV.getText().toString());
				switch (v.getId()) {
				// The nominal field steps by 1 and 10.
				case R.id.btnPlus : NominalOtborGLV+= 1;break;
				case R.id.btnMinus : NominalOtborGLV-= 1;break;
				case R.id.btnMinus10 : NominalOtborGLV-= 10;break;
				case R.id.btnPlus10 : NominalOtborGLV+= 10;break;
				}
				ContolInterface();					
			}
		};

		View.OnClickListener ocl2 = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				NominalOtborGLV = MainActivity.MyValue( EditNominalOtborGLV.getText().toString());
				NeedOtborGLV = MainActivity.MyValue( EditNeedOtborGLV.getText().toString());
				switch (v.getId()) {
				// The needed field steps by 10 and 100, ten times the nominal steps.
				case R.id.btnPlus : NeedOtborGLV+= 10;break;
				case R.id.btnMinus : NeedOtborGLV -= 10;break;
				case R.id.btnMinus10 : NeedOtborGLV -= 100;break;
				case R.id.btnPlus10 : NeedOtborGLV += 100;break;
				}
				ContolInterface();					
			}
		};

		
		
		
		// Each of the four buttons next to a field gets that field's listener. An unfilled slot
		// would throw here and end the setup inside the try.
		for (int i=0;i<4;i++) {
			btnsTemp[i].setOnClickListener(ocl);	
			btnsProc[i].setOnClickListener(ocl2);	

		}
		



		TextView.OnEditorActionListener tTKK = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both fields are re-read only for a view with id editVal; otherwise the stored
				// values are recalculated as is.
				if(v.getId()==R.id.editVal){
					NominalOtborGLV = MainActivity.MyValue(EditNominalOtborGLV.getText().toString());
					NeedOtborGLV = MainActivity.MyValue(EditNeedOtborGLV.getText().toString());}
				ControlValue();
				// Returning true consumes the editor action after the recalculation.
				return true;
			}
		};
		TextView.OnEditorActionListener tTKK2 = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(v.getId()==R.id.editVal){
					NominalOtborGLV = MainActivity.MyValue(EditNominalOtborGLV.getText().toString());
					NeedOtborGLV = MainActivity.MyValue(EditNeedOtborGLV.getText().toString());}
				ControlValue();
				return true;
			}
		};

		EditNeedOtborGLV.setOnEditorActionListener(tTKK);
		EditNominalOtborGLV.setOnEditorActionListener( tTKK2);

		}catch (Exception e)
		{
			e.printStackTrace();
		}



		// Runs after the try so the views show clamped initial values and a computed time before
		// the dialog appears.
		ContolInterface();
		return builder
				.setTitle(NameParam)
				.setView(form)				
				.setPositiveButton(android.R.string.ok,this)
				.setNegativeButton(android.R.string.cancel, null)
				.create();		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {		
		Intent i = new Intent();
		NominalOtborGLV = MainActivity.MyValue(EditNominalOtborGLV.getText().toString());
		NeedOtborGLV = MainActivity.MyValue(EditNeedOtborGLV.getText().toString());
        ControlValue();
        i.putExtra("timeOtborGLV",timeOtborGLV);
        i.putExtra("NominalOtborGLV",NominalOtborGLV);
        i.putExtra("NeedOtborGLV",NeedOtborGLV);
		try{
		// Result code 102 lets the target tell this result apart. If there is no target fragment,
		// the call throws and the exception is only printed.
		getTargetFragment().onActivityResult(getTargetRequestCode(), 102, i);
		}
		catch(Exception e){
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

}
