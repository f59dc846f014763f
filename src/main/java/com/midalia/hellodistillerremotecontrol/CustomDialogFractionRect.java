/*
 * Edits the fraction table for rectification: a count from 1 to MAX_FRACTION and, for each
 * fraction, an angle and a temperature shown in five text rows. The minus and plus buttons and the
 * count field change CountFractionRect. Every change then goes through ContolInterface, which
 * clamps the count, redraws all rows and enables only the first CountFractionRect of them. Tapping
 * a row opens CustomDialogEditFractionDist with this fragment as its target, and its answer
 * returns through onActivityResult into the two arrays. OK packs the count and both arrays into an
 * Intent for RectificationActivity.okClickedFraction.
 */
package com.midalia.hellodistillerremotecontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

@SuppressWarnings("deprecation")
@SuppressLint({"HandlerLeak", "InflateParams"})
public class CustomDialogFractionRect extends DialogFragment implements DialogInterface.OnClickListener {
	// интерфейс для связи с Диалоговым окном
	public interface OnLinkItemSelectedListener {
		void onItemSelected(String eId);
	}

	public String NameParam;
	double ValueMax = 0;
	double ValueMin = 0;
	private View form = null;
	EditText editCount;
	TextView[] tempCHIM; 
	double ValueAdd;
	double ValueDivide;
	String Value;
	String myTag;
	Button btnCountFrac[] = new Button[2];
	CheckBox checkBoxKlp;
	boolean ValueEnd = false;
    // Held as a double and cast to int where it bounds a loop; ControlValue clamps it to
    // 1..MAX_FRACTION before ContolInterface's loops read it.
    double CountFractionRect;
    DialogFragment dlgeditFraction;
    public final int  MAX_FRACTION = 5;
    // Index i holds fraction i+1. Positive temperatures are kept in degrees here but travel as
    // tenths in Intents, while zero and negative values travel unscaled.
    public double[] TempFractionRect = new double[MAX_FRACTION];
    public double[] AngleFractionRect = new double[MAX_FRACTION];
    String tCHIM,pCHIM,aCHIM;

    public CustomDialogFractionRect() {
        // The row array must exist before onCreateDialog fills it, so it is sized here from
        // MAX_FRACTION.
        tempCHIM = new TextView[MAX_FRACTION];
    }


    public void ControlValue(){
    	// Does nothing until onCreateDialog has bound editCount.
    	if (editCount==null)return;
		try {
			// Clamping first keeps the later loops inside the five-row arrays: a count of 6 after
			// a plus tap becomes 5, and 0 becomes 1.
			if (CountFractionRect < 1) CountFractionRect=1;
			if (CountFractionRect > MAX_FRACTION)  CountFractionRect = MAX_FRACTION;
			editCount.setEnabled(false);
			editCount.setText(MainActivity.MyFormat(CountFractionRect, 0));
			for (int i=0;i<MAX_FRACTION;i++){
				double dbl =(double)(i+1);
                // With angle 30 and temperature 78.4, row 1 reads " 1  30°  78.4°C".
                String tmp = String.format("%2.0f %3.0f° %5.1f°C", dbl, AngleFractionRect[i], TempFractionRect[i]);
                // A negative temperature switches to textFractionRect1 and is passed as its
                // absolute value; exactly 125 switches to textFractionRect2, which gets no
                // temperature.
                if (TempFractionRect[i]<0) tmp = String.format(getString(R.string.textFractionRect1), dbl, AngleFractionRect[i], -TempFractionRect[i]);
                if (TempFractionRect[i]==125) tmp = String.format(getString(R.string.textFractionRect2), dbl, AngleFractionRect[i]);
				tempCHIM[i].setText(tmp);
			}
      	  } catch (Exception e) {
              e.printStackTrace();
          }
    }
  
    // index is one-based, so the arrays are read at index-1. The editor gets a tag such as
    // "2;45.0;-1.0;78.5", and request code 1 on the target routes its result to onActivityResult
    // here.
    public void openFractionDist(int index){
 	   dlgeditFraction.setTargetFragment(this, 1);
    	FragmentManager fm = getFragmentManager();
        MainActivity.ShowDialog(fm, dlgeditFraction, index + ";" + AngleFractionRect[index-1] + ";" + Double.toString(-1) + ";" + TempFractionRect[index-1]);
	}


    // With a count of 3, rows 1 to 3 are enabled and rows 4 and 5 are disabled, so disabled rows
    // take no taps and cannot be opened.
    public void ContolInterface(){
    	if (editCount==null) return;
		ControlValue();
		for (int i=0;i< CountFractionRect;i++){
			tempCHIM[i].setEnabled(true);
		}
		for (int i=(int) CountFractionRect;i<MAX_FRACTION;i++){
			tempCHIM[i].setEnabled(false);
		}
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The root is a ScrollView whose first child holds every control, so font scaling is
        // applied to that child.
        ScrollView view = (ScrollView) getActivity().getLayoutInflater().inflate(R.layout.input_fraction_rect, null, false);
        LinearLayout v = (LinearLayout) view.getChildAt(0); 

        int procFont = getActivity().getIntent().getIntExtra("fontProc", 100);
        int wWidth = getActivity().getIntent().getIntExtra("wOriginal", 100);
        int wNewWidth = getActivity().getIntent().getIntExtra("wPixels", 100);
        // Integer arithmetic, multiplying before dividing: 100 percent at width 720 shown at 1080
        // gives 150.
        procFont = procFont * wNewWidth / wWidth;
        
        if (procFont!=100)
        	MainActivity.setFontProc(v, procFont);
              
        form=view;
        // A new editor dialog is created with each build and reused for every row tap.
        dlgeditFraction = new CustomDialogEditFractionDist();

        // привязываем поле ввода
        try {
  		  // btnCountFrac is passed to getBtn1, and both of its entries get listeners below, so
  		  // this call must leave them set.
  		  editCount = MainActivity.getBtn1(v, R.id.editCountFrRect, R.string.textCountFraction, btnCountFrac); 
        	checkBoxKlp = form.findViewById(R.id.checkBoxKlp);
  			tempCHIM[0] = form.findViewById(R.id.textView01fr);
  			tempCHIM[1] = form.findViewById(R.id.textView02fr);
  			tempCHIM[2] = form.findViewById(R.id.textView03fr);
  			tempCHIM[3] = form.findViewById(R.id.textView04fr);
  			tempCHIM[4] = form.findViewById(R.id.textView05fr);
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
		
		 // Minus and plus step the count by one, and the checkbox changes nothing. Any other view
		 // is a fraction row whose tag gives its one-based index. ContolInterface then clamps the
		 // count and redraws.
		 View.OnClickListener myOnClickListener = new View.OnClickListener() {

	          @Override
	          public void onClick(View v) {
	                int id = v.getId();                
	                switch (id) {
	                    case R.id.buttonMinus1: CountFractionRect = CountFractionRect - 1; break;
	                    case R.id.buttonPlus1: CountFractionRect = CountFractionRect + 1; break;
	                    case R.id.checkBoxKlp: break;
	                    default: 
                    	   try {
                    		   openFractionDist(MainActivity.MyValueI(v.getTag().toString()+""));
                    	   } catch (Exception e) {
                    		   e.printStackTrace();
                    	   } 
                    	   			
                   }
	                ContolInterface();
	          }
	    };
	    
	    
	    for (int i=0;i<MAX_FRACTION;i++){
		    tempCHIM[i].setOnClickListener(myOnClickListener);
		}
    	
    	btnCountFrac[0].setOnClickListener(myOnClickListener);
    	btnCountFrac[1].setOnClickListener(myOnClickListener);
    	checkBoxKlp.setOnClickListener(myOnClickListener);
    	
    	// The count is reread only when the view's id is R.id.editVal1; otherwise the current
    	// count is just redisplayed. Returning true consumes the action.
    	TextView.OnEditorActionListener myOnEditorListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				int id = v.getId();                
                switch (id) {
                case R.id.editVal1: CountFractionRect = MainActivity.MyValue(editCount.getText().toString());
                } 
                ControlValue();							
				return true;
			}
	      };
	      
	      
	    editCount.setOnEditorActionListener(myOnEditorListener);        
		ContolInterface();

  
        // OK calls onClick below; Cancel has no listener and only closes the dialog.
        return builder
				.setTitle(NameParam)
				.setView(form)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
    }

    	@Override
    	public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_OK) {
                	// RESULT_OK updates one row, and NumStr is used directly as a zero-based
                	// index.
                	int NumStr = data.getIntExtra("NumStr",0);
                	TempFractionRect[NumStr] = data.getDoubleExtra("temp", 0);
                	AngleFractionRect[NumStr] = data.getDoubleExtra("Angle", 0);
                	ContolInterface();
                }
                // Code 102 replaces the whole table. Positive temperatures arrive in tenths, so
                // 785 becomes 78.5, while zero and negative values are kept as sent.
                if (resultCode == 102) {
                	CountFractionRect = data.getIntExtra("CountFractionRect", 0);
                    for (int i = 0; i < MAX_FRACTION; i++) {
                        TempFractionRect[i] = data.getIntExtra("TempFractionRect" + i, 0);
                        if (TempFractionRect[i]>0) TempFractionRect[i] = TempFractionRect[i]/10;
                        AngleFractionRect[i] = data.getIntExtra("AngleFractionRect" + i, 0);
                    }
                	ContolInterface();
                }
          }

  @Override
  public void onClick(DialogInterface dialog, int whichButton) {
	
    // This is the inverse of the 102 reply. Positive temperatures go out as tenths truncated by
    // the cast, so 78.56 becomes 785; -3.7 becomes -3. The host must be a RectificationActivity,
    // because it receives the Intent through a cast.
    Intent data = new Intent();
    data.putExtra("CountFractionRect", (int) CountFractionRect );
    for (int i = 0; i < MAX_FRACTION; i++) {
        if (TempFractionRect[i]>0) {
            data.putExtra("TempFractionRect" + i, (int) (10 * TempFractionRect[i]));
        }
        else {
            data.putExtra("TempFractionRect" + i, (int) TempFractionRect[i]);
        }
        data.putExtra("AngleFractionRect" + i, (int) AngleFractionRect[i]);
    }

    ((RectificationActivity) getActivity()).okClickedFraction(data);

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
