/*
 * Shows an edit dialog for one numbered entry with two values, each in an EditText row with four
 * step buttons: a temperature that moves by 0.1 or 1 and a second value that moves by 1 or 10.
 * onCreateDialog scales fonts from the host intent's extras, takes the entry number and both
 * starting values from the fragment tag, and wires the buttons and keyboard actions. Every step,
 * keyboard action and OK ends in ControlValue, which clamps both values to -1..125 and rewrites
 * both fields. OK sends NumStr - 1 and both values to the target fragment's onActivityResult;
 * Cancel only closes.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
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

public class CustomDialogEditTempCHIM extends DialogFragment implements DialogInterface.OnClickListener   {
	
    private View form = null;
    
    /**
     * MainActivity.getBtn10 fills each array with one row's step buttons. Both rows use the same
     * button ids, so the array a button sits in, not its id, decides which value it moves.
     */
    Button[] btnsTemp = new Button[4];
    Button[] btnsProc = new Button[4]; 
    
	EditText EditValueTemp,EditValueProc;
	
	public String NameParam;
	
	String myTag;
		
	int NumStr;
	double  ValueTemp,ValueProc;
	
	/**
	 * Both values share the range -1..125. For example, 124.5 stepped by +1.0 gives 125.5, which
	 * is stored as 125 and shown again. The temperature is formatted with precision argument 1 and
	 * the second value with 0.
	 */
	public void ControlValue() {
		
	   if (ValueProc<-1) ValueProc=-1;
	   if (ValueProc>125) ValueProc=125;
	   
	   if (ValueTemp<-1) ValueTemp=-1;
	   if (ValueTemp>125) ValueTemp=125;
	   
	   EditValueTemp.setText(MainActivity.MyFormat(ValueTemp,1)); 
	   EditValueProc.setText(MainActivity.MyFormat(ValueProc,0));
	   
	   
		
	}
	
	public void ContolInterface() {
		ControlValue();
		
	}
	
	@Override
    public Dialog onCreateDialog(Bundle icicle) {
		
		
		Builder builder = new Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout layoutV = (LinearLayout) inflater.inflate(R.layout.inp_edittemp_chim, null,false);
		int fontProc = getActivity().getIntent().getIntExtra("fontProc", 100);
		int wWidthOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
		int wWidthPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
		// Integer scaling of the font percentage by current over original width: 100 * 700 / 480
		// gives 145 after truncation. With all three extras missing, every default is 100, so no
		// scaling happens. This line is outside the try, so wOriginal must not be 0.
		fontProc = fontProc*wWidthPixels/wWidthOriginal; 		
		if (fontProc!=100) {MainActivity.setFontProc(layoutV, fontProc);}
		
		form = layoutV;
		try {
			// The tag carries ';'-separated values; padding makes missing ones read as 0
			myTag = getTag()+";0;0;0;0;0;0";
			String[] tokens =  myTag.split(";");
			NameParam = tokens[0];
			// tokens[0] is kept as text for the title and also parsed as NumStr. A non-integer
			// makes parseInt throw, and the catch then skips all field and listener setup.
			NumStr = Integer.parseInt(tokens[0]);
			NameParam = getString(R.string.textStrTable) + NameParam;
			
			ValueTemp = MainActivity.MyValue(tokens[1]);
			ValueProc = MainActivity.MyValue(tokens[2]);
			
			// getBtn10 returns the row's EditText and fills the given array with its step buttons.
			// The loops below expect every slot to be set.
			EditValueTemp = MainActivity.getBtn10(layoutV, R.id.editTempA, R.string.textNastrOtborTempKUB, btnsTemp);
			EditValueProc = MainActivity.getBtn10(layoutV, R.id.editProcA, R.string.textProcOtbor, btnsProc);
			
			OnClickListener myBtnsTempClickListener = new OnClickListener () {
			    @Override
				public void onClick(final View v) {
			    	
					// Each click starts from both fields' current text, so a typed but unconfirmed
					// value becomes the base for the step and the other field's edit is kept.
					ValueTemp = MainActivity.MyValue(EditValueTemp.getText().toString()); 
					ValueProc = MainActivity.MyValue(EditValueProc.getText().toString());
					
			    	// Example: the field shows 78.4 and btnMinus10 is pressed, so 78.4 - 1.0 =
			    	// 77.4 is clamped and redisplayed. Any other id leaves the value as read, but
			    	// both fields are still clamped and rewritten.
			    	switch (v.getId()) {
						
				    	case R.id.btnMinus:    		     				
							ValueTemp = ValueTemp - 0.1; 	
				    		break;
				    	case R.id.btnPlus:    		
				    		ValueTemp = ValueTemp + 0.1; 		
				    		break;
				    	case R.id.btnMinus10:     						
							ValueTemp = ValueTemp - 1.0; 	 			
				    		break;
						case R.id.btnPlus10:    		 		
							ValueTemp = ValueTemp + 1.0; 			
				    		break;	
						default:	
							break;
						}
			    
					      ContolInterface();
					
				}    
			};			
			OnClickListener myBtnsProcClickListener = new OnClickListener () {
			    @Override
				public void onClick(final View v) {
			    	
					ValueTemp = MainActivity.MyValue(EditValueTemp.getText().toString());
					ValueProc = MainActivity.MyValue(EditValueProc.getText().toString()); 
					
			    	// The second value moves in whole steps: 118 with btnPlus10 becomes 128, which
			    	// is then clamped to 125.
			    	switch (v.getId()) {
						
				    	case R.id.btnMinus:    		     				
				    		ValueProc = ValueProc - 1.0; 	 				
				    		break;
				    	case R.id.btnPlus:    		
				    		ValueProc = ValueProc + 1.0; 					
				    		break;
				    	case R.id.btnMinus10:     						
				    		ValueProc = ValueProc - 10.0; 	 			
				    		break;
						case R.id.btnPlus10:    		 		
							ValueProc = ValueProc + 10.0; 			
				    		break;	
						default:	
							break;
						}
			    
					      ContolInterface();
					
				}    
			};
			for (Button btn:btnsTemp) {btn.setOnClickListener(myBtnsTempClickListener);}
			for (Button btn:btnsProc) {btn.setOnClickListener(myBtnsProcClickListener);}
			OnEditorActionListener  myEditOnEditorActionListener1 = new OnEditorActionListener() 
			{@Override
			 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			   {int id= v.getId();
			    // Only a view with id editVal reads the text of both fields. Any other id just
			    // re-clamps and redisplays the stored values. Returning true consumes the action.
			    switch (id) {
				    	case R.id.editVal:   
				    		ValueTemp = MainActivity.MyValue(EditValueTemp.getText().toString());
				    		ValueProc = MainActivity.MyValue(EditValueProc.getText().toString());
			    			break;
					}  
				    	
				    
				    ControlValue();
				    
				     
				    return true;
				   }};	
				   
			// Same handling as the first listener, but attached to the second field, so confirming
			// either field reads and commits both.
			OnEditorActionListener  myEditOnEditorActionListener2 = new OnEditorActionListener() 
			{@Override
			 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			   {int id= v.getId();
			    switch (id) {
				    	case R.id.editVal:   
				    		ValueTemp = MainActivity.MyValue(EditValueTemp.getText().toString());
				    		ValueProc = MainActivity.MyValue(EditValueProc.getText().toString());
			    			break;
					}
				    
				    ControlValue();
				     
				    return true;
				   }};	
						   
					 
				   
			EditValueTemp.setOnEditorActionListener(myEditOnEditorActionListener1);	    		  
			EditValueProc.setOnEditorActionListener(myEditOnEditorActionListener2);	
			
							   					      					  				   
		}	
		catch(Exception e){e.printStackTrace();	}
		
		// Shows the start values already clamped and formatted when the dialog opens.
		ContolInterface();
					 
		
		
       // Cancel has no listener, so closing the dialog that way delivers no result.
       return  builder.setTitle(NameParam)
               .setView(form)
       		
              .setPositiveButton(android.R.string.ok, CustomDialogEditTempCHIM.this)
              .setNegativeButton(android.R.string.cancel, null)
              .create();
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	      Intent intent = new Intent();
	      ValueTemp = MainActivity.MyValue(EditValueTemp.getText().toString());
	      ValueProc = MainActivity.MyValue(EditValueProc.getText().toString());
	      ControlValue();
	      // The entry number goes back one lower than it came in. A tag starting with 3 shows 3 in
	      // the title and returns NumStr 2.
	      intent.putExtra("NumStr", NumStr - 1);
	      intent.putExtra("tempK", ValueTemp);
	      intent.putExtra("CHIM", ValueProc);
	      // With no target fragment set, getTargetFragment returns null. The resulting exception
	      // is printed and no result is delivered.
	      try {getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);}
	      catch (Exception e) {e.printStackTrace();}   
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
     // Drops this dialog from MainActivity's shared mForms collection once its view is destroyed.
     MainActivity.mForms.remove(this);
     }
	
}
