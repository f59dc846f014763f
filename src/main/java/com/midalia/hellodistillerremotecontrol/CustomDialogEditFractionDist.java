/*
 * Edits one table row of a distillation program in a dialog. The fragment tag
 * "row;angle;power;temp" is parsed into the Temp, Power, Angle and Time fields, and step-button
 * rows and three mode radio buttons are built and wired. Each click first pulls the typed text in
 * through ReadValues, then changes one value, then calls ContolInterface, which clamps the values,
 * rewrites the fields and enables only the controls of the checked mode. On OK the values go back
 * in an Intent to the target fragment's onActivityResult. The mode travels inside the temperature:
 * a negative value means time mode, and 125 means volume mode.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.Activity;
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
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

//Выбор парметров строчки отбора
public class CustomDialogEditFractionDist extends DialogFragment
		implements DialogInterface.OnClickListener
{
	public interface OnLinkItemSelectedListener
	{
		public void onItemSelected(String link);
	}
	// ---------------------------------

	private View form = null;

	/**
	 * Dialog title: the textStrTable string followed by the row number taken from the tag.
	 */
	public String NameParam;

	/**
	 * Row number parsed from the first tag field; OK sends it back reduced by one as "NumStr".
	 */
	int NumStr;

	/**
	 * Temperature, also carrying the mode: 125 in volume mode, 0 to 124.9 in temperature mode; in
	 * time mode it is replaced by -Time on OK.
	 */
	double Temp;
	/**
	 * Power taken from the tag; -1 there hides the power row.
	 */
	double Power;
	/**
	 * Only meaningful in time mode, where it is decoded from a negative tag temperature.
	 */
	double Time;
	double Angle;

	RadioButton radioButtonTemp;
	RadioButton radioButtonTime;
	RadioButton radioButtonVolume;

	Button btnTest;
	TextView textPower;

	EditText EditTemp;
	EditText EditPower;
	EditText EditTime;
	EditText EditAngle;

	/**
	 * Each array holds the four step buttons that getBtn10 fills for one row. All rows share the
	 * ids btnMinus, btnMinus10, btnPlus and btnPlus10, so each row needs its own listener to know
	 * which value to change.
	 */
	Button[] btnsTemp = new Button[4];
	Button[] btnsAngle = new Button[4];
	Button[] btnsTime = new	Button[4];
	Button[] btnsPower = new	Button[4];	

	/**
	 * Tag padded with ";0;0;0;0;0;0" so param[1..3] exist even if the tag holds only a row number;
	 * for example "3" gives angle 0, power 0, temp 0.
	 */
	String myTag;

	/** Reads every field into its value, so a step, a keyboard action or OK starts from what is typed. */
	public void ReadValues() {
		Temp=MainActivity.MyValue(EditTemp.getText().toString());
		Time=MainActivity.MyValue(EditTime.getText().toString());
		Power=MainActivity.MyValue(EditPower.getText().toString());
		Angle=MainActivity.MyValue(EditAngle.getText().toString());
	}

	/**
	 * Clamps Temp to 0..125, Power and Time to 0..32000 and Angle to 0..250, then writes them back
	 * with one decimal for Temp and none for the rest. For example, Temp 130 in temperature mode
	 * becomes 125 and then 124.9.
	 */
	public void ControlValue ()
	{
		if (Temp<0) 
			Temp=0;
		if (Temp>125) 
			Temp=125;
		if (Temp==125 && radioButtonTemp.isChecked()) Temp=124.9; // 125 marks volume mode
		if (Power<0) Power=0;
		if (Power>32000) Power=32000;
		if (Time<0)  Time=0;
		if (Time>32000) Time=32000;
		if (Angle<0) Angle=0;
		if (Angle>250) Angle=250;
		EditTemp.setText(MainActivity.MyFormat(Temp, 1));
		EditTime.setText(MainActivity.MyFormat(Time, 0));
		EditPower.setText(MainActivity.MyFormat(Power, 0));
		EditAngle.setText(MainActivity.MyFormat(Angle, 0));
	}// ControlValue()

	/**
	 * Run after every change so the fields show clamped values. Only the temperature and time rows
	 * depend on the mode; the power and angle rows are never disabled here.
	 */
	public void ContolInterface ()
	{
		ControlValue ();
		boolean isChecked = radioButtonTemp.isChecked();
		for (int i=0; i<4; i++)
			btnsTemp[i].setEnabled(isChecked);
		EditTemp.setEnabled(isChecked);

		isChecked = radioButtonTime.isChecked();
		for (int i=0; i<4; i++)
		{
			btnsTime[i].setEnabled(isChecked);
		}// for
		EditTime.setEnabled(isChecked);
	}// ContolInterface()

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder (getActivity ());
		LayoutInflater inflater = getActivity().getLayoutInflater ();
		// The layout root is a ScrollView; its first child is the LinearLayout used for font
		// scaling and for building the button rows.
		ScrollView scrView = (ScrollView)inflater.inflate (R.layout.input_edit_fraction_dist, null, false);
		LinearLayout lll = (LinearLayout)scrView.getChildAt(0);

		// масшктабирование шрифта 
		int fontProc = getActivity().getIntent().getIntExtra("fontProc", 100);
		int wOriginal= getActivity().getIntent().getIntExtra("wOriginal",100);
		int wPixels= getActivity().getIntent().getIntExtra("wPixels",100);  
		// Scale percent in integer math is fontProc*wPixels/wOriginal; for example 100*1080/720 =
		// 150. The defaults give 100, in which case nothing is rescaled.
		if (((fontProc * wPixels) / wOriginal)!=100) 
			MainActivity.setFontProc(lll, ((fontProc * wPixels) / wOriginal));
		form = scrView;

		try
		{
			myTag = getTag()+";0;0;0;0;0;0";
			String[] param = myTag.split(";");

			// parseInt throws on a non-numeric first field, and the catch below then skips the
			// rest of the setup.
			NumStr = Integer.parseInt(param[0]); 
			NameParam = param[0];
			NameParam = getString(R.string.textStrTable)+ NameParam;

			// The tag order is angle, power, temp; fields after the fourth are not read.
			Angle=MainActivity.MyValue(param[1]);
			Power=MainActivity.MyValue(param[2]);
			Temp=MainActivity.MyValue(param[3]);

			EditTemp=MainActivity.getBtn10(lll, R.id.editTempFrDist, R.string.textOtbFracTemp, btnsTemp);
			EditPower=MainActivity.getBtn10(lll, R.id.editPowerFrDist, R.string.textFracPower, btnsPower);
			EditAngle=MainActivity.getBtn10(lll, R.id.editAngle, R.string.textAngleFrac, btnsAngle);
			EditTime=MainActivity.getBtn10(lll, R.id.editTimeFrDist, R.string.textFracTime, btnsTime);

			btnTest = form.findViewById(R.id.buttonTestAngle);
			
			radioButtonTemp= form.findViewById(R.id.radioButtonTemp);
			radioButtonTime= form.findViewById(R.id.radioButtonTime);
			radioButtonVolume= form.findViewById(R.id.radioButtonVolumeFrDist);

			textPower = form.findViewById(R.id.textView25); 
			if (Power==-1) 
			{
				EditPower.setVisibility(View.INVISIBLE);
				for (int i=0;i<4; i++) btnsPower[i].setVisibility(View.INVISIBLE); 
				textPower.setVisibility(View.INVISIBLE);
			}// if (Power==-1) 

			radioButtonTime.setChecked(false); 
			radioButtonVolume.setChecked(false);
			radioButtonTemp.setChecked(false); 
			// Decodes the mode: a tag temp of -30 gives Time 30, Temp 0 and time mode; 125 gives
			// volume mode; any other value gives temperature mode.
			if (Temp<0) 
			{
				Time=-Temp;
				Temp=0;
				radioButtonTime.setChecked(true);
			}
			else
			{
				if (Temp==125) 
					radioButtonVolume.setChecked(true); 
				else radioButtonTemp.setChecked(true);
			}
			if (Temp==125)  radioButtonVolume.setChecked(true);

			// изменение количества
			// button onClick
			View.OnClickListener onClickTemp = new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					ReadValues();
					
					switch (v.getId())
					{
					case R.id.btnMinus:  
					{
						Temp-=0.1;
						break;
					}
					case R.id.btnMinus10:  
					{
						Temp-=1.0;
						break;
					}
					case R.id.btnPlus:  
					{
						Temp+=0.1;
						break;
					}
					case R.id.btnPlus10:  
					{
						Temp+=1;
						break;
					}
					}// switch (v.getId())
					ContolInterface();
				}// public void onClick(View v) 
			};// View.OnClickListener onClickTemp = new View.OnClickListener() 
			for (int i=0; i<4; i++)
			{
				btnsTemp[i].setOnClickListener(onClickTemp);
			}// for
			
			// Time steps are 1 and 10.
			View.OnClickListener onClickTime = new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					ReadValues();
					
					switch (v.getId())
					{
					case R.id.btnMinus:  
					{
						Time-=1;
						break;
					}
					case R.id.btnMinus10:  
					{
						Time-=10;
						break;
					}
					case R.id.btnPlus:  
					{
						Time+=1;
						break;
					}
					case R.id.btnPlus10:  
					{
						Time+=10;
						break;
					}
					}// switch (v.getId())
					ContolInterface();
				}// public void onClick(View v) 
			};// View.OnClickListener onClickTime = new View.OnClickListener() 
			for (int i=0; i<4; i++)
			{
				btnsTime[i].setOnClickListener(onClickTime);
			}// for

			// Power steps are 10 and 100.
			View.OnClickListener onClickPower = new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					ReadValues();
					
					switch (v.getId())
					{
					case R.id.btnMinus:  
					{
						Power-=10;
						break;
					}
					case R.id.btnMinus10:  
					{
						Power-=100;
						break;
					}
					case R.id.btnPlus:  
					{
						Power+=10;
						break;
					}
					case R.id.btnPlus10:  
					{
						Power+=100;
						break;
					}
					}// switch (v.getId())
					ContolInterface();
				}// public void onClick(View v) 
			};// View.OnClickListener onClickPower = new View.OnClickListener() 
			for (int i=0; i<4; i++) btnsPower[i].setOnClickListener(onClickPower);

			// One listener serves the angle steps, the test button and the three radio buttons.
			// The radios behave as a group only because each case unchecks the other two by hand.
			View.OnClickListener onClickAngle = new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					ReadValues();
					switch (v.getId())
					{
					case R.id.btnMinus:  
					{
						Angle-=1;
						break;
					}
					case R.id.btnMinus10:  
					{
						Angle-=10;
						break;
					}
					case R.id.btnPlus:  
					{
						Angle+=1;
						break;
					}
					case R.id.btnPlus10:  
					{
						Angle+=10;
						break;
					}
					case R.id.buttonTestAngle:  
					{
						// Picks the host activity by its upper-cased toString and sends the
						// current Angle, truncated to int, through toStackValue with fixed
						// arguments. If no name matches, nothing is sent.
						String smm=getActivity().toString().toUpperCase(Locale.ROOT); 
						if (smm.contains("DISTILLATIONACTIVITY"))
						{
							((DistillationActivity)getActivity()).toStackValue(1,0,3123,(int)Angle, 3);
						}// if (smm.contains("DISTILLATIONACTIVITY"))
						else if (smm.contains("DISTILLATIONACTIVFRAC"))
						{
							((DistillationActivFrac)getActivity()).toStackValue(1,0,3123,(int)Angle, 3);
						}// if (smm.contains("DISTILLATIONACTIVFRAC"))
						else if (smm.contains("RECTIFICATIONACTIVITY"))
						{
							((RectificationActivity)getActivity()).toStackValue(1,0,3123,(int)Angle, 3);
						}// if (smm.contains("RECTIFICATIONACTIVITY"))	


						break;
					}
					case R.id.radioButtonTemp:  
					{
						// Leaving volume mode lowers 125 to 124, so the value no longer reads as
						// volume mode.
						if (Temp==125.0) Temp=124;
						radioButtonTime.setChecked(false); 
						radioButtonVolume.setChecked(false);
						break;
					}
					case R.id.radioButtonTime:  
					{
						radioButtonTemp.setChecked(false); 
						radioButtonVolume.setChecked(false);
						break;
					}
					case R.id.radioButtonVolumeFrDist:  
					{
						// Sets the volume marker. ControlValue keeps 125 here because the
						// temperature radio is no longer checked.
						Temp=125.00;
						radioButtonTemp.setChecked(false); 
						radioButtonTime.setChecked(false);
						break;
					}



					}// switch (v.getId())
					ContolInterface();
				}// public void onClick(View v) 
			};// View.OnClickListener onClickAngle = new View.OnClickListener() 
			for (int i=0; i<4; i++)  btnsAngle[i].setOnClickListener(onClickAngle);
			btnTest.setOnClickListener(onClickAngle);
			radioButtonTime.setOnClickListener(onClickAngle);
			radioButtonTemp.setOnClickListener(onClickAngle);
			radioButtonVolume.setOnClickListener(onClickAngle);
			TextView.OnEditorActionListener onEditortemp = new TextView.OnEditorActionListener () 
			{
				public boolean onEditorAction (TextView view, int actionId, KeyEvent event)
				{
					// The values are taken from the fields only when the event comes from a view with
					// id editVal. Otherwise the fields are just clamped and reformatted.
					if (view.getId() ==R.id.editVal)
						ReadValues();
					ContolInterface();
					return true;
				}//onEditorAction (TextView view, int actionId, KeyEvent event)
			};//TextView.OnEditorActionListener onEditortemp = new TextView.OnEditorActionListener () 
			TextView.OnEditorActionListener onEditortime = new TextView.OnEditorActionListener () 
			{
				public boolean onEditorAction (TextView view, int actionId, KeyEvent event)
				{
					if (view.getId() ==R.id.editVal)
						ReadValues();
					ContolInterface();
					return true;
				}//onEditorAction (TextView view, int actionId, KeyEvent event)
			};//TextView.OnEditorActionListener onEditortime = new TextView.OnEditorActionListener () 
			TextView.OnEditorActionListener onEditorAngle = new TextView.OnEditorActionListener () 
			{
				public boolean onEditorAction (TextView view, int actionId, KeyEvent event)
				{
					if (view.getId() ==R.id.editVal)
						ReadValues();
					ContolInterface();
					return true;
				}//onEditorAction (TextView view, int actionId, KeyEvent event)
			};//TextView.OnEditorActionListener onEditorAngle = new TextView.OnEditorActionListener () 
			TextView.OnEditorActionListener onEditorpPower = new TextView.OnEditorActionListener () 
			{
				public boolean onEditorAction (TextView view, int actionId, KeyEvent event)
				{
					if (view.getId() ==R.id.editVal)
						ReadValues();
					ContolInterface();
					return true;
				}//onEditorAction (TextView view, int actionId, KeyEvent event)
			};//TextView.OnEditorActionListener onEditorpPower = new TextView.OnEditorActionListener () 
			EditTemp.setOnEditorActionListener(onEditortemp);
			EditTime.setOnEditorActionListener(onEditortime);
			EditAngle.setOnEditorActionListener(onEditorAngle);
			EditPower.setOnEditorActionListener(onEditorpPower);
			radioButtonTime.setOnEditorActionListener(onEditorAngle);
			radioButtonTemp.setOnEditorActionListener(onEditorAngle);
			radioButtonVolume.setOnEditorActionListener(onEditorAngle);
		}// try
		catch (Exception e)
		{ e.printStackTrace(); }
		// Runs outside the try, so the first display already shows clamped values and the
		// mode-dependent enabled state.
		ContolInterface ();

		return adb .setTitle(NameParam)
				.setView(form)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null).create();

	}// CustomDialogEditFractionDist onCreateDialog(Bundle savedInstanceState)

	@Override
	public void onClick (DialogInterface dialog, int which)
	{
		Intent i = new Intent ();
		// Reads and clamps the fields before packing, so text typed without pressing the keyboard
		// action still counts.
		ReadValues();
		
		ContolInterface ();
		i.putExtra("NumStr", NumStr-1);
		// The inverse of the decoding in onCreateDialog: Time 45 in time mode is sent as temp -45.
		if (radioButtonTime.isChecked()) Temp=-Time;
		i.putExtra("temp", Temp);
		i.putExtra("Power", Power);
		i.putExtra("Angle", Angle);
		try
		{
			// Any exception here, including a missing target fragment, is printed and the result
			// is dropped.
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,i);
		} catch (Exception e) { e.printStackTrace(); }
	}//void CustomDialogEditFractionDist onClick(DialogInterface dialog, int which)

	@Override
	public void onDismiss (DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}// public void onDismiss(DialogInterface dialog) 

	@Override
	public void onCancel (DialogInterface dialog)
	{
		super.onCancel(dialog);
	}// CustomDialogEditFractionDist onCancel(DialogInterface dialog)

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		// Takes this dialog out of MainActivity.mForms once its view is gone.
		MainActivity.mForms.remove(this);
	}
}// public class CustomDialogEditFractionDist extends DialogFragment
