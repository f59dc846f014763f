/*
 * Edits three settings, each in an EditText with two buttons that step it by 0.1, and shows two
 * derived sums in TextViews. The tag gives all three in tenths, which are divided by 10 on load.
 * The first setting is clamped to 0..125 and the other two to 0..12.5. ControlValue rewrites all
 * fields and both sums after every change. OK rereads the fields, clamps them, and passes the
 * three values without rescaling to the hosting RectificationActivity's okClickedTempStab; Cancel
 * only closes.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

public class CustomDialogEditTempStabRect extends DialogFragment implements DialogInterface.OnClickListener {

	private View form = null;
	public String NameParam;
	String myTag;
	/**
	 * Two-slot arrays filled by MainActivity.getBtn1. Every row uses the ids buttonMinus1 and
	 * buttonPlus1, so the array a button sits in decides which value changes.
	 */
	Button[] btnsTimeStab = new Button[2];
	Button[] btnsTimeReStab = new Button[2];
	Button[] btnsVZ = new Button[2];
	EditText Stab, ReStab, VZ;
	TextView textStop, textVZ;
	double tempStab, tempReStab,tempDeltaVZ;
	int NumStr;
	public void ControlValue() {
		
		if (tempStab<0) tempStab=0;
		if (tempStab>125) tempStab=125;
		
		if (tempReStab<0) tempReStab=0;
		// The two offsets share the narrower 0..12.5 range, so 13.0 typed into either is stored
		// and shown as 12.5.
		if (tempReStab>12.5) tempReStab=12.5;  
		
		if (tempDeltaVZ<0) tempDeltaVZ=0;
		if (tempDeltaVZ>12.5) tempDeltaVZ=12.5;

		Stab.setText(MainActivity.MyFormat(tempStab,1));
		ReStab.setText(MainActivity.MyFormat(tempReStab,1));
		VZ.setText(MainActivity.MyFormat(tempDeltaVZ,1));
		
		// The labels show sums, not offsets, computed from the clamped values. With 78.5, 0.3 and
		// 1.0, the stop label reads 78.8 and the VZ label 79.5.
		textStop.setText(MainActivity.MyFormat(tempReStab+tempStab,1));
		textVZ.setText(MainActivity.MyFormat(tempStab+tempDeltaVZ,1));
	}
	
	public void ControlInterface() {
		ControlValue();
		
	}
	
	@Override
    public Dialog onCreateDialog(Bundle icicle) {		
		Builder builder = new Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout layoutV = (LinearLayout) inflater.inflate(R.layout.input_edit_tempstab_rect, null,false);
		int fontProc = getActivity().getIntent().getIntExtra("fontProc", 100);
		int wWidthOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
		int wWidthPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
		// Integer scaling: 100 * 700 / 480 gives 145. wOriginal must not be 0, since this line is
		// outside the try.
		fontProc = fontProc*wWidthPixels/wWidthOriginal; 		
		if (fontProc!=100) {MainActivity.setFontProc(layoutV, fontProc);}
		form = layoutV;
		try {
			NameParam = getString(R.string.textTempStabKolonna);
			
			// The tag carries ';'-separated values in tenths of a degree; padding makes missing ones read as 0
			myTag = getTag()+";0;0;0;0;0;0";
			String[] tokens =  myTag.split(";");

			// A token that MyValue reads as 785 yields 78.5, and a stored offset of 3 tenths
			// yields 0.3.
			tempStab = MainActivity.MyValue(tokens[0])/10.0; 
			tempReStab = MainActivity.MyValue(tokens[1])/10.0; 
			tempDeltaVZ = MainActivity.MyValue(tokens[2])/10.0; 
			
		    // getBtn1 returns the row's EditText and fills the array with its two buttons, which
		    // the loops below expect to be set.
		    Stab = MainActivity.getBtn1(layoutV, R.id.editStabTR, 0, btnsTimeStab);
		    ReStab = MainActivity.getBtn1(layoutV, R.id.editReStabTR, 0, btnsTimeReStab);
		    // form must already hold layoutV here, because the sum labels are looked up through
		    // it.
		    textStop = form.findViewById(R.id.textStopTR);
		    VZ = MainActivity.getBtn1(layoutV, R.id.editVZ, 0, btnsVZ);
		    textVZ = form.findViewById(R.id.textVZ); 
		    
		    OnClickListener myBtnsStabClickListener = new OnClickListener () {
			    @Override
				public void onClick(final View v) {
					// Each stepper rereads only its own field. ControlValue then rewrites the
					// other two from their stored values, so text typed there but not yet
					// confirmed is replaced.
					tempStab = MainActivity.MyValue(Stab.getText().toString()); 
			    	// Example: 78.5 with buttonMinus1 gives 78.4. Any other id leaves the value as
			    	// read, which is still clamped and redisplayed.
			    	switch (v.getId()) {
				    	case R.id.buttonMinus1:    		     				
				    		tempStab = tempStab - 0.1;  					
				    		break;
				    	case R.id.buttonPlus1:    		
				    		tempStab = tempStab + 0.1;      				
				    		break;
						default:    						 				
							break;		
					}	
			    
				     ControlInterface();
				}    
			};
			OnClickListener myBtnsReStabClickListener = new OnClickListener () {
			    @Override
				public void onClick(final View v) {
					tempReStab = MainActivity.MyValue(ReStab.getText().toString()); 
			    	switch (v.getId()) {
				    	case R.id.buttonMinus1:    		     				
				    		// 0.0 with buttonMinus1 gives -0.1, which ControlValue raises back to
				    		// 0.
				    		tempReStab = tempReStab - 0.1;  					
				    		break;
				    	case R.id.buttonPlus1:    		
				    		tempReStab = tempReStab + 0.1;      				
				    		break;
						default:    						 				
							break;		
					}	
			    
				     ControlInterface();
				}    
			};
			OnClickListener myBtnsVZClickListener = new OnClickListener () {
			    @Override
				public void onClick(final View v) {
					tempDeltaVZ = MainActivity.MyValue(VZ.getText().toString()); 
			    	switch (v.getId()) {
				    	case R.id.buttonMinus1:    		     				
				    		tempDeltaVZ = tempDeltaVZ - 0.1;  					
				    		break;
				    	case R.id.buttonPlus1:    		
				    		tempDeltaVZ = tempDeltaVZ + 0.1;      				
				    		break;
						default:    						 				
							break;		
					}	
			    
				     ControlInterface();
				}    
			};
			
			for (Button btn:btnsTimeStab) {btn.setOnClickListener(myBtnsStabClickListener);}
			for (Button btn:btnsTimeReStab) {btn.setOnClickListener(myBtnsReStabClickListener);}
			for (Button btn:btnsVZ) {btn.setOnClickListener(myBtnsVZClickListener);}
			
			OnEditorActionListener  myEditOnEditorActionListener1 = new OnEditorActionListener() 
			{@Override
			 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			   {int id= v.getId();
			    // Only id editVal1 reads this field. Each listener reads just the field it is
			    // attached to, and returning true consumes the action.
			    switch (id) {
				    	case R.id.editVal1:   
				    		tempStab = MainActivity.MyValue(Stab.getText().toString());
			    			break;
					}
				    
				    ControlValue();
				     
				    return true;
				   }};	
				   
			  OnEditorActionListener  myEditOnEditorActionListener2 = new OnEditorActionListener() 
				{@Override
				 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				   {int id= v.getId();
				    switch (id) {
					    	case R.id.editVal1:   
					    		tempReStab = MainActivity.MyValue(ReStab.getText().toString());
				    			break;
						}
					    
					    ControlValue();
					     
					    return true;
					   }};		
					   
				OnEditorActionListener  myEditOnEditorActionListener3 = new OnEditorActionListener() 
					{@Override
					 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
					   {int id= v.getId();
					    switch (id) {
						    	case R.id.editVal1:   
						    		tempDeltaVZ = MainActivity.MyValue(VZ.getText().toString());
					    			break;
							}
						    
						    ControlValue();
						     
						    return true;
						   }};	
					   
				Stab.setOnEditorActionListener(myEditOnEditorActionListener1);	    		  
				ReStab.setOnEditorActionListener(myEditOnEditorActionListener2);	
				VZ.setOnEditorActionListener(myEditOnEditorActionListener3);
		    
		    // Runs only when everything above succeeded, showing the clamped start values and both
		    // sums.
		    ControlInterface();
		
		} catch (Exception e) {e.printStackTrace();}
		
	      
       return  builder.setTitle(NameParam).setView(form)
               .setPositiveButton(android.R.string.ok, CustomDialogEditTempStabRect.this)
              .setNegativeButton(android.R.string.cancel, null).create();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	      // All three fields are reread because typed text may not have been confirmed by a
	      // keyboard action.
	      tempStab = MainActivity.MyValue(Stab.getText().toString());
	      tempReStab = MainActivity.MyValue(ReStab.getText().toString());
	      tempDeltaVZ = MainActivity.MyValue(VZ.getText().toString());
	      // After clamping, the values go out in degrees, so 78.5 stays 78.5. The cast requires
	      // the host to be a RectificationActivity.
	      ControlValue();
	      ((RectificationActivity)getActivity()).okClickedTempStab(tempStab, tempReStab, tempDeltaVZ);
	    }
   public interface OnLinkItemSelectedListener
     {
       void onItemSelected(String linkUrl);
     }
     

     @Override
     public void onDismiss(DialogInterface dialog)
     {super.onDismiss(dialog);
     }

     @Override
     public void onCancel(DialogInterface dialog)
     {
         super.onCancel(dialog);

     }

     @Override
     public void onDestroyView() {super.onDestroyView();
     // Removes this dialog from MainActivity.mForms once its view is destroyed.
     MainActivity.mForms.remove(this);
        }
	
}
