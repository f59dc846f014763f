/*
 * Asks for one number, configured entirely by the fragment tag "name;value;step;divisor;min;max".
 * The raw value is divided by the divisor for display. The four buttons add or subtract one step
 * or ten steps from whatever the box holds, and ControlValue clamps the result and rewrites the
 * box. OK rereads the box, multiplies back by the divisor and rounds to an integer string. That
 * string goes to okClicked on the host activity, which is picked by matching its class name.
 */
package com.midalia.hellodistillerremotecontrol;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

@SuppressWarnings("deprecation")
@SuppressLint({"HandlerLeak", "InflateParams"})
public class CustomDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	// интерфейс для связи с Диалоговым окном
	public interface OnLinkItemSelectedListener {
		void onItemSelected(String eId);
	}

	// Taken from the first tag field and used as the dialog title.
	public String NameParam;
	double ValueMax = 0;
	double ValueMin = 0;
	private View form = null;
	EditText ValueBox;
	// Step in display units; it is not divided by ValueDivide.
	double ValueAdd;
	double ValueDivide;
	// Current value in display units, that is, the raw value divided by ValueDivide.
	double ValueVal;
	String Value;
	String myTag;
	Button btnValPlus;
	Button btnValMinus;
	Button btnValPlus10;
	Button btnValMinus10;

    // Min and max both zero mean no limits. Otherwise the limits are applied as parsed from the
    // tag to the display value: with min 0 and max 100, 120 becomes 100.
    public void ControlValue(){
		if (ValueMin==0 && ValueMax==0);
		else{
			if (ValueVal < ValueMin) ValueVal=ValueMin;
			if (ValueVal > ValueMax)  ValueVal = ValueMax;
		}
		ValueBox.setText(MainActivity.MyFormatA(ValueVal, ValueDivide));
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LinearLayout v = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.input_value, null, false);

        int procFont = getActivity().getIntent().getIntExtra("fontProc", 100);
        int wWidth = getActivity().getIntent().getIntExtra("wOriginal", 100);
        int wNewWidth = getActivity().getIntent().getIntExtra("wPixels", 100);
        // Integer scaling by the width ratio, as in CustomDialogFractionRect: 100 percent at 720
        // shown at 1080 gives 150.
        procFont = procFont * wNewWidth / wWidth;
        
        if (procFont!=100)
        	MainActivity.setFontProc(v, procFont);
    
        form=v;

        
        
              

        try {
        	// Padding with zero fields guarantees tokens[0..5] exist for a short tag; missing fields
        	// read as "0". A null tag becomes the name "null".
        	myTag = this.getTag()+";0;0;0;0;0;0;0";
        	String[] tokens = myTag.split(";");
        	NameParam = tokens[0];
        	Value = tokens[1];
        	ValueVal = MainActivity.MyValue(Value);
        	ValueAdd = MainActivity.MyValue(tokens[2]);
        	ValueDivide = MainActivity.MyValue(tokens[3]);
        	ValueMin = MainActivity.MyValue(tokens[4]);
        	ValueMax = MainActivity.MyValue(tokens[5]);
        	// A divisor within 0.0001 of zero becomes 1 so the division is defined. With value 785
        	// and divisor 10, the box starts at 78.5.
        	if (ValueDivide<=0.0001 &&  ValueDivide>=-0.0001) ValueDivide = 1;
        	ValueVal = ValueVal/ValueDivide;
        	ValueBox = form.findViewById(R.id.editVal);
        	btnValPlus = form.findViewById(R.id.btnPlus);
        	btnValMinus = form.findViewById(R.id.btnMinus);
        	btnValPlus10 = form.findViewById(R.id.btnPlus10);
        	btnValMinus10 = form.findViewById(R.id.btnMinus10);
			ValueBox.setText(MainActivity.MyFormatA(ValueVal, ValueDivide));
        	
		} catch (Exception e) {
			e.printStackTrace();
		}

	        // Each button reads the box anew, so typed but unconfirmed digits are used. With 78.5
	        // and step 0.5, plus gives 79.0 and plus-ten gives 83.5.
	        View.OnClickListener myOnClickListener1 = new View.OnClickListener() {

	              @Override
	              public void onClick(View v) {
	                    ValueVal = MainActivity.MyValue(ValueBox.getText().toString()) + ValueAdd;
                     ControlValue();
	              }
	        };

	        View.OnClickListener myOnClickListener2 = new View.OnClickListener() {	
	              @Override
	              public void onClick(View v) {
	                    ValueVal = MainActivity.MyValue(ValueBox.getText().toString()) - ValueAdd;
	                    ControlValue();
	              }
	        };
	        
	        View.OnClickListener myOnClickListener3 = new View.OnClickListener() {

		          @Override
		          public void onClick(View v) {
		                ValueVal = MainActivity.MyValue(ValueBox.getText().toString()) + ValueAdd * 10;
		                ControlValue();
		          }
		    };

		    View.OnClickListener myOnClickListener4 = new View.OnClickListener() {	
		          @Override
		          public void onClick(View v) {
		                ValueVal = MainActivity.MyValue(ValueBox.getText().toString()) - ValueAdd * 10;
		                ControlValue();
		          }
		    };
	        
	        btnValPlus.setOnClickListener(myOnClickListener1);
	        btnValMinus.setOnClickListener(myOnClickListener2);
	        btnValPlus10.setOnClickListener(myOnClickListener3);
	        btnValMinus10.setOnClickListener(myOnClickListener4);
	        
	        // Any editor action rereads and clamps the box; returning true consumes the action.
	        TextView.OnEditorActionListener myOnEditorListener = new TextView.OnEditorActionListener() { 
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					ValueVal = MainActivity.MyValue(ValueBox.getText().toString());
					ControlValue();					
					return true;
			    }
		    };

	        ValueBox.setOnEditorActionListener(myOnEditorListener);


        return builder
				.setTitle(NameParam)
				.setView(form)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
    }

		

      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
	// Rereads the box so a typed value counts even without an editor action, clamps it, then
	// converts back to raw units.
	ValueVal = MainActivity.MyValue(ValueBox.getText().toString());
	ControlValue();
	ValueVal = ValueVal * ValueDivide;
	// Rounds to the nearest raw unit: 78.56 * 10 gives "786".
	String rawValue = Integer.toString((int) Math.round(ValueVal));
	// The default toString begins with the class name, so the host is found by substring.
	// Locale.ROOT keeps upper-casing independent of the device language. A host matching no name
	// gets nothing, and only MainActivity also receives ValueMin.
	String tmpActivity = getActivity().toString().toUpperCase(Locale.ROOT);
	if (tmpActivity.contains("BEERACTIVITY")) {((BeerActivity) getActivity()).okClicked(rawValue);}	
	if (tmpActivity.contains("DISTILLATIONACTIVITY")) {((DistillationActivity) getActivity()).okClicked(rawValue);}
	if (tmpActivity.contains("DISTILLATIONACTIVFRAC")) {((DistillationActivFrac) getActivity()).okClicked(rawValue);}	
	if (tmpActivity.contains("HLDACTIVITY")) {((HLDActivity) getActivity()).okClicked(rawValue);}	
	if (tmpActivity.contains("NBKACTIVITY")) {((NBKActivity) getActivity()).okClicked(rawValue);}
	if (tmpActivity.contains("POWERTERMACTIVITY")) {((PowerTermActivity) getActivity()).okClicked(rawValue);}
	if (tmpActivity.contains("RECTIFICATIONACTIVITY")) {((RectificationActivity) getActivity()).okClicked(rawValue);}
	if (tmpActivity.contains("MAINACTIVITY")) {((MainActivity) getActivity()).okClicked(rawValue, ValueMin);}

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
        // Drops this fragment from MainActivity.mForms once its view is gone.
        super.onDestroyView();
        // Если используется диалоговый фрагмент
        MainActivity.mForms.remove(this);
    }
  
   
}
