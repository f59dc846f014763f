/*
 * Edits mixer settings in a dialog: a work time and a pause time (labelled textTimeMixWork and
 * textMixTimePause), bit 0x10 of BeepStateProcess, and "on"/"off" checkboxes. The tag
 * "stab;restab;state" is parsed in onCreateDialog. The plus and minus buttons read a field, step
 * it by one and call ControlValue, which clamps both values to 0..250 and rewrites the fields. On
 * OK the fields are read again, the checkbox is folded into bit 0x10, and okClickedMixer is called
 * on the host activity whose class name matches.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

//Выбор параметров мешалки
public class CustomDialogEditMixer extends DialogFragment
		implements DialogInterface.OnClickListener
{

	public interface OnLinkItemSelectedListener
	{
		public void onItemSelected(String link);
	}
	// ---------------------------------

	private View form = null;

	public String NameParam;

	int NumStr;

	/**
	 * Both times stay within 0..250 after ControlValue and are cast to int when sent.
	 */
	double tempStab;
	double tempReStab;

	/**
	 * Only bit 0x10 is edited here; the other bits pass through from the tag to okClickedMixer
	 * unchanged.
	 */
	public int BeepStateProcess;

	CheckBox checkBoxNoOff;
	CheckBox checkBoxMixerOn;
	CheckBox checkBoxMixerOff;


	EditText Stab;
	EditText ReStab;


	/**
	 * Each array holds the minus and plus buttons filled by getBtn1, with ids buttonMinus1 and
	 * buttonPlus1.
	 */
	Button[] btnsTimeStab = new Button[2];
	Button[] btnsTimeReStab = new Button[2];

	String myTag;

	public void ControlValue ()
	{
		if (tempStab<0) tempStab=0;
		if (tempStab>250) tempStab=250;
		if (tempReStab<0) tempReStab=0;
		if (tempReStab>250) tempReStab=250;
		Stab.setText(MainActivity.MyFormat(tempStab, 0));
		ReStab.setText(MainActivity.MyFormat(tempReStab, 0));
	}// ControlValue()

	public void ControlInterface ()
	{
		ControlValue ();
	}// ControlInterface()

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder (getActivity ());
		LayoutInflater inflater = getActivity().getLayoutInflater ();
		ScrollView scrView = (ScrollView)inflater.inflate (R.layout.input_edit_mixer, null, false);
		LinearLayout lll = (LinearLayout)scrView.getChildAt(0);

		// масшктабирование шрифта 
		int fontProc = getActivity().getIntent().getIntExtra("fontProc", 100);
		int wOriginal= getActivity().getIntent().getIntExtra("wOriginal",100);
		int wPixels= getActivity().getIntent().getIntExtra("wPixels",100);  
		if (((fontProc * wPixels) / wOriginal)!=100) 
			MainActivity.setFontProc(lll, ((fontProc * wPixels) / wOriginal));
		form = scrView;
		try
		{
			NameParam = getString(R.string.textNameMixer);
			// Padding so param[0..2] exist even when the tag is short.
			myTag = getTag()+";0;0;0;0;0;0";
			String[] param = myTag.split(";");

			tempStab = MainActivity.MyValue(param[0]);
			tempReStab = MainActivity.MyValue(param[1]);
			BeepStateProcess = MainActivity.MyValueI(param[2]);

			Stab=MainActivity.getBtn1(lll, R.id.editStab, R.string.textTimeMixWork, btnsTimeStab);
			ReStab=MainActivity.getBtn1(lll, R.id.editReStab, R.string.textMixTimePause, btnsTimeReStab);
			checkBoxNoOff=form.findViewById(R.id.checkBoxNoOff);
			checkBoxMixerOn=form.findViewById(R.id.checkBoxOn);
			checkBoxMixerOff=form.findViewById(R.id.checkBoxOff);

			//checkBoxNoOff
			checkBoxNoOff.setChecked(false);
			// The checkbox mirrors bit 0x10 of the incoming state; for example 0x13 starts
			// checked.
			if ((BeepStateProcess & 0x10)!=0) checkBoxNoOff.setChecked(true);
			// изменение параметра мешлаки
			// button onClick
			View.OnClickListener onClickTempMixer = new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Reads only its own field before stepping, so the other value keeps whatever
					// ControlValue last wrote.
					tempStab=MainActivity.MyValue(Stab.getText().toString());
					switch (v.getId())
					{
					case R.id.buttonMinus1:  
					{
						tempStab-=1;
						break;
					}// case R.id.buttonMinus1:  
					case R.id.buttonPlus1:  
					{
						tempStab+=1;
						break;
					}// case R.id.buttonPlus1:  

					}// switch (v.getId())
					ControlInterface();
				}// public void onClick(View v) 
			};// View.OnClickListener onClickTempMixer = new View.OnClickListener() 


			// Also handles the on/off checkboxes: checking one unchecks the other, and both may be
			// left unchecked.
			View.OnClickListener onClicReTempMixer = new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					tempReStab=MainActivity.MyValue(ReStab.getText().toString());
					switch (v.getId())
					{
					case R.id.buttonMinus1:  
					{
						tempReStab-=1;
						break;
					}// case R.id.buttonMinus1:  
					case R.id.buttonPlus1:  
					{
						tempReStab+=1;
						break;
					}// case R.id.buttonPlus1:  

					case R.id.checkBoxOff:  
					{
						if (checkBoxMixerOff.isChecked()) 
							checkBoxMixerOn.setChecked(false); 
						break;
					}
					case R.id.checkBoxOn:  
					{
						if (checkBoxMixerOn.isChecked()) 
							checkBoxMixerOff.setChecked(false); 
						break;
					}
					}// switch (v.getId())
					ControlInterface();
				}// public void onClick(View v) 
			};//View.OnClickListener onClicReTempMixer = new View.OnClickListener() 
			// Стабилазация
			btnsTimeStab[0].setOnClickListener(onClickTempMixer);
			btnsTimeStab[1].setOnClickListener(onClickTempMixer);
			// пауза стабилизации
			btnsTimeReStab[0].setOnClickListener(onClicReTempMixer);
			btnsTimeReStab[1].setOnClickListener(onClicReTempMixer);
			checkBoxMixerOff.setOnClickListener(onClicReTempMixer);
			checkBoxMixerOn.setOnClickListener(onClicReTempMixer);

			// ручной ввод - поле ввода
			TextView.OnEditorActionListener onEditortemp = new TextView.OnEditorActionListener () 
			{
				public boolean onEditorAction (TextView view, int actionId, KeyEvent event)
				{
					// The typed value is taken only when the event's view has id editVal1;
					// otherwise ControlValue just reformats the stored value.
					if (view.getId() ==R.id.editVal1) 
						tempStab=MainActivity.MyValue(Stab.getText().toString());
					ControlValue();
					return true;
				}//onEditorAction (TextView view, int actionId, KeyEvent event)
			};// TextView.OnEditorActionListener onEditortemp = new TextView.OnEditorActionListener () 
			// ручной ввод - поле ввода
			TextView.OnEditorActionListener onEditorReTemp = new TextView.OnEditorActionListener () 
			{
				public boolean onEditorAction (TextView view, int actionId, KeyEvent event)
				{
					if (view.getId() ==R.id.editVal1) 
						tempReStab=MainActivity.MyValue(ReStab.getText().toString());
					ControlValue();
					return true;
				}//onEditorAction (TextView view, int actionId, KeyEvent event)
			};// TextView.OnEditorActionListener onEditorReTemp = new TextView.OnEditorActionListener () 
			Stab.setOnEditorActionListener(onEditortemp);
			ReStab.setOnEditorActionListener(onEditorReTemp);

			// Shows clamped and formatted values when the dialog first opens.
			ControlInterface ();
		}// try
		catch (Exception e)
		{ e.printStackTrace(); }
		return adb .setTitle(NameParam)
				.setView(form)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null).create();
	}// CustomDialogEditMixer onCreateDialog(Bundle savedInstanceState)

	@Override
	public void onClick (DialogInterface dialog, int which)
	{

		// Re-reads both fields so typed text counts even if the keyboard action was never pressed.
		tempStab=MainActivity.MyValue(Stab.getText().toString());
		tempReStab=MainActivity.MyValue(ReStab.getText().toString());

		ControlValue();
		// Битовые переменные

		if (checkBoxNoOff.isChecked()) BeepStateProcess = (BeepStateProcess | 0x10);
		else if ((BeepStateProcess & 0x10)!= 0) BeepStateProcess = BeepStateProcess ^ 0x10; 

		// The result goes to the activity whose upper-cased toString contains one of these names;
		// the checks are separate ifs, and with no match nothing is sent.
		String smm=getActivity().toString().toUpperCase(Locale.ROOT); 
		if (smm.contains("DISTILLATIONACTIVITY"))
			((DistillationActivity)getActivity()).okClickedMixer
			((int)tempStab, (int)tempReStab, BeepStateProcess,  checkBoxMixerOn.isChecked(), checkBoxMixerOff.isChecked());

		if (smm.contains("DISTILLATIONACTIVFRAC"))
			((DistillationActivFrac)getActivity()).okClickedMixer
			((int)tempStab, (int)tempReStab, BeepStateProcess,  checkBoxMixerOn.isChecked(), checkBoxMixerOff.isChecked());

		if (smm.contains("BEERACTIVITY"))
			((BeerActivity)getActivity()).okClickedMixer
			((int)tempStab, (int)tempReStab, BeepStateProcess,  checkBoxMixerOn.isChecked(), checkBoxMixerOff.isChecked());

		if (smm.contains("NBKACTIVITY"))
			((NBKActivity)getActivity()).okClickedMixer
			((int)tempStab, (int)tempReStab, BeepStateProcess,  checkBoxMixerOn.isChecked(), checkBoxMixerOff.isChecked());

		if (smm.contains("HLDACTIVITY"))
			((HLDActivity)getActivity()).okClickedMixer
			((int)tempStab, (int)tempReStab, BeepStateProcess,  checkBoxMixerOn.isChecked(), checkBoxMixerOff.isChecked());


	}// void onClick(DialogInterface dialog, int which)



	@Override
	public void onDismiss (DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}// public void onDismiss(DialogInterface dialog) 

	@Override
	public void onCancel (DialogInterface dialog)
	{
		super.onCancel(dialog);
	}// void CustomDialogEditMixer onCancel(DialogInterface dialog)

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		// Takes this dialog out of MainActivity.mForms once its view is gone.
		MainActivity.mForms.remove(this);
	}
}// public class CustomDialogEditMixer extends DialogFragment
