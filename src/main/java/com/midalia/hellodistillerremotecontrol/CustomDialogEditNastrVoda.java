/*
 * Edits a voltage setting and a minutes setting with an on/off flag in a dialog, then hands the
 * packed result to whichever host activity opened it. onCreateDialog parses the fragment tag into
 * Volts and a flags integer, fills the views and wires the listeners. Each listener changes the
 * shared fields Volts and TimeVoda and then calls ControlValue or ControlInterface to clamp and
 * redraw. Minutes can also be typed in a second input dialog, whose answer comes back through
 * onActivityResult. The OK button packs the flags and calls the host's okClickedVoda.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class CustomDialogEditNastrVoda extends DialogFragment implements
		DialogInterface.OnClickListener {

	String myTag;
	
	CheckBox checkBoxPeregrevOff, checkBoxUseAvtonom;

	SeekBar seekBarTimeVoda;

	TextView textTimeVoda;
	
	double Volts, TimeVoda;

	int FlAvtonom;
	
	EditText EditVolts;
	
	public String NameParam;
	
	public static interface OnLinkItemSelectedListener
	{
		public void onItemSelected(String strName);
	}
	
	public DialogFragment dlg1;

	/**
	 * Clamps Volts to 10..300 and writes it back to the edit field. The overheat-off box is
	 * checked exactly when Volts equals 300, so 300 acts as the off marker. Minutes are the seek
	 * bar progress plus 2, so progress 0 shows 2 minutes. The views must already be found in
	 * onCreateDialog.
	 */
	public void ControlValue()
	{
		if(Volts < 10)
		{
			Volts = 10.0;
		} 
		if(Volts > 300.0) 
		{
			Volts = 300.0;
		} 
		EditVolts.setText(MainActivity.MyFormat(Volts, 0));
		checkBoxPeregrevOff.setChecked(Volts == 300.0);
		
		TimeVoda = seekBarTimeVoda.getProgress() + 2;
		textTimeVoda.setText(String.format(getString(R.string.textNMin), (int)TimeVoda));
	}

	/**
	 * Redraws first, then disables both step buttons and the voltage field while the off box is
	 * checked, so the pinned 300 cannot be edited. btnsNapr must have been filled by getBtn1.
	 */
	public void ControlInterface() {
		ControlValue();
		boolean b = !checkBoxPeregrevOff.isChecked();
		btnsNapr[0].setEnabled(b);
		btnsNapr[1].setEnabled(b);
		EditVolts.setEnabled(b);
	}

	private View form = null;

	static int MAX_PWR = 100;
	
	Button[] btnsNapr = new Button[2];

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		ScrollView dialogView  =  (ScrollView) inflater
				.inflate(R.layout.input_edit_nastr_voda, null, false);
		LinearLayout linearLayout0 = (LinearLayout) dialogView.getChildAt(0);		
		form = dialogView;
		int fontProc = getActivity().getIntent().getIntExtra("fontProc", 100);
		int wOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
		int wPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
		// Scales the font percentage by screen width, with integer division: 100 * 720 / 480 gives
		// 150. The default extras of 100 give 100, which skips the rescale.
		int fontPix = fontProc * wPixels / wOriginal;
		
		if(fontPix != 100)
		{
			MainActivity.setFontProc(linearLayout0, fontPix);
		} 
		
		dlg1 = new CustomDialogInputValue();

		
		try {
			// Tag format: name;volts;flags (bit 0 - autonomous, rest - time index)
			myTag = getTag() + ";0;0;0;0;0;0";
			
			String[] arr = myTag.split(";");
			NameParam = arr[0];

			Volts = MainActivity.MyValue(arr[1]);
			EditVolts = MainActivity.getBtn1(linearLayout0, R.id.editVolts, R.string.textNaprPeregrev, btnsNapr); 
			
			checkBoxPeregrevOff = form.findViewById(R.id.checkBoxPeregrevOff);
			checkBoxUseAvtonom  = form.findViewById(R.id.checkBoxUseAvtonom );
			
			seekBarTimeVoda  = form.findViewById(R.id.seekBarTimeVoda );

			textTimeVoda  = form.findViewById(R.id.textTimeVoda );
			
			FlAvtonom = MainActivity.MyValueI(arr[2]);
			// Flags 7 give a checked box (bit 0) and progress 3 (7 >> 1), shown as 5 minutes.
			checkBoxUseAvtonom.setChecked((FlAvtonom & 0x01) == 1);
			seekBarTimeVoda.setProgress(FlAvtonom >> 1);

			
			View.OnClickListener onClickEditWaterPump =  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click first re-reads the typed voltage, so an edit not yet confirmed
					// with the keyboard is not lost.
					Volts = MainActivity.MyValue(EditVolts
							.getText().toString());

					switch (v.getId()) {
					
					case R.id.checkBoxPeregrevOff:
						if(checkBoxPeregrevOff.isChecked())
						{
							Volts = 300.0;	
						} else
						{
							// Unchecking while the value is at 300 drops it to 295. Otherwise
							// ControlValue would see 300 and check the box again at once.
							if(Volts == 300.0)
							{
								Volts = 295.0;	
							}
						}
					
						break;
					
		            case R.id.buttonMinus1:
		                // A step of 5 may leave 10..300 for a moment; ControlInterface below
		                // clamps it back.
		                Volts = Volts - 5; break;
		          
		            case R.id.buttonPlus1:
		            	Volts = Volts + 5; break;			
		                      
					case R.id.textTimeVoda:
				      	
						// Sends the current minutes and the range 2..max+2 to the input dialog
						// through the activity's intent extras. The chosen value returns through
						// onActivityResult.
						TimeVoda = seekBarTimeVoda
						.getProgress() + 2;  
						
						{ 
							Intent ListViewIntent;
							ListViewIntent = getActivity().getIntent();
		
							ListViewIntent.putExtra("Value",
									Double.toString(TimeVoda));

							ListViewIntent.putExtra("NameValue", "seekBarTimeVoda");
							ListViewIntent.putExtra(
									"ValueVal", TimeVoda); 
							ListViewIntent.putExtra(
									"ValueAdd", 1.0);
							ListViewIntent.putExtra(
									"ValueDivide", 1.0);
							ListViewIntent.putExtra(
									"ValueMin", 2.0);
							ListViewIntent.putExtra(
									"ValueMax", 2.0 + seekBarTimeVoda
									.getMax());
							
							MainActivity.ShowDialog(
									getFragmentManager(),
									dlg1,
									getString(R.string.textTimeVoda));
		
						}
		
						break;			    
				
					}

					ControlInterface();
					
				} 
			};	
	
			textTimeVoda.setOnClickListener(onClickEditWaterPump);
			
			btnsNapr[0].setOnClickListener(onClickEditWaterPump);
			btnsNapr[1].setOnClickListener(onClickEditWaterPump);
			
			// The autonomous box has no case of its own, so a click only re-reads the voltage and
			// redraws. Its checked state is read when OK is pressed.
			checkBoxUseAvtonom.setOnClickListener(onClickEditWaterPump);		
			checkBoxPeregrevOff.setOnClickListener(onClickEditWaterPump);		
			
			TextView.OnEditorActionListener onEditor = new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					
					int id = v.getId();

					switch (id) {
					
					case R.id.editVal1:
							Volts = MainActivity.MyValue(EditVolts.getText().toString()); break;								
					}

					ControlValue();
					
					// Returning true consumes the editor action after the field has been clamped
					// and redrawn.
					return true;
				}
			};	
			
			EditVolts.setOnEditorActionListener(onEditor);

			seekBarTimeVoda.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
							// Any progress change, by the user or by code, refreshes the minutes
							// label and the control states.
							ControlInterface();	
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ControlInterface();
		return adb
				.setTitle(NameParam)
				.setView(form)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null).create();

		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try 
		{
			double value1 = 0;
	
			int iValue = data.getIntExtra("ValueVal", 0);

			String strNameValue = data.getStringExtra("NameValue");

			if(strNameValue.equals("seekBarTimeVoda"))
			{
				value1 = iValue ;
				// The dialog returns minutes, so 2 is subtracted to get progress back: 5 minutes
				// gives progress 3.
				seekBarTimeVoda.setProgress((int) value1 - 2);
			}
			
			ControlValue();
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		Volts = MainActivity.MyValue(EditVolts
				.getText().toString());

		ControlValue();
		
		
		int iReturn=0;
		
		
		// Packs the flags as the reverse of the parse: a checked box with progress 3 gives 1 + 3 *
		// 2 = 7.
		iReturn += (checkBoxUseAvtonom.isChecked() ? 1:0);
		iReturn += (seekBarTimeVoda.getProgress() * 2);
		
		
		// The host is chosen by testing whether the upper-cased activity string contains each
		// class name.
		String TAGAct = getActivity().toString().toUpperCase(Locale.ROOT);
		
		// If Volts is 50 or less after clamping, OK closes the dialog without calling the host.
		if(Volts > 50)
		{		
			if(TAGAct.contains("DISTILLATIONACTIVITY"))
			{						
				((DistillationActivity) getActivity()).okClickedVoda((int) Volts, iReturn);
			}
			if(TAGAct.contains("DISTILLATIONACTIVFRAC"))
			{						
				((DistillationActivFrac) getActivity()).okClickedVoda((int) Volts, iReturn);
			}
			if(TAGAct.contains("RECTIFICATIONACTIVITY"))
			{						
				((RectificationActivity) getActivity()).okClickedVoda((int) Volts, iReturn);
			}
			if(TAGAct.contains("NBKACTIVITY"))
			{						
				((NBKActivity) getActivity()).okClickedVoda((int) Volts, iReturn);
			}
			if(TAGAct.contains("HLDACTIVITY"))
			{								
				((HLDActivity) getActivity()).okClickedVoda((int) Volts, iReturn);
			}		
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
		super.onDestroyView();

		// Takes this fragment out of the shared MainActivity.mForms collection when its view is
		// destroyed.
		MainActivity.mForms.remove(this);
	}

}
