/*
 * Edits three temperatures, each in an EditText row with four step buttons that move it by 0.1 or
 * 1.0. The fragment tag supplies the starting values in tenths of a degree, and they are held in
 * degrees while the dialog is open. Every step, keyboard action and OK first calls ReadValues and
 * changes at most one value. ControlValue then clamps all three to 0..125 and rewrites the fields.
 * OK hands the three values, multiplied back by 10, to the hosting RectificationActivity; Cancel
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

public class CustomDialogEditTempRect extends DialogFragment implements DialogInterface.OnClickListener {
    private View form = null;
    public String NameParam;
	String myTag;
	
	/**
	 * getBtn10 fills each array with one row's step buttons. The rows share button ids, so the
	 * array a button sits in decides which value its clicks change.
	 */
	Button[] btnsTempGLV = new Button[4];
	Button[] btnsTempSR = new Button[4]; 
	Button[] btnsTempEndRec = new Button[4];
	
	EditText TempOtborGlv, TempOtborSR, TempEndRect;
	
	/**
	 * Values are in degrees while the dialog is open; the tag and the OK result use tenths.
	 */
	double tempGLV, tempRect, tempEnd;
	
	int NumStr;
	
	/** Reads every field into its value, so a step, a keyboard action or OK starts from what is typed. */
	public void ReadValues() {
		tempGLV = MainActivity.MyValue(TempOtborGlv.getText().toString());
		tempRect = MainActivity.MyValue(TempOtborSR.getText().toString());
		tempEnd = MainActivity.MyValue(TempEndRect.getText().toString());
	}

	/**
	 * All three are clamped to 0..125, then all three fields are rewritten. The handlers call
	 * ReadValues first, so text typed in a field not being stepped is kept.
	 */
	public void ControlValue() {
		   
		if (tempGLV<0) tempGLV=0;
		if (tempGLV>125) tempGLV=125;
		
		if (tempRect<0) tempRect=0;
		if (tempRect>125) tempRect=125;
		
		if (tempEnd<0) tempEnd=0;
		if (tempEnd>125) tempEnd=125;
		TempEndRect.setText(MainActivity.MyFormat(tempEnd,1));
		TempOtborGlv.setText(MainActivity.MyFormat(tempGLV,1));
		TempOtborSR.setText(MainActivity.MyFormat(tempRect,1));
	}
	
	public void ControlInterface() {
		ControlValue();		
	}
	
	@Override
    public Dialog onCreateDialog(Bundle icicle) {
		Builder builder = new Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The layout's root is a ScrollView. Font scaling and button lookup go to its first child,
		// while the ScrollView itself becomes the dialog's view.
		ScrollView layoutV = (ScrollView) inflater.inflate(R.layout.input_edittemp_rect, null,false);
		
		LinearLayout layoutScr = (LinearLayout)layoutV.getChildAt(0);
		int fontProc = getActivity().getIntent().getIntExtra("fontProc", 100);
		int wWidthOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
		int wWidthPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
		// Integer scaling: 100 * 700 / 480 gives 145 after truncation. A wOriginal of 0 would
		// throw here, outside the try.
		fontProc = fontProc*wWidthPixels/wWidthOriginal; 		
		if (fontProc!=100) {MainActivity.setFontProc(layoutScr, fontProc);}
		form = layoutV;
	   try {
		   
		   	NameParam =  getString(R.string.textNastrTempRect);
		   	         
			// The tag carries ';'-separated values in tenths of a degree; padding makes missing ones read as 0
			myTag = getTag()+";0;0;0;0;0;0";
			String[] tokens =  myTag.split(";");
			
			
			// A token that MyValue reads as 785 yields 78.5 degrees.
			tempGLV = MainActivity.MyValue(tokens[0])/10.0;
			tempRect = MainActivity.MyValue(tokens[1])/10.0;
			tempEnd = MainActivity.MyValue(tokens[2])/10.0;
			
			// getBtn10 fills the array with the row's step buttons and returns its EditText, all
			// looked up inside the scroll view's child layout.
			TempOtborGlv = MainActivity.getBtn10(layoutScr, R.id.editTempGlv, R.string.textTempEndGLV, btnsTempGLV);
			TempOtborSR = MainActivity.getBtn10(layoutScr, R.id.editTempSR, R.string.textTempEndSR, btnsTempSR);
			TempEndRect = MainActivity.getBtn10(layoutScr, R.id.editTempEndSR, R.string.textTempEndRectif, btnsTempEndRec);
			
			 OnClickListener myBtnsTempGLVListener = new OnClickListener () {
				    @Override
					public void onClick(final View v) {
				    	
				    	ReadValues();
				    	// Example: 80.0 with btnMinus gives 79.9, and 124.6 with btnPlus10 gives
				    	// 125.6, which is clamped to 125. Other ids only re-clamp what ReadValues
				    	// read.
				    	switch (v.getId()) {			
					    	case R.id.btnMinus:    		     				
					    		tempGLV = tempGLV - 0.1;   				
					    		break;
					    	case R.id.btnPlus:    		
					    		tempGLV = tempGLV + 0.1;        				
					    		break;
					    	case R.id.btnMinus10:     						
					    		tempGLV = tempGLV - 1.0; 	 				
					    		break;
							case R.id.btnPlus10:    		 		
								tempGLV = tempGLV + 1.0;        				
					    		break;		    			    
							default:	
								break;
							}				    			    
					    ControlInterface();	
					}    
				};	
				
			 OnClickListener myBtnsTempSRListener = new OnClickListener () {
				    @Override
					public void onClick(final View v) {
				    	
				    	ReadValues();
				    	switch (v.getId()) {			
					    	case R.id.btnMinus:    		     				
					    		tempRect = tempRect - 0.1;   				
					    		break;
					    	case R.id.btnPlus:    		
					    		tempRect = tempRect + 0.1;        				
					    		break;
					    	case R.id.btnMinus10:     						
					    		tempRect = tempRect - 1.0; 	 				
					    		break;
							case R.id.btnPlus10:    		 		
								tempRect = tempRect + 1.0;        				
					    		break;	    	    			    
							default:	
								break;
							}				    			    
					    ControlInterface();	
					}    
				};
				
			 OnClickListener myBtnsTempEndListener = new OnClickListener () {
				    @Override
					public void onClick(final View v) {
				    	
				    	ReadValues();
				    	switch (v.getId()) {			
					    	case R.id.btnMinus:    		     				
					    		tempEnd = tempEnd - 0.1;   				
					    		break;
					    	case R.id.btnPlus:    		
					    		tempEnd = tempEnd + 0.1;        				
					    		break;
					    	case R.id.btnMinus10:     						
					    		tempEnd = tempEnd - 1.0; 	 				
					    		break;
							case R.id.btnPlus10:    		 		
								tempEnd = tempEnd + 1.0;        				
					    		break;		    
							default:	
								break;
							}				    			    
					    ControlInterface();	
					}    
				};
				
			// Indexes 0..3 match the four-slot arrays. An empty slot makes setOnClickListener
			// throw, and the catch then skips the keyboard wiring.
			for(int i=0;i<4;i++) {
				btnsTempGLV[i].setOnClickListener(myBtnsTempGLVListener);
				btnsTempSR[i].setOnClickListener(myBtnsTempSRListener);											
				btnsTempEndRec[i].setOnClickListener(myBtnsTempEndListener);	
			}		
			  
			OnEditorActionListener  myEditOnEditorActionListener1 = new OnEditorActionListener() 
			{@Override
			 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			   {int id= v.getId();
			    // ReadValues runs only for id editVal, and it reads all three fields, not just
			    // this one. Returning true consumes the editor action.
			    switch (id) {
				    	case R.id.editVal:  
				    		ReadValues();
			    			break;
					}
				         	 
				    ControlValue();    
				    return true;
				   }};										   
			  // Same logic as the first listener; the three listeners differ only in the field
			  // they are attached to.
			  OnEditorActionListener  myEditOnEditorActionListener2 = new OnEditorActionListener() 
				{@Override
				 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				   {int id= v.getId();
				    switch (id) {
					    	case R.id.editVal:  
					    		ReadValues();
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
						    	case R.id.editVal: 							    		 
							    	ReadValues();
				    			break;
						}				    
					    ControlValue();			     
					    return true;
					   }};		
			TempOtborGlv.setOnEditorActionListener(myEditOnEditorActionListener1);	    		  
			TempOtborSR.setOnEditorActionListener(myEditOnEditorActionListener2);	
			TempEndRect.setOnEditorActionListener(myEditOnEditorActionListener3);
			
			// Inside the try, so it runs only when parsing and wiring succeeded; it shows the
			// clamped start values.
			ControlInterface();
			
	   } catch (Exception e) {e.printStackTrace();}								
	   
	      
       return  builder.setTitle(NameParam).setView(form)
               .setPositiveButton(android.R.string.ok, CustomDialogEditTempRect.this)
              .setNegativeButton(android.R.string.cancel, null).create();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {	 
      // Rereading catches text typed without a keyboard action, and clamping then ensures 0..125
      // before scaling.
      ReadValues();
      // The host must be a RectificationActivity, because the cast is unguarded. Values go back in
      // tenths: 78.5 is sent as 785.0, and an entry of 130 is sent as 1250.0.
      ControlValue();
      ((RectificationActivity)getActivity()).okClickedTempRect(tempGLV*10.0, tempRect*10.0, tempEnd*10.0);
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
     // Removes this dialog from the shared MainActivity.mForms once its view is destroyed.
     MainActivity.mForms.remove(this);
     }
}
