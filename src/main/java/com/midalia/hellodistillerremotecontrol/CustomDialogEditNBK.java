/*
 * Builds an edit dialog whose starting values come from the fragment tag, a semicolon list of
 * speed, three slider positions, a packed mode value and a temperature in tenths. onCreateDialog
 * parses the tag, binds the views and attaches listeners. Each listener changes the shared fields
 * or sliders and then calls ControlInterface, which runs ControlValue to clamp and redraw before
 * it enables or disables controls. Slider labels open a second value-input dialog through extras
 * on the host activity's intent, and onActivityResult writes the returned number back to a slider.
 * OK repacks the mode bits and passes every value to the host, which must be an NBKActivity.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Arrays;
import java.util.List;

public class CustomDialogEditNBK extends DialogFragment implements DialogInterface.OnClickListener{
	private View form = null;
	/**
	 * Speed is kept in steps that the display multiplies by 8. ControlValue clamps it to 0..125,
	 * so shown values run from 0 to 1000 before formatting.
	 */
	double Speed, TimeVoda;
	/**
	 * Filled by MainActivity.getBtn10 with the four step buttons beside each edit field;
	 * onCreateDialog attaches a click listener to indexes 0..3 of both arrays.
	 */
	Button[] btnsEditSpeed = new Button[4];
	Button[] btnsTempNBK = new Button[4];
	EditText EditSpeed, EditTempNBK;
	public DialogFragment dlg1; 
	 
	TextView textSpeed, textDelta, textMin,textMax, textTime;
	SeekBar seekBarMin, seekBarDelta, seekBarPIDTime;
	
	String myTag;

	CheckBox checkBoxPIDOff, checkBoxTempOff, checkOffPump;
	
	/**
	 * Packed mode value. Only its low three bits are read and rewritten here, and OK passes it
	 * back as parsed when the switch is off.
	 */
	int UprNasosNBK = 0;
	
	
	RadioButton radioHi, radioLow, radioCHIM, radioCHIMFast;
	
	SwitchCompat switchUprNBK;
	
	/**
	 * Temperature limit with one decimal; 0 means the limit is off. It travels as an integer in
	 * tenths, so 930 in the tag becomes 93.0, and 93.0 goes back as 930.
	 */
	double tempNBK;
	
	int FlAvtonom;
	
	public String NameParam;
	
	/**
	 * Clamps Speed and redraws every label and edit field from the fields and slider positions. It
	 * never enables or disables anything, so editor and result callbacks can call it alone.
	 */
	public void ControlValue() {

		if(Speed <0) Speed = 0;
		if(Speed >125) Speed = 125;
		
		// The checkbox is derived from tempNBK rather than stored, so any path that sets the
		// temperature to 0 also ticks it.
		checkBoxTempOff.setChecked(tempNBK == 0);
	
		textMin.setText(String.format(getString(R.string.textMinPressNBK), MainActivity.mDiv(seekBarMin.getProgress() * 5)));
		textDelta.setText(String.format(getString(R.string.textDeltaPressNBK), MainActivity.mDiv(seekBarDelta.getProgress())));
		// The upper value is minimum plus delta in raw units: min progress 16 and delta 5 give
		// 16*5 + 5 = 85 before mDiv formats it.
		textMax.setText(String.format(getString(R.string.textPressNBKStop), MainActivity.mDiv(seekBarMin.getProgress() * 5 + seekBarDelta.getProgress())));
		
		textTime.setText(String.format(getString(R.string.textPeriodNBK), MainActivity.MyFormat(seekBarPIDTime.getProgress() *5, 0)));
		// The cast binds to Speed before the multiply, so Speed 62.5 shows 62*8 = 496 here, while
		// the edit field below uses 62.5*8.0 = 500.
		textSpeed.setText(String.format(getString(R.string.textSpeedReal),   MainActivity.mDiv((int) Speed*8) + "%" ));
		
		EditSpeed.setText(MainActivity.mDivD(Speed * 8.0) + "%");
		EditTempNBK.setText(MainActivity.MyFormat(tempNBK,1));
	}
	
	/**
	 * Refreshes values through ControlValue, then sets enabled states: PID off is signalled by min
	 * progress 0, the temperature controls follow the temperature-off box, and the four mode
	 * radios follow the switch.
	 */
	public void ControlInterface(){
		ControlValue();
		// With progress 0 the min and delta bars are disabled, so the only way out is unticking
		// checkBoxPIDOff, whose handler sets min back to 80.
		if(seekBarMin.getProgress() == 0){
			checkBoxPIDOff.setChecked(true);
			seekBarDelta.setEnabled(false);
			seekBarMin.setEnabled(false);
			seekBarPIDTime.setEnabled(true);
		} else {
			checkBoxPIDOff.setChecked(false);
			seekBarDelta.setEnabled(true);
			seekBarMin.setEnabled(true);
			seekBarPIDTime.setEnabled(true);
		}
		boolean f = !checkBoxTempOff.isChecked();
		for (int i = 0; i < 4; i++) {
			btnsTempNBK[i].setEnabled(f);
		}

		 EditTempNBK.setEnabled(f);
		
		 // The mode radios can only be changed while the switch is on, which matches OK rewriting
		 // the mode bits only in that case.
		 f = switchUprNBK.isChecked();
		 radioCHIM.setEnabled(f);
		 radioCHIMFast.setEnabled(f);		 
		 radioHi.setEnabled(f);
		 radioLow.setEnabled(f);
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		form = getActivity().getLayoutInflater().inflate(R.layout.input_edit_nbk,
				null, false);
		LinearLayout mForm = (LinearLayout)((ScrollView)form).getChildAt(0);	
		
		// The font scale is the host's percentage rescaled by screen width. For example
		// 1080*100/720 = 150. The defaults of 100 give exactly 100, so no rescaling happens.
		int fontProc = getActivity().getIntent().getIntExtra("fontProc", 100);
		int wOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
		int wPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
		int tFontProc = (wPixels *fontProc / wOriginal);
		if(tFontProc != 100) MainActivity. setFontProc(mForm,  tFontProc);
		
		 
		// One input dialog instance serves all three clickable labels; which slider it feeds is
		// told apart by the NameValue extra.
		dlg1 = new CustomDialogInputValue();
		try {
			// Six zero fields are appended so the split always yields indexes 0..5, even when the
			// tag carries fewer values. Missing entries read as 0.
			myTag = this.getTag() + ";0;0;0;0;0;0";
			String [] str =  myTag.split(";");
						
			EditSpeed = MainActivity.getBtn10(mForm, R.id.editSpeed, R.string.textSpeedNBK, btnsEditSpeed);
			EditTempNBK = MainActivity.getBtn10(mForm, R.id.editTempNBK, R.string.tempEndNBK, btnsTempNBK);
	
	
			checkBoxPIDOff = form.findViewById(R.id.checkBoxPIDOffNBK);
			checkBoxTempOff  = form.findViewById(R.id.checkBoxTempOff);
			
			seekBarMin = form.findViewById(R.id.seekBarProcPowerNBK);
			seekBarDelta = form.findViewById(R.id.seekBarKPNBK);
			seekBarPIDTime = form.findViewById(R.id.seekBarPIDTimeNBK);
			
			textSpeed = form.findViewById(R.id.textSpeedReal);
			textMin = form.findViewById(R.id.textProcPowerNBK);
			textDelta = form.findViewById(R.id.textKPNBK);
			textMax = form.findViewById(R.id.textView43);
			textTime = form.findViewById(R.id.textViewPIDTimeNBK);
			
			// Tag order: 0 speed, 1 min slider, 2 delta slider, 3 period slider, 4 mode value, 5
			// temperature in tenths.
			Speed = MainActivity.MyValue(str[0]);
					
			seekBarMin.setProgress(MainActivity.MyValueI(str[1]));
			seekBarDelta.setProgress(MainActivity.MyValueI(str[2]));
			

			seekBarPIDTime.setProgress(MainActivity.MyValueI(str[3]));
			UprNasosNBK = MainActivity.MyValueI(str[4]);
		

			tempNBK = MainActivity.MyValue(str[5]) / 10.0;
			
			radioHi = form.findViewById(R.id.radioHi);
			radioLow = form.findViewById(R.id.radioLow);
			radioCHIM= form.findViewById(R.id.radioCHIM);
			radioCHIMFast = form.findViewById(R.id.radioCHIMFast);
			
			switchUprNBK = form.findViewById(R.id.switchUprNBK);
			
			// Every mode radio is cleared first, so exactly one is checked after the low-bit test
			// that follows: 5 maps to radioCHIM, 3 to radioCHIMFast, 0 to radioLow, anything else
			// to radioHi.
			switchUprNBK.setChecked(false); 
			radioCHIM.setChecked(false); 
			radioCHIMFast.setChecked(false); 
			radioHi.setChecked(false); radioLow.setChecked(false); 
		
			checkOffPump = form.findViewById(R.id.checkOffPump);
			
			// low 3 bits of UprNasosNBK select the pump mode
			if((UprNasosNBK & 7) == 5) radioCHIM.setChecked(true);
			else if((UprNasosNBK & 7) == 3) radioCHIMFast.setChecked(true);
			else if((UprNasosNBK & 7) == 0) radioLow.setChecked(true);
			else radioHi.setChecked(true);
			
			
			// Shared handler for the speed step buttons, checkboxes, radios, switch and slider
			// labels. Each case only changes state, and the single ControlInterface call at the
			// end redraws.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					switch(view.getId()) {
				       case R.id.btnMinus10:
				    	   // The steps are 1.25 and 0.125 so that, after the ×8 display factor,
				    	   // they move the shown value by exactly 10 and 1.
				    	   Speed -= 1.25;
				    	   break;
				       case R.id.btnMinus:
				    	   Speed -= 0.125;
				    	   break;
				       case R.id.btnPlus:
				    	   Speed += 0.125;
				    	   break;
				       case R.id.btnPlus10:
				    	   Speed += 1.25;
				    	   break;
				       case R.id.checkBoxPIDOffNBK:
				    	   if(checkBoxPIDOff.isChecked()){
				    		   // Ticking PID off zeroes the min slider. Unticking restores 80 only
				    		   // if it is still 0, and the slider's own listener then refreshes
				    		   // the interface.
				    		   if(seekBarMin.getProgress() !=0) seekBarMin.setProgress(0);
				    	   } else {
				    		   if(seekBarMin.getProgress() ==0) seekBarMin.setProgress(80);
				    	   }
				    	   
				    	   break;
				       case R.id.checkBoxTempOff:
				    	   if(checkBoxTempOff.isChecked()){ 
				    		   // Unticking restores a default limit of 93.0; ControlValue then
				    		   // re-derives the checkbox from this value.
				    		   tempNBK = 0;
				    	   } else {
				    		   tempNBK = 93.0;
				    	   }
				    	   
				    	   break;
				       case R.id.checkOffPump:
				    	   // Only ticking acts, by zeroing the speed; unticking leaves the speed
				    	   // at 0 until it is edited.
				    	   if(checkOffPump.isChecked()){
				    		 Speed = 0;
				    		 ControlValue();
				    	   }				    	   
				    	   break;
				       // Each radio case checks itself and clears the other three by hand, keeping
				       // a single mode selected.
				       case R.id.radioCHIM:
				    	   radioCHIM.setChecked(true);
				    	   radioCHIMFast.setChecked(false);
				    	   radioHi.setChecked(false); radioLow.setChecked(false);				    	   
				    	   break;
				       case R.id.radioCHIMFast:
				    	   radioCHIM.setChecked(false);
				    	   radioCHIMFast.setChecked(true);
				    	   radioHi.setChecked(false); radioLow.setChecked(false);				    	   
				    	   break;
				       case R.id.radioHi:
				    	   radioCHIM.setChecked(false);
				    	   radioCHIMFast.setChecked(false);
				    	   radioHi.setChecked(true); radioLow.setChecked(false);				    	   
				    	   break;
				       case R.id.radioLow:
				    	   radioCHIM.setChecked(false);
				    	   radioCHIMFast.setChecked(false);
				    	   radioHi.setChecked(false); radioLow.setChecked(true);				    	   
				    	   break;
				       case R.id.textKPNBK:
				    	   if(checkBoxPIDOff.isChecked()) break;
				    	   // Parameters for the input dialog travel as extras on the host
				    	   // activity's intent: current text, target name, numeric value, step,
				    	   // divisor and bounds.
				    	   getActivity().getIntent().putExtra("Value", Integer.toString(seekBarDelta.getProgress()));
				    	   getActivity().getIntent().putExtra("NameValue", "seekBarDelta");
				           getActivity().getIntent().putExtra("ValueVal", (double) seekBarDelta.getProgress());
				           getActivity().getIntent().putExtra("ValueAdd", 0.1);
				           getActivity().getIntent().putExtra("ValueDivide", 10.0);
				           getActivity().getIntent().putExtra("ValueMin", 0.0);
				           // With divisor 10, the bound 12.7 matches raw delta values up to 127.
				           getActivity().getIntent().putExtra("ValueMax", 12.7);
				           
				           MainActivity.ShowDialog(getFragmentManager(), dlg1, String.format(getString(R.string.textDeltaPressNBK), ""));
				    	   
				    	   break;
				       case R.id.textProcPowerNBK:
				    	   if(checkBoxPIDOff.isChecked()) break;
				    	   getActivity().getIntent().putExtra("Value", Integer.toString(seekBarMin.getProgress() * 5));
				    	   getActivity().getIntent().putExtra("NameValue", "seekBarMin");
				           getActivity().getIntent().putExtra("ValueVal", (double)(seekBarMin.getProgress() * 5));
				           getActivity().getIntent().putExtra("ValueAdd", 0.1);
				           getActivity().getIntent().putExtra("ValueDivide", 10.0);
				           getActivity().getIntent().putExtra("ValueMin", 0.0);
				           // The value offered is progress*5, so the bound 63.5 with divisor 10
				           // matches a raw 635, that is 127 steps of 5.
				           getActivity().getIntent().putExtra("ValueMax", 127 * 0.5);
				           
				           MainActivity.ShowDialog(getFragmentManager(), dlg1, String.format(getString(R.string.textMinPressNBK), ""));				    	   
				    	   break;
				       case R.id.textViewPIDTimeNBK:
				    	   getActivity().getIntent().putExtra("Value", Integer.toString(seekBarPIDTime.getProgress() * 5));
				    	   getActivity().getIntent().putExtra("NameValue", "seekBarPIDTime");
				           getActivity().getIntent().putExtra("ValueVal", (double)seekBarPIDTime.getProgress() *5.0);
				           getActivity().getIntent().putExtra("ValueAdd", 1.0);
				           getActivity().getIntent().putExtra("ValueDivide", 1.0);
				           getActivity().getIntent().putExtra("ValueMin", 0.0);
				           // The period is offered as progress*5 with divisor 1, bounded at 635.
				           getActivity().getIntent().putExtra("ValueMax", 127 *5.0);
				           
				           MainActivity.ShowDialog(getFragmentManager(), dlg1, String.format(getString(R.string.textPeriodNBK), ""));				    	   
				    	   break;
				      }	
					ControlInterface();
				}
			};
		
			
			// Temperature step buttons: ±0.1 and ±1.0, then a full refresh.
			View.OnClickListener listener2 = new View.OnClickListener() {
				@Override
				public void onClick(View view){
					
					switch(view.getId()) {
						case R.id.btnMinus:	
							tempNBK -= 0.1;
							break;
						case R.id.btnPlus:	
							tempNBK += 0.1;
							break;
						case R.id.btnMinus10:	
							tempNBK -= 1.0;
							break;	
						case R.id.btnPlus10:	
							tempNBK += 1.0;
							break;	
			      }
					ControlInterface();
				}
			};
			
			for (int i = 0; i < 4; i++) {
				btnsTempNBK[i].setOnClickListener(listener2);
				btnsEditSpeed[i].setOnClickListener(listener);
			}
		
			List<CheckBox> btns = Arrays.asList(  
					checkBoxPIDOff, checkBoxTempOff);
			for (CheckBox btn : btns) {
				btn.setOnClickListener(listener);
			}
			
			List<RadioButton> rbtns = Arrays.asList(  
					radioHi, radioLow, radioCHIM, radioCHIMFast);
			for (RadioButton btn : rbtns) {
				btn.setOnClickListener(listener);
			}
			
			checkOffPump.setOnClickListener(listener);
			// The switch has no case in the shared handler, so a click only refreshes; the
			// checked-change listener below refreshes too.
			switchUprNBK.setOnClickListener(listener);
		
			List<TextView> texts = Arrays.asList( 
					textMin, textDelta, textTime);
			for (TextView text : texts) {
				text.setOnClickListener(listener);
			}
			
			
			
			
			switchUprNBK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					ControlInterface();
					
				} 
			});    
			
			// Runs on the keyboard action of the speed field. Only a view with id editVal is
			// parsed; any other id just redraws.
			TextView.OnEditorActionListener listenerEdit = new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(v.getId()==R.id.editVal){
						
						// The typed percentage is turned back into speed steps: "50%" gives
						// 50*10/8 = 62.5, which ControlValue then clamps to 0..125.
						Speed = MainActivity.MyValue(EditSpeed.getText().toString().replace("%", "")) * 10 / 8.0;
									     
					}
					ControlValue();
					
					// Returning true consumes the editor action.
					return true;
				}
			};
			
			TextView.OnEditorActionListener listenerEditTemp = new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(v.getId()==R.id.editVal){
							
						// The typed temperature is taken as is, with one decimal; typing 0 ticks
						// the temperature-off box on the next redraw.
						tempNBK = MainActivity.MyValue(EditTempNBK.getText().toString());
									     
					}
					ControlValue();
					
					return true;
				}
			};
			
		
			  EditSpeed.setOnEditorActionListener(listenerEdit);
		       EditTempNBK.setOnEditorActionListener(listenerEditTemp);
		       
		       // Every slider move, from the user or from code, triggers a full refresh. This
		       // keeps the labels and the PID-off state in step with setProgress calls made by
		       // handlers and results.
		       seekBarPIDTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
						
					}
					
					@Override
					public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(android.widget.SeekBar seekBar,
							int progress, boolean fromUser) {
						
						ControlInterface();											     
					}
					
				});
		       
		       seekBarMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
						
					}
					
					@Override
					public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(android.widget.SeekBar seekBar,
							int progress, boolean fromUser) {
						
						ControlInterface();											     
					}
					
				});
		       
		       seekBarDelta.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
						
					}
					
					@Override
					public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(android.widget.SeekBar seekBar,
							int progress, boolean fromUser) {
						
						ControlInterface();											     
					}
					
				});
				
				seekBarPIDTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
						
					}
					
					@Override
					public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(android.widget.SeekBar seekBar,
							int progress, boolean fromUser) {
						
						ControlInterface();											     
					}
					
				});
				
		} catch (Exception e) {
		
			// A failure stops wiring at the failing step, but the dialog is still built and shown.
			e.printStackTrace();
		}   
		ControlInterface();
		  
		// OK routes to this fragment's onClick. Cancel has no listener and only dismisses.
		return builder.setView(form)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null).create();

	}    
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		try {
			int j = data.getIntExtra("ValueVal",0);
			String Val = data.getStringExtra("NameValue");
			if(Val.equals("seekBarDelta")) {
				seekBarDelta.setProgress(j);
			}
			
			if(Val.equals("seekBarMin")) {
				// Min and period were offered as progress*5, so the result is divided back with
				// integer division: 400 gives 80 and 402 also gives 80.
				seekBarMin.setProgress(j / 5);
			}
			
			if(Val.equals("seekBarPIDTime")) {
				seekBarPIDTime.setProgress(j / 5);
			}
			ControlValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// ControlValue runs first so Speed is clamped before it is sent. Speed is then truncated
		// to an int, so 62.5 is sent as 62, and the temperature is sent in tenths.
		ControlValue();
		if(switchUprNBK.isChecked()){
			// 0xf8 keeps bits 3..7 and clears the mode bits before one mode is ORed in. For
			// example, 41 with radioCHIM gives 40 | 5 = 45, and radioLow leaves the bits at 0.
			UprNasosNBK &= 0xf8;
			if(radioHi.isChecked()) UprNasosNBK |= 1;
			if(radioLow.isChecked()) UprNasosNBK &= 0xf8;
			if(radioCHIM.isChecked()) UprNasosNBK |= 5;
			if(radioCHIMFast.isChecked()) UprNasosNBK |= 3;
		}
		
		((NBKActivity) getActivity()).okClickedSpeed((int)Speed,
				seekBarMin.getProgress(), seekBarDelta.getProgress(), 
				seekBarPIDTime.getProgress(), UprNasosNBK, 
				(int) (tempNBK * 10), switchUprNBK.isChecked());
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
		// Drops this dialog from the shared MainActivity.mForms collection once its view is
		// destroyed.
		MainActivity.mForms.remove(this);
	}

	static int MAX_PWR = 100;
	public interface OnLinkItemSelectedListener {
		public void onItemSelected(String mURL);
	}

}
