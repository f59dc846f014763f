/*
 * Edits a heater's power settings in a dialog: the first-phase power, a separate maximum power,
 * two more phase powers and three per-phase percentages, all seeded from the fragment's tag.
 * onCreateDialog parses the tag, binds the views and wires the listeners. Each button, switch or
 * editor action re-reads the fields into the shared PowerPhase, KtPhase and Power, changes one
 * value, then calls ContolInterface, which clamps through ControlValue, writes everything back and
 * sets which controls are enabled. onActivityResult tallies reported power values and keeps the
 * most frequent. OK truncates the values to int and passes them to okClickedPower on whichever
 * known host activity class matches.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Arrays;
import java.util.Locale;

 /**
  * Implements DialogInterface.OnClickListener so the positive button of the built AlertDialog
  * lands in onClick below; the cancel button has no listener and reports nothing.
  */
 public class CustomDialogEditPowerTEN extends DialogFragment implements DialogInterface.OnClickListener {
         /**
          * Holds the inflated ScrollView used as the dialog body; onCreateDialog declares a local
          * form for the inner LinearLayout, so view lookups there use the local, not this field.
          */
         private View form = null;
         public String NameParam;
         String myTag;
         public static interface OnLinkItemSelectedListener {
             void onItemSelected(String name);
         }
        /**
         * Working values shared by every listener: PowerPhase[0] is the first heater power, Power
         * the maximum, KtPhase the percentages. Fields are parsed into these before each change
         * and rewritten from them by ControlValue.
         */
        public double[] PowerPhase = new double[3];
        public double[] KtPhase = new double[3];
        double Power;
         /**
          * Four step buttons for the first-phase power field and four for the maximum power field;
          * both arrays are filled in onCreateDialog and each slot gets a click listener there.
          */
         Button[] btnsPowerTEN=new Button[4];
         Button[] btnsPower=new Button[4];
         EditText[] EditPowerPhase = new EditText[3];
         EditText[] EditKtPhase = new EditText[3];
         EditText EditPowerTEN ;
         EditText EditPower ;
         SwitchCompat switchNastrTEN;
         CheckBox checkBoxInduct;
         static int MAX_PWR = 100;
         int NumStr;
         int CountPwr=0;
         /**
          * Parallel tally tables for detected powers: PowerFnd[i] is a distinct reported value and
          * PowerCnt[i] how often it arrived; only the first CountPwr slots are in use.
          */
         public int[] PowerFnd= new int[MAX_PWR];
         public int[] PowerCnt= new int[MAX_PWR];
         Button btnAutoDetect;
         /**
          * Clamps the shared values in place and redraws every field from them, so any
          * out-of-range text typed by the user is replaced. Power is kept within 10 to 30000, each
          * phase power at most 9000 and not negative, each percentage within 0 to 250.
          */
         public void ControlValue() {
             if (Power<10) {Power=10;}
             if (Power>30000) {Power=30000;}
             for (int i=0;i<3;i++) {
                 if (PowerPhase[i]<0){PowerPhase[i]=0;}
                 if (PowerPhase[0]<10) {PowerPhase[i]=10;}
                 if (PowerPhase[i]>9000){PowerPhase[i]=9000;}

                 if (KtPhase[i]<0){KtPhase[i]=0;}
                 if (KtPhase[i]>250){KtPhase[i]=250;}

            EditPowerPhase[i].setText(MainActivity.MyFormat(PowerPhase[i],0));
            EditKtPhase[i].setText(MainActivity.MyFormat(KtPhase[i],0));
             }
             // A first-phase power of exactly 10 with three-phase mode off is treated as induction
             // mode: the box is ticked and the separate maximum switch is forced off.
             if ((PowerPhase[0]==10)&&(!(switchPhase3.isChecked()))) {
                 checkBoxInduct.setChecked(true);
                 switchNastrTEN.setChecked(false);
             } else {
                 checkBoxInduct.setChecked(false);
             }

          // Without a separate maximum, Power follows the phase sum, e.g. 2000 + 1500 + 1500 gives
          // 5000.
          if (!(switchNastrTEN.isChecked())){
                 Power=PowerPhase[0]+PowerPhase[1]+PowerPhase[2];
          }
             EditPowerTEN.setText(MainActivity.MyFormat(PowerPhase[0],0));
             EditPower.setText(MainActivity.MyFormat(Power,0));
             // The totals always show the phase sum and the percentage sum, even when Power was
             // set separately.
             textItogPower.setText(MainActivity.MyFormat(PowerPhase[0]+PowerPhase[1]+PowerPhase[2],0)+" W");
             textItogProc.setText(MainActivity.MyFormat(KtPhase[0]+KtPhase[1]+KtPhase[2],0)+"%");
         }
         SwitchCompat switchPhase3;
         TextView textItogPower, textItogProc;
         /**
          * Single refresh point used by every handler: clamps and redraws first, then enables the
          * first-phase controls unless induction is ticked, the maximum controls only when the
          * maximum switch is on, and the per-phase fields only in three-phase mode.
          */
         public void ContolInterface(){
             ControlValue();
             boolean En= !checkBoxInduct.isChecked();
             for (int i=0;i<4;i++){
                 btnsPowerTEN[i].setEnabled(En);
             }
             EditPowerTEN.setEnabled(En);
             En=switchNastrTEN.isChecked();
             for (int i=0;i<4;i++){
                 btnsPower[i].setEnabled(En);
             }
             EditPower.setEnabled(En);
             En=switchPhase3.isChecked();
             for(int i=0;i<3;i++){
                 EditPowerPhase[i].setEnabled(En);
                 EditKtPhase[i].setEnabled(En);
             }
             // The phase-one field stays disabled even in three-phase mode because its value comes
             // from EditPowerTEN, which every handler reads last.
             EditPowerPhase[0].setEnabled(false);

         }
         /**
          * Builds the dialog once per creation: scales fonts, parses the tag, binds views, sets
          * the maximum switch, attaches listeners, runs one refresh and wraps the form in an
          * AlertDialog titled with the tag's name.
          */
         @Override
         public  Dialog onCreateDialog(Bundle savedInstanceState) {
             AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

             ScrollView sv = (ScrollView) getActivity().getLayoutInflater().inflate(R.layout.input_edit_power_ten, null, false);
             LinearLayout form = (LinearLayout) sv.getChildAt(0);
             // Изменить размер шрифта в layout
             int fontProc= getActivity().getIntent().getIntExtra("fontProc", 100) ;
             int wOriginal= getActivity().getIntent().getIntExtra("wOriginal", 100) ;
             int wPixels= getActivity().getIntent().getIntExtra("wPixels", 100) ;
             // Integer scaling, e.g. 100 * 1080 / 720 = 150 percent; with the defaults of 100 for
             // all three extras the result is 100 and fonts are left alone.
             int fontProcent = fontProc* wPixels/wOriginal;

             if (fontProcent!=100) {
                 MainActivity.setFontProc(form,fontProcent );
             }
             // From here on, form inside this method means the inner LinearLayout; the field keeps
             // the ScrollView for setView.
             this.form = sv;
             try {
                   // The tag is read by position: name, PowerPhase[0], Power, PowerPhase[1],
                   // PowerPhase[2], then KtPhase[0..2]. The seven appended zeros fill in trailing
                   // values the tag leaves out, up to index 7 for a tag holding only the name.
                   myTag=getTag()+";"+"0;0;0;0;0;0;0";
                  // A tag with more than eight fields keeps its own values and the extras are
                  // ignored; a null tag becomes the text "null" as the name, with every value
                  // zero.
                  String[] myArgs = myTag.split(";");
                   NameParam=myArgs[0];
                   PowerPhase[0] = MainActivity.MyValue(myArgs[1]) ;
                   Power = MainActivity.MyValue(myArgs[2]);
                   PowerPhase[1] = MainActivity.MyValue(myArgs[3]) ;
                   PowerPhase[2] = MainActivity.MyValue(myArgs[4]) ;


                   KtPhase[0] = MainActivity.MyValue(myArgs[5]) ;
                   KtPhase[1] = MainActivity.MyValue(myArgs[6]) ;
                   KtPhase[2] = MainActivity.MyValue(myArgs[7]) ;

                  // The button arrays passed here are the ones given click listeners below, so
                  // they must hold four buttons each once these calls return.
                  EditPower =MainActivity.getBtn10(form,R.id.editPower, R.string.textMaxPowerTEN,btnsPower);
                  EditPowerTEN=MainActivity.getBtn10(form,R.id.editPowerTEN, R.string.textPowerTEN,btnsPowerTEN);
                  EditPowerPhase[0] =form.findViewById((R.id.PowerPhase1));
                  EditPowerPhase[1] =form.findViewById(R.id.PowerPhase2);
                  EditPowerPhase[2] =form.findViewById(R.id.PowerPhase3);
                  EditKtPhase[0] =form.findViewById(R.id.KtPhase1);
                  EditKtPhase[1] =form.findViewById(R.id.KtPhase2);
                  EditKtPhase[2] =form.findViewById(R.id.KtPhase3);
                  switchNastrTEN=form.findViewById(R.id.switchNastrTEN);
                 switchPhase3=form.findViewById(R.id.switchPhase3);
                 btnAutoDetect=form.findViewById(R.id.buttonAutoPower);
                 checkBoxInduct=form.findViewById(R.id.checkBoxInduction);
                 textItogPower=form.findViewById(R.id.textItogPower);
                 textItogProc=form.findViewById(R.id.textItogProc);
                 // The maximum switch starts on only when the saved maximum differs from the phase
                 // sum, e.g. 3000 against phases 3000, 0, 0 leaves it off.
                 switchNastrTEN.setChecked(Power!=(PowerPhase[0]+PowerPhase[1]+PowerPhase[2]));
                 // Обработчик для кнопок TEN
                 View.OnClickListener ButtonTenClickListener = v -> {
                     // Handles the four step buttons of the first-phase field. Every field is
                     // parsed first so unsubmitted edits are not lost, then the first-phase text
                     // overrides the phase-one field.
                     Power=MainActivity.MyValue(EditPower.getText().toString());
                     for (int i=0;i<3;i++){
                         PowerPhase[i]=MainActivity.MyValue(EditPowerPhase[i].getText().toString());
                         KtPhase[i]=MainActivity.MyValue(EditKtPhase[i].getText().toString());
                     }
                     PowerPhase[0] = MainActivity.MyValue(EditPowerTEN.getText().toString()) ;
                     // Steps of 10 and 100 either way, e.g. 50 minus 100 gives -50, which
                     // ControlValue then raises to 10, ticking induction when three-phase mode is
                     // off.
                     switch (v.getId()) {
                                 case R.id.btnMinus: {
                                     PowerPhase[0] = PowerPhase[0]  - 10;
                                     break;
                                 }
                                 case R.id.btnMinus10: {
                                     PowerPhase[0] = PowerPhase[0]  - 100;
                                     break;
                                 }
                                 case R.id.btnPlus: {
                                     PowerPhase[0] = PowerPhase[0]  + 10;
                                     break;
                                 }
                                 case R.id.btnPlus10: {
                                     PowerPhase[0] = PowerPhase[0]  + 100;
                                     break;
                                 }

                             }
                     ContolInterface();
                 };
                 // Обработчик для BUTTON

                 View.OnClickListener ButtonClickListener = v -> {
                           // Shared by the maximum step buttons, the auto-detect button, the
                           // induction box and both switches; after the same re-read it changes
                           // Power by 10 or 100, starts detection or applies the induction preset,
                           // and ids that match no case only refresh.
                           Power=MainActivity.MyValue(EditPower.getText().toString());
                           for (int i=0;i<3;i++){
                                 PowerPhase[i]=MainActivity.MyValue(EditPowerPhase[i].getText().toString());
                                 KtPhase[i]=MainActivity.MyValue(EditKtPhase[i].getText().toString());
                             }
                           PowerPhase[0] = MainActivity.MyValue(EditPowerTEN.getText().toString()) ;

                        switch (v.getId()) {
                         case R.id.btnMinus: {
                              Power  = Power - 10;
                              break;
                             }
                         case R.id.btnMinus10: {
                             Power  = Power - 100;
                             break;
                            }
                          case R.id.btnPlus: {
                              Power  = Power + 10;
                              break;
                               }
                         case R.id.btnPlus10: {
                             Power  = Power + 100;
                              break;
                               }
                             // Detection only queues requests; the new values arrive later through
                             // onActivityResult.
                             case R.id.buttonAutoPower:{
                                    callAutoPower();
                                 break;
                             }
                             // Ticking induction sets phases to 10, 0, 0, which ControlValue
                             // recognises as induction mode.
                             case R.id.checkBoxInduction: {
                                 if (checkBoxInduct.isChecked()) {
                                     PowerPhase[0] = 10;
                                     PowerPhase[1] = 0;
                                     PowerPhase[2] = 0;
                                 } else {
                                     // Unticking restores 3000 for both the first phase and Power
                                     // only if the preset 10 is still in place, so a value the
                                     // user changed is kept.
                                     if (PowerPhase[0] == 10 ) {
                                         PowerPhase[0] = 3000;
                                         Power=3000;
                                     }
                                 }
                                 break;
                             }

                             }
                         ContolInterface();
                        };
                 // Обработчик ввода мощности и коэффициентов фаз
                 TextView.OnEditorActionListener KtPhaseEditValueListener = (v, actionId, event) -> {
                           // Handles the editor action of the maximum field and all six per-phase
                           // fields; every field is parsed into the shared values, then
                           // ControlValue clamps and redraws.
                           Power=MainActivity.MyValue(EditPower.getText().toString());
                     for (int i=0;i<3;i++){
                             PowerPhase[i] = MainActivity.MyValue(EditPowerPhase[i].getText().toString());
                             KtPhase[i] = MainActivity.MyValue(EditKtPhase[i].getText().toString());
                         }
                           PowerPhase[0]=MainActivity.MyValue(EditPowerTEN.getText().toString());

                         switch (v.getId()) {
                         case R.id.PowerPhase1:
                         case R.id.PowerPhase2:
                         case R.id.PowerPhase3: {
                                for (int i=0;i<3;i++) {
                                    PowerPhase[i] = MainActivity.MyValue(EditPowerPhase[i].getText().toString());
                                    KtPhase[i] = MainActivity.MyValue(EditKtPhase[i].getText().toString());
                                }
                             break;
                         }
                         case R.id.KtPhase1:
                         case R.id.KtPhase2:
                         case R.id.KtPhase3: {
                             for (int i=0;i<3;i++) {
                                 PowerPhase[i] = MainActivity.MyValue(EditPowerPhase[i].getText().toString());
                                 KtPhase[i] = MainActivity.MyValue(EditKtPhase[i].getText().toString());
                             }
                             break;
                         }

                         case R.id.editVal: {
                             Power=MainActivity.MyValue(EditPower.getText().toString());
                             break;
                         }
                         }
                           ControlValue();
                             // Returning true marks the editor action as consumed.
                             return  true;
                         };
                   // Handles the editor action of the first-phase field; its text is parsed only
                   // when the view id is editVal, otherwise ControlValue redraws from the stored
                   // values.
                   TextView.OnEditorActionListener EditAllValueListener = (v, actionId, event) -> {
                       switch (v.getId()) {
                           case R.id.editVal: {
                                 PowerPhase[0]=MainActivity.MyValue(EditPowerTEN.getText().toString());
                                 break;
                               }
                       }
                      ControlValue();
                      return  true;
                   };
                 EditPowerTEN.setOnEditorActionListener(EditAllValueListener);
                 EditPower.setOnEditorActionListener(KtPhaseEditValueListener);

                 // Установка слушателей для кнопок
                 for (int i=0;i<4;i++){
                          btnsPowerTEN[i].setOnClickListener(ButtonTenClickListener);}

                   checkBoxInduct.setOnClickListener(ButtonClickListener);
                   btnAutoDetect.setOnClickListener(ButtonClickListener);
                 for (int i=0;i<4;i++){
                         btnsPower[i].setOnClickListener(ButtonClickListener);}
                 // A click on either switch also fires the checked-change listeners below, so both
                 // paths end in a refresh.
                 for (SwitchCompat button : Arrays.asList(switchNastrTEN, switchPhase3)) {button.setOnClickListener(ButtonClickListener);}
                   switchPhase3.setOnCheckedChangeListener((compoundButton, b) -> {
                       ContolInterface();
                   });
                 switchNastrTEN.setOnCheckedChangeListener((compoundButton, b) -> ContolInterface());
                 for(int i=0;i<3;i++){
                   // Each phase power field and each percentage field shares one editor listener.
                   for (EditText button : Arrays.asList(EditPowerPhase[i], EditKtPhase[i])) {button.setOnEditorActionListener(KtPhaseEditValueListener);}
             }

     }catch (Exception e){
         e.printStackTrace();
     }
             // Runs even if setup in the try block threw.
             ContolInterface();

             return  builder
                     .setTitle(NameParam)
                     .setView(this.form)
                     .setPositiveButton(android.R.string.ok, this)
                     .setNegativeButton(android.R.string.cancel, null)
                     .create();
         }

            /**
             * Handles a result code of 102 carrying a PowerTEN extra; positive values are tallied
             * and the most frequent becomes the power, while zero or a missing extra changes
             * nothing but still refreshes.
             */
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == 102){
                   int result = data.getIntExtra("PowerTEN", 0);
                    if (result>0) {
                        // Проверяем найден или нет
                       boolean fnd=false;
                       // A value already in the table has its count raised by one.
                       for (int i=0;i<CountPwr;i++){
                          if (PowerFnd[i]==result) {PowerCnt[i]=PowerCnt[i]+1; fnd=true;}
                       }
                        if (!fnd) {
                           // When all MAX_PWR slots are used, CountPwr stays at MAX_PWR and a new
                           // value overwrites the last slot with a count of 1.
                           if (CountPwr<MAX_PWR) {CountPwr=CountPwr+1;}
                           PowerFnd[CountPwr-1]=result;
                           PowerCnt[CountPwr-1]=1;
                        }
                        //Поиск самого часто повторяющегося
                        int MaxFnd=0;
                        // Strict greater-than keeps the earliest value on a tie; e.g. reports
                        // 2000, 2100, 2000 give counts 2 and 1, so 2000 wins.
                        for (int i=0;i<CountPwr;i++){
                            if (PowerCnt[i]>PowerCnt[MaxFnd]) {MaxFnd=i;}
                        }
                        Power=PowerFnd[MaxFnd];
                        PowerPhase[0]=Power;
                        // In three-phase mode all three phases take the detected value; otherwise
                        // only phase one does.
                        if (switchPhase3.isChecked()) {
                            PowerPhase[1]=Power;
                            PowerPhase[2]=Power;
                          }
                        }
                    ContolInterface();
                }
       }

         /**
          * OK handler: parses every field, clamps through ContolInterface, then truncates each
          * value to int, e.g. 1234.7 becomes 1234. The arguments follow the tag's order, so the
          * host can rebuild the same tag for the next opening.
          */
         @Override
         public  void onClick( DialogInterface dialog, int which) {
             Power = MainActivity.MyValue(EditPower.getText().toString());
             for (int i = 0; i < 3; i++) {
                 PowerPhase[i] = MainActivity.MyValue( EditPowerPhase[i].getText().toString());
                 KtPhase[i] = MainActivity.MyValue(EditKtPhase[i].getText().toString());
             }
             PowerPhase[0] =MainActivity.MyValue(EditPowerTEN.getText().toString());
                   ContolInterface();
                   // The host is picked by matching its class name in the uppercased activity
                   // text; if no known name matches, nothing is sent.
                   String my=getActivity().toString().toUpperCase(Locale.ROOT);
                   String my2=my.toUpperCase();
                   if (my2.contains("DISTILLATIONACTIVITY")) {
                       ((DistillationActivity) getActivity()).okClickedPower((int) PowerPhase[0], (int) Power, (int) PowerPhase[1], (int) PowerPhase[2],(int) KtPhase[0], (int) KtPhase[1], (int) KtPhase[2]) ;
                   }else {
                       if (my2.contains("DISTILLATIONACTIVFRAC")) {
                           ((DistillationActivFrac) getActivity()).okClickedPower((int) PowerPhase[0], (int) Power, (int) PowerPhase[1], (int) PowerPhase[2], (int) KtPhase[0], (int) KtPhase[1], (int) KtPhase[2]);
                       } else {
                           if (my2.contains("BEERACTIVITY")) {
                               ((BeerActivity) getActivity()).okClickedPower((int) PowerPhase[0], (int) Power, (int) PowerPhase[1], (int) PowerPhase[2], (int) KtPhase[0], (int) KtPhase[1], (int) KtPhase[2]);
                           } else {
                               if (my2.contains("RECTIFICATIONACTIVITY")) {
                                   ((RectificationActivity) getActivity()).okClickedPower((int) PowerPhase[0], (int) Power, (int) PowerPhase[1], (int) PowerPhase[2], (int) KtPhase[0], (int) KtPhase[1], (int) KtPhase[2]);
                               } else {
                                   if (my2.contains("NBKACTIVITY")) {
                                       ((NBKActivity) getActivity()).okClickedPower((int) PowerPhase[0], (int) Power, (int) PowerPhase[1], (int) PowerPhase[2], (int) KtPhase[0], (int) KtPhase[1], (int) KtPhase[2]);
                                   } else {
                                       if (my2.contains("HLDACTIVITY")) {
                                           ((HLDActivity) getActivity()).okClickedPower((int) PowerPhase[0], (int) Power, (int) PowerPhase[1], (int) PowerPhase[2], (int) KtPhase[0], (int) KtPhase[1], (int) KtPhase[2]);
                                       } else {
                                           if (my2.contains("POWERTERMACTIVITY")) {
                                               ((PowerTermActivity) getActivity()).okClickedPower((int) PowerPhase[0], (int) Power, (int) PowerPhase[1], (int) PowerPhase[2], (int) KtPhase[0], (int) KtPhase[1], (int) KtPhase[2]);
                                           }
                                       }
                                   }
                               }
                           }

                       }
                   }

         }
   /**
    * Starts power detection on the matching host activity: clears the tally so a fresh count
    * begins, then queues the same five toStackValue requests in order. An unmatched host gets
    * neither the reset nor the requests.
    */
   public void callAutoPower() {
       String my;
       String my2;
       my=getActivity().toString().toUpperCase(Locale.ROOT);
       my2=my.toUpperCase();
       if (my2.contains("NBKACTIVITY")) {
           CountPwr=0;PowerFnd[0]=0;PowerCnt[0]=0;
           ((NBKActivity)getActivity()).toStackValue(1, 0, 408, 1, 1);
           ((NBKActivity)getActivity()).toStackValue(1, 0, 408, 1, 1);
           ((NBKActivity)getActivity()).toStackValue(1, 0, 408, 1, 1);
           ((NBKActivity)getActivity()).toStackValue(1, 0, 408, 1, 1);
           ((NBKActivity)getActivity()).toStackValue(1, 0, 428, 0, 3);
       }else {
           if (my2.contains("DISTILLATIONACTIVITY")) {
               CountPwr=0;PowerFnd[0]=0;PowerCnt[0]=0;
               ((DistillationActivity)getActivity()).toStackValue(1, 0, 408, 1, 1);
               ((DistillationActivity)getActivity()).toStackValue(1, 0, 408, 1, 1);
               ((DistillationActivity)getActivity()).toStackValue(1, 0, 408, 1, 1);
               ((DistillationActivity)getActivity()).toStackValue(1, 0, 408, 1, 1);
               ((DistillationActivity)getActivity()).toStackValue(1, 0, 428, 0, 3);
           } else {
               if (my2.contains("DISTILLATIONACTIVFRAC")) {
                   CountPwr=0;PowerFnd[0]=0;PowerCnt[0]=0;
                   ((DistillationActivFrac) getActivity()).toStackValue(1, 0, 408, 1, 1);
                   ((DistillationActivFrac) getActivity()).toStackValue(1, 0, 408, 1, 1);
                   ((DistillationActivFrac) getActivity()).toStackValue(1, 0, 408, 1, 1);
                   ((DistillationActivFrac) getActivity()).toStackValue(1, 0, 408, 1, 1);
                   ((DistillationActivFrac) getActivity()).toStackValue(1, 0, 428, 0, 3);
               } else {
                   if (my2.contains("BEERACTIVITY")) {CountPwr=0;PowerFnd[0]=0;PowerCnt[0]=0;
                       ((BeerActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                       ((BeerActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                       ((BeerActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                       ((BeerActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                       ((BeerActivity) getActivity()).toStackValue(1, 0, 428, 0, 3);
                   } else {
                       if (my2.contains("RECTIFICATIONACTIVITY")) {CountPwr=0;PowerFnd[0]=0;PowerCnt[0]=0;
                           ((RectificationActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                           ((RectificationActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                           ((RectificationActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                           ((RectificationActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                           ((RectificationActivity) getActivity()).toStackValue(1, 0, 428, 0, 3);
                       } else {
                           if (my2.contains("HLDACTIVITY")) {CountPwr=0;PowerFnd[0]=0;PowerCnt[0]=0;
                               ((HLDActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                               ((HLDActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                               ((HLDActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                               ((HLDActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                               ((HLDActivity) getActivity()).toStackValue(1, 0, 428, 0, 3);
                           } else {
                               if (my2.contains("POWERTERMACTIVITY")) {CountPwr=0;PowerFnd[0]=0;PowerCnt[0]=0;
                                   ((PowerTermActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                                   ((PowerTermActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                                   ((PowerTermActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                                   ((PowerTermActivity) getActivity()).toStackValue(1, 0, 408, 1, 1);
                                   ((PowerTermActivity) getActivity()).toStackValue(1, 0, 428, 0, 3);
                               }
                           }
                       }
                   }
               }

           }
       }
   }
    /**
     * Only delegates to the superclass; values are reported solely through the OK button's
     * onClick.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
         @Override
        public void onDestroyView () {
            super.onDestroyView();
            // Unregisters this dialog from the shared MainActivity.mForms collection when its view
            // is torn down.
            MainActivity.mForms.remove(this);
        }


         }
