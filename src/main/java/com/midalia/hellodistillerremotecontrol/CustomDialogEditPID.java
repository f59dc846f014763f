/*
 * Shows and edits the PID settings of a heating process: output power percent, the proportional,
 * integral and differential coefficients, the PID period, a power limit and one flag bit. The
 * starting values arrive as the fragment tag, a ';'-separated string; onCreateDialog parses them
 * into the seek bars and the edit field. ControlValue and ControlInterface redraw the labels from
 * the seek bars after every change. Single values are edited through a nested input dialog that
 * communicates over the host activity's Intent extras, and its result returns through
 * onActivityResult. OK hands the decoded values to okClickedPID on whichever known activity hosts
 * the dialog.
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

public class CustomDialogEditPID extends DialogFragment implements
		android.content.DialogInterface.OnClickListener {
	EditText EditPower;
	/**
	 * Holds four power-step buttons filled by MainActivity.getBtn10; the click handler matches
	 * them by the ids btnMinus, btnPlus, btnMinus10 and btnPlus10.
	 */
	Button[] btnsPower = new Button[4];

	CheckBox checkBoxRZG;

	SeekBar seekBarProcPower;
	SeekBar seekBarKP;
	SeekBar seekBarKI;
	SeekBar seekBarKD;
	SeekBar seekBarPIDTime;

	TextView textKP;
	TextView textKI;
	TextView textKD;
	TextView textTime;
	TextView textProcPower;
	
	CheckBox checkBoxPIDOff;

	String myTag;
	/**
	 * Power limit in whole units, kept between 0 and 32000 by ControlValue and passed to the host
	 * as an int.
	 */
	int FlAvtonom;

	double MaxPower;
	static int MAX_PWR=100;
	double TimeVoda;

	public String NameParam;

	public DialogFragment dlg1;

	private View form = null;

	/**
	 * Bit flags received as the seventh tag field and returned unchanged on OK, except bit 0x20,
	 * which follows checkBoxRZG.
	 */
	char BeepStateProcess;

	/**
	 * Clamps MaxPower, then rebuilds every label from the current seek bar positions. The
	 * coefficient bars store value+128, so progress 0..255 displays as -128..127; for example,
	 * progress 123 shows -5. It also rewrites the edit field, so a typed value is replaced by its
	 * clamped, formatted form.
	 */
	public void ControlValue() {
		if (MaxPower < 0) {
			MaxPower = 0;
		}
		if (MaxPower > 32000) {
			MaxPower = 32000;
		}
				
		textKP.setText(getString(R.string.textEMUPropPID)+ MainActivity.MyFormat(seekBarKP.getProgress()-128,0));
		textKI.setText(getString(R.string.textEMUIntPID) + MainActivity.MyFormat(seekBarKI.getProgress()-128,0));
		textKD.setText(getString(R.string.textEMUDiffKT) + 	MainActivity.MyFormat(seekBarKD.getProgress()-128,0));
		textTime.setText(getString(R.string.textPIDTime)+ MainActivity.MyFormat(seekBarPIDTime.getProgress(),0) + getString(R.string.textSec));
		textProcPower.setText(getString(R.string.textPowerPtt)+ MainActivity.MyFormat(seekBarProcPower.getProgress(),0) + " %");
		EditPower.setText(MainActivity.MyFormat(MaxPower,0));
	}

	/**
	 * A PID period of 0 means PID is off. The checkbox and the enabled state of the four PID bars
	 * are derived from the period bar, so any code that moves that bar only needs to call this
	 * method.
	 */
	public void ControlInterface() {
		ControlValue();
		
		boolean enabled;
		enabled=(seekBarPIDTime.getProgress()!=0);
		checkBoxPIDOff.setChecked(!enabled);
		
		seekBarPIDTime.setEnabled(enabled);	
		seekBarKP.setEnabled(enabled);
		seekBarKI.setEnabled(enabled);
		seekBarKD.setEnabled(enabled);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int ProcFont;
		int wPixels;
		int wOriginal;

		// Использование {@link Builder} для эффективного создания {@link
		// AlertDialog}.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.input_edit_pid, null, false);

		LinearLayout lm1 = (LinearLayout) scrollView.getChildAt(0);


		// масштабирование
		ProcFont = getActivity().getIntent().getIntExtra("fontProc", 100);
		wOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
		wPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
		// Scales the font percent by the ratio of current to original width with integer
		// arithmetic. For example, 100*1080/720 gives 150. With all three extras missing the
		// result is 100, and no rescaling is done.
		ProcFont = ProcFont * wPixels / wOriginal;
		if (ProcFont != 100) {
			MainActivity.setFontProc(lm1,ProcFont);
		}

		form = scrollView;
		
		// создаем свой диалог
		dlg1 = new CustomDialogInputValue();
				

		try{
			// расшифровали параметры
			myTag = getTag() + ";0;0;0;0;0;0;0";

			String[] ValueParam = myTag.split(";");
			
			EditPower=MainActivity.getBtn10(lm1,R.id.editPower2,R.string.textZernoOGR,btnsPower);

			// инициализировали поля
			checkBoxPIDOff=form.findViewById(R.id.checkBoxPIDOff);
			checkBoxRZG = form.findViewById(R.id.checkBoxRZG);

			seekBarProcPower = form.findViewById(R.id.seekBarProcPower);
			seekBarKP = form.findViewById(R.id.seekBarKP);
			seekBarKI = form.findViewById(R.id.seekBarKI);
			seekBarKD = form.findViewById(R.id.seekBarKD);
			seekBarPIDTime = form.findViewById(R.id.seekBarPIDTime);

			
			textKP = form.findViewById(R.id.textKP);
			textKI = form.findViewById(R.id.textKI);
			textKD = form.findViewById(R.id.textKD);
			textTime= form.findViewById(R.id.textViewPIDTime);
			textProcPower= form.findViewById(R.id.textProcPower);

			// установили нач.значение
			seekBarProcPower.setProgress(MainActivity.MyValueI(ValueParam[0]));
			seekBarKP.setProgress(MainActivity.MyValueI(ValueParam[1])+128);
			seekBarKI.setProgress(MainActivity.MyValueI(ValueParam[2])+128);
			seekBarKD.setProgress(MainActivity.MyValueI(ValueParam[3])+128);
			seekBarPIDTime.setProgress(MainActivity.MyValueI(ValueParam[4]));
			MaxPower= MainActivity.MyValue((ValueParam[5]));
			BeepStateProcess=(char)MainActivity.MyValue(ValueParam[6]);

			checkBoxRZG.setChecked(false);
			// Bit 0x20 of the process flags is shown as the RZG checkbox, which starts unchecked
			// unless that bit is set.
			if ((BeepStateProcess & 0x20)!=0){checkBoxRZG.setChecked(true);}
					
			View.OnClickListener MyOnClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					 // Re-reads the typed limit before any action, so a value typed without
					 // pressing the editor action key still counts before a step button adds to
					 // it.
					 MaxPower = MainActivity.MyValue(EditPower.getText()
							  									.toString());
					switch (v.getId()) {
					case R.id.textKP:
						// Показать диалог ввода коэфициента
						if(checkBoxPIDOff.isChecked()){break;}
						// для вывода
						getActivity().getIntent().putExtra("Value",Integer.toString(seekBarKP.getProgress()-128));
						getActivity().getIntent().putExtra("NameValue","seekBarKP");
						getActivity().getIntent().putExtra("ValueVal", (seekBarKP.getProgress()-128)*1d);
						// диапазон значений
						getActivity().getIntent().putExtra("ValueAdd", 1d);
						getActivity().getIntent().putExtra("ValueDivide", 1d);
						getActivity().getIntent().putExtra("ValueMin", -128d);
						getActivity().getIntent().putExtra("ValueMax", 127d);

						
						MainActivity.ShowDialog(getFragmentManager(),
								dlg1,getString(R.string.textEMUPropPID));
						break;
						
					case R.id.textKI:
						// Показать диалог ввода коэфициента
						if(checkBoxPIDOff.isChecked()){break;}
						// для вывода
						getActivity().getIntent().putExtra("Value",Integer.toString(seekBarKI.getProgress()-128));
						getActivity().getIntent().putExtra("NameValue","seekBarKI");
						getActivity().getIntent().putExtra("ValueVal", (seekBarKI.getProgress()-128)*1d);
						// диапазон значений
						getActivity().getIntent().putExtra("ValueAdd", 1d);
						getActivity().getIntent().putExtra("ValueDivide", 1d);
						getActivity().getIntent().putExtra("ValueMin", -128d);
						getActivity().getIntent().putExtra("ValueMax", 127d);

						
						MainActivity.ShowDialog(getFragmentManager(),dlg1,getString(R.string.textEMUIntPID));
						break;
					case R.id.textKD:
						// Показать диалог ввода коэфициента
						if(checkBoxPIDOff.isChecked()){break;}
						// для вывода
						getActivity().getIntent().putExtra("Value",Integer.toString(seekBarKD.getProgress()-128));
						getActivity().getIntent().putExtra("NameValue","seekBarKD");
						getActivity().getIntent().putExtra("ValueVal", (seekBarKD.getProgress()-128)*1d);
						// диапазон значений
						getActivity().getIntent().putExtra("ValueAdd", 1d);
						getActivity().getIntent().putExtra("ValueDivide", 1d);
						getActivity().getIntent().putExtra("ValueMin", -128d);
						getActivity().getIntent().putExtra("ValueMax", 127d);

						
						MainActivity.ShowDialog(getFragmentManager(),dlg1,getString(R.string.textEMUDiffKT));
						break;
					case R.id.textViewPIDTime:
						// Показать диалог ввода таймера ПИД
						if(checkBoxPIDOff.isChecked()){break;}
						// для вывода
						getActivity().getIntent().putExtra("Value",Integer.toString(seekBarPIDTime.getProgress()));
						getActivity().getIntent().putExtra("NameValue","seekBarPIDTime");
						getActivity().getIntent().putExtra("ValueVal",seekBarPIDTime.getProgress()*1d);
						// диапазон значений
						getActivity().getIntent().putExtra("ValueAdd", 1d);
						getActivity().getIntent().putExtra("ValueDivide", 1d);
						getActivity().getIntent().putExtra("ValueMin", 0d);
						getActivity().getIntent().putExtra("ValueMax", 100d);						
						
						MainActivity.ShowDialog(getFragmentManager(),dlg1,getString(R.string.textPIDTime));
						break;
					case R.id.textProcPower:
						// Показать диалог редактирования процента мощности
						// для вывода
						getActivity().getIntent().putExtra("Value",Integer.toString(seekBarProcPower.getProgress()));
						getActivity().getIntent().putExtra("NameValue","seekBarProcPower");
						getActivity().getIntent().putExtra("ValueVal",seekBarProcPower.getProgress()*1d);
						// диапазон значений
						getActivity().getIntent().putExtra("ValueAdd", 1d);
						getActivity().getIntent().putExtra("ValueDivide", 1d);
						getActivity().getIntent().putExtra("ValueMin", 0d);
						getActivity().getIntent().putExtra("ValueMax", 100d);
						MainActivity.ShowDialog(getFragmentManager(),dlg1,getString(R.string.textPowerPtt));
						break;
					case R.id.checkBoxPIDOff:
						// Turning PID off zeroes KI and KD (progress 128) and the period, but
						// leaves KP where it is. Turning it back on with a zero period restores a
						// 15 second period so that ControlInterface does not immediately mark PID
						// off again.
						if(checkBoxPIDOff.isChecked()){
							//отключили
							
							if(seekBarPIDTime.getProgress()!=0){

								seekBarKD.setProgress(128);
								seekBarKI.setProgress(128);
								seekBarPIDTime.setProgress(0);	
								textKP.setEnabled(false);
								textKI.setEnabled(false);
								textKD.setEnabled(false);	
								textTime.setEnabled(false);	
							}
						}else{	
							if(seekBarPIDTime.getProgress()==0){
								seekBarPIDTime.setProgress(15);
								}
							textKP.setEnabled(true);
							textKI.setEnabled(true);
							textKD.setEnabled(true);
							textTime.setEnabled(true);	}
																															break;
					// The step buttons change the limit by 10 or 100. Going below 0 or above 32000
					// is corrected by the ControlInterface call after the switch.
					case R.id.btnMinus:
						MaxPower = MaxPower - 10;
						break;
					case R.id.btnPlus:
						MaxPower = MaxPower + 10;
						break;
					case R.id.btnMinus10:
						MaxPower = MaxPower - 100;
						break;
					case R.id.btnPlus10:
						MaxPower = MaxPower + 100;
						break;						
					}
					// Runs after every branch, including the early breaks, so labels, the edit
					// field and the PID enabled state always match the bars.
					ControlInterface();
				}
			};
			for (int ii = 0; ii < 4; ii++) {
				btnsPower[ii].setOnClickListener(MyOnClick);
			}
			
			checkBoxPIDOff.setOnClickListener(MyOnClick);
			textProcPower.setOnClickListener(MyOnClick);
			textKP.setOnClickListener(MyOnClick);
			textKI.setOnClickListener(MyOnClick);
			textKD.setOnClickListener(MyOnClick);	
			textTime.setOnClickListener(MyOnClick);	
			
			
			TextView.OnEditorActionListener MyonEditTemp = new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					switch (v.getId()) {				
					case R.id.editVal:{
						// Only an editor with id editVal updates the limit. ControlValue then runs
						// in every case, and returning true consumes the editor action.
						MaxPower = MainActivity.MyValue(EditPower.getText().toString());
					}
					}
					ControlValue();

					return true;
				}
			};
			EditPower.setOnEditorActionListener(MyonEditTemp);

					
			
			SeekBar.OnSeekBarChangeListener MySeekBar = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Fires for programmatic setProgress calls as well as user drags. As a result,
					// onActivityResult and the PID-off toggle refresh the interface through this
					// listener.
					ControlInterface();
				}
			};

			seekBarPIDTime.setOnSeekBarChangeListener(MySeekBar);	
			seekBarKP.setOnSeekBarChangeListener(MySeekBar);	
			seekBarKI.setOnSeekBarChangeListener(MySeekBar);	
			seekBarKD.setOnSeekBarChangeListener(MySeekBar);	
			seekBarPIDTime.setOnSeekBarChangeListener(MySeekBar);	
			seekBarProcPower.setOnSeekBarChangeListener(MySeekBar);	
			
			}catch(Exception e){e.printStackTrace();}
			
		// Runs outside the try block so the initial labels and PID state reflect the parsed tag
		// before the dialog is shown.
		ControlInterface();
		
		return builder.setView(form)
		// устанавливаем кнопку OK
				.setPositiveButton(android.R.string.ok, this)
				// устанавливаем кнопку отмены
				.setNegativeButton(android.R.string.cancel, null)
				// создаем диалог
				.create();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		try{
			// Routes the result by the bar name the click handler stored in NameValue. Coefficient
			// bars get the 128 offset back; for example, a value of -5 sets progress 123. A null
			// name throws inside the try block, and the error is only printed.
			int value = intent.getIntExtra("ValueVal", 0);
			String nameSeekBar;	
			nameSeekBar=intent.getStringExtra("NameValue");
		
			if (nameSeekBar.equals("seekBarKP")) {	
				seekBarKP.setProgress(value+128);
			}			
			if (nameSeekBar.equals("seekBarKI")) {
				seekBarKI.setProgress(value+128);
			}	
			if (nameSeekBar.equals("seekBarKD")) {
				seekBarKD.setProgress(value+128);
			}			
			if (nameSeekBar.equals("seekBarPIDTime")) {
				seekBarPIDTime.setProgress(value);
			}
			if (nameSeekBar.equals("seekBarProcPower")) {
				seekBarProcPower.setProgress(value);
			}				


			
			ControlValue();} catch (Exception E) {
			E.printStackTrace();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Reads and clamps the typed limit again so the host gets the value currently in the
		// field, not the last value applied by a button.
		MaxPower = MainActivity.MyValue(EditPower.getText().toString());
		ControlValue();

		if (checkBoxRZG.isChecked()){BeepStateProcess|=0x20;}
		else{
			// XOR is applied only when the bit is set, so this clears bit 0x20 without touching
			// the other flags.
			if ((BeepStateProcess&0x20)!=0){BeepStateProcess^=0x20;}
		}
		
		// определяем какая активность вызвала
		String activityName;
		// The host is identified by searching its upper-cased toString text for a class name. Each
		// match casts to that activity and calls its okClickedPID with the coefficients converted
		// back to -128..127. If no name matches, OK does nothing further.
		activityName = getActivity().toString().toUpperCase(Locale.ROOT);
		if (activityName.contains("BEERACTIVITY")) {
			((BeerActivity) getActivity()).okClickedPID(
					seekBarProcPower.getProgress(), seekBarKP.getProgress()-128,
					seekBarKI.getProgress()-128,seekBarKD.getProgress()-128,
					seekBarPIDTime.getProgress(),(int) MaxPower,BeepStateProcess);
		}
		if (activityName.contains("HLDACTIVITY")) {
			((HLDActivity) getActivity()).okClickedPID(
					seekBarProcPower.getProgress(), seekBarKP.getProgress()-128,
					seekBarKI.getProgress()-128,seekBarKD.getProgress()-128,
					seekBarPIDTime.getProgress(),(int) MaxPower,BeepStateProcess);
		}			
		if (activityName.contains("DISTILLATIONACTIVITY")) {
			((DistillationActivity) getActivity()).okClickedPID(
					seekBarProcPower.getProgress(), seekBarKP.getProgress()-128,
					seekBarKI.getProgress()-128,seekBarKD.getProgress()-128,
					seekBarPIDTime.getProgress(),(int) MaxPower,BeepStateProcess);
		}
		if (activityName.contains("POWERTERMACTIVITY")) {
			((PowerTermActivity) getActivity()).okClickedPID(
					seekBarProcPower.getProgress(), seekBarKP.getProgress()-128,
					seekBarKI.getProgress()-128,seekBarKD.getProgress()-128,
					seekBarPIDTime.getProgress(),(int) MaxPower,BeepStateProcess);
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
		// Removes this dialog from MainActivity's shared mForms collection when its view is torn
		// down.
		MainActivity.mForms.remove(this);
	}

	/**
	 * Callback contract that receives a link string when an item is selected.
	 */
	public interface OnLinkItemSelectedListener {
		public void onItemSelected(String link);
	}
}
