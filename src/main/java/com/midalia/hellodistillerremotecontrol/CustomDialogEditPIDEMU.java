/*
 * A dialog for editing a PID regulator's settings, a maximum power and two pressure settings,
 * using seek bars, labels and a power edit box. onCreateDialog parses the fragment tag into the
 * initial control values and wires every control to one click listener or to per-bar change
 * listeners. Each of these handlers ends by calling ControlInterface or ControlValue, which clamp
 * MaxPower and redraw the labels. Tapping a label opens a shared value-input dialog, and its
 * answer comes back through onActivityResult. Pressing OK sends the final values to the host
 * activity's okClickedPID when that host is the rectification screen.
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
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

public class CustomDialogEditPIDEMU extends DialogFragment implements DialogInterface.OnClickListener {
    static int MAX_PWR=100;
    private View form = null;
    /**
     * Кнопки назначения мощности нагревателя
     */
    Button[] btnsPower = new Button[4];
    /**
     * Built by MainActivity.getBtn10, which also fills btnsPower; it holds MaxPower as text and is
     * parsed back before each adjustment and on OK.
     */
    EditText EditPower;
    CheckBox checkBoxPIDOff;
    SeekBar seekBarKP;
    SeekBar seekBarKI;
    SeekBar seekBarKD;
    public DialogFragment dlg1;
    SeekBar seekBarPIDTime;
    SeekBar seekBarPressEMU;
    SeekBar seekBarDeltaEMU;
    TextView textKP;
    TextView textKI;
    TextView textKD;
    TextView textTime;
    TextView textPressEMU;
    TextView textPressDeltaEMU;
    /**
     * Наименование параметра в вызывающем инпуте
     */
    public String NameParam;

    /**
     * Мощность
     */
    public int Power = 0;
    /**
     * Power is the divisor used to derive the integral coefficient when PID is switched back on;
     * it comes from the ninth tag field.
     */
    int FlAvtonom;
    char BeepStateProcess;
    double MaxPower;//максимальная мощность
    double TimeVoda;//время подачи воды

    /**
     * The fragment tag with eleven ";0" fields appended, so every index read from its split tokens
     * exists even when the tag is short.
     */
    String myTag;

    /**
     * Обработчик элементов формы
     */
    public void ControlValue()
    {
        if (MaxPower<0)
        {
            MaxPower=0;
        }
        if (MaxPower>32000)
        {
            MaxPower=32000;
        }

        // The three coefficient bars store value+128, so the label shows progress minus 128. For
        // example, progress 108 is shown as -20.
        textKP.setText(getString(R.string.textEMUPropPID) + MainActivity.MyFormat(seekBarKP.getProgress()-128,0));
        textKI.setText(getString(R.string.textEMUIntPID) + MainActivity.MyFormat(seekBarKI.getProgress()-128,0));
        textKD.setText(getString(R.string.textEMUDiffKT) + MainActivity.MyFormat((seekBarKD.getProgress()-128),0));
        textTime.setText(getString(R.string.textPIDTime) + MainActivity.MyFormat(seekBarPIDTime.getProgress(), 0) + getString(R.string.textSec));
        // Both pressure bars are shown through MainActivity.mDiv rather than MyFormat, matching
        // the divider of 10 passed to the input dialog for these two fields.
        textPressEMU.setText(getString(R.string.textPressMm) + MainActivity.mDiv(seekBarPressEMU.getProgress()));
        textPressDeltaEMU.setText(getString(R.string.textDeltaMm) + MainActivity.mDiv(seekBarDeltaEMU.getProgress()));
        // Writes the clamped value back to the box, so an out-of-range number the user typed is
        // replaced on the next refresh.
        EditPower.setText(MainActivity.MyFormat(MaxPower, 0));

    }
    /**
     * Обработчик элементов формы
     */
    public void ControlInterface()
    {

        ControlValue();
        // PID counts as on exactly when the time progress is nonzero. A zero time from any source
        // therefore ticks the checkbox and locks the KP, KI, KD and time bars. Because the time
        // bar itself is disabled in that state, the checkbox is the only control that turns PID
        // back on.
        boolean b1 = seekBarPIDTime.getProgress() != 0;
        checkBoxPIDOff.setChecked(!b1);
        seekBarPIDTime.setEnabled(b1);
        seekBarKP.setEnabled(b1);
        seekBarKI.setEnabled(b1);
        seekBarKD.setEnabled(b1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ScrollView scroll=(ScrollView) getActivity().getLayoutInflater().inflate(R.layout.input_edit_pid_emu, null, false);
        LinearLayout ly=( LinearLayout ) scroll.getChildAt(0);
        // The font scale is multiplied by the ratio of the current to the reference screen width,
        // using integer math. For example, 100 * 1080 / 720 gives 150, and layout fonts are
        // rescaled only when the result differs from 100.
        int fontProc=getActivity().getIntent().getIntExtra("fontProc",100);
        int wOriginal=getActivity().getIntent().getIntExtra("wOriginal",100);
        int wPixels=getActivity().getIntent().getIntExtra("wPixels",100);
        fontProc=wPixels*fontProc/wOriginal;
        if (fontProc!=100) MainActivity.setFontProc(ly, fontProc);

        this.form = scroll;
        // One input dialog instance is reused for every label. Parameters reach it as extras on
        // the activity's intent: the current value, a NameValue key, a step, a divider and min/max
        // limits.
        dlg1 = new CustomDialogInputValue();
        try {
            // The tokens are the tag part, then KP, KI, KD, time, max power, pressure, delta and
            // Power. For example, the tag "X;5" leaves KP at 5 and every later field at 0, and
            // tokens[0] is never read.
            myTag=getTag()+";0;0;0;0;0;0;0;0;0;0;0";
            String delims = ";";
            String[] tokens = myTag.split(delims);
            EditPower = MainActivity.getBtn10(ly,R.id.editPowerEMU,R.string.textEMUMaxPower, btnsPower);

            this.checkBoxPIDOff = this.form.findViewById(R.id.checkBoxPIDOffEMU);
            seekBarKP = this.form.findViewById(R.id.seekBarKPe);
            seekBarKI = this.form.findViewById(R.id.seekBarKIe);
            seekBarKD = this.form.findViewById(R.id.seekBarKDe);

            this.seekBarPIDTime= this.form.findViewById(R.id.seekBarPIDTimeEMU);
            seekBarPressEMU= this.form.findViewById(R.id.seekBarPressEMU);
            seekBarDeltaEMU= this.form.findViewById(R.id.seekBarDeltaEMU);


            this.textKP = this.form.findViewById(R.id.textKPe);
            this.textKI = this.form.findViewById(R.id.textKIe);
            this.textKD = this.form.findViewById(R.id.textKDe);
            this.textTime = this.form.findViewById(R.id.textViewPIDTimeEMU);
            this.textPressEMU = this.form.findViewById(R.id.textPressEMU);
            this.textPressDeltaEMU = this.form.findViewById(R.id.textPressDeltaEMU);

            // The signed coefficients are stored in the bars with an offset of 128, so a token of
            // -20 becomes progress 108 and 0 becomes 128.
            seekBarKP.setProgress(MainActivity.MyValueI(tokens[1])+128);
            seekBarKI.setProgress(MainActivity.MyValueI(tokens[2])+128);
            seekBarKD.setProgress(MainActivity.MyValueI(tokens[3])+128);
            seekBarPIDTime.setProgress(MainActivity.MyValueI(tokens[4]));
            MaxPower= MainActivity.MyValue(tokens[5]);
            seekBarPressEMU.setProgress(MainActivity.MyValueI(tokens[6]));
            seekBarDeltaEMU.setProgress(MainActivity.MyValueI(tokens[7]));
            Power= MainActivity.MyValueI(tokens[8]);


            View.OnClickListener dialogClickListener = v -> {
                // The typed text is parsed on every click before the step is applied, so the
                // buttons work on what is in the box. For example, typed 250 plus the btnPlus10
                // button gives 350, which ControlValue then writes back.
                MaxPower= MainActivity.MyValue(EditPower.getText().toString());
                switch (v.getId()){
                    case R.id.btnPlus:
                        MaxPower=MaxPower+10;
                        break;
                    case R.id.btnPlus10:
                        MaxPower=MaxPower+100;
                        break;
                    case R.id.btnMinus:
                        MaxPower=MaxPower-10;
                        break;
                    case R.id.btnMinus10:
                        MaxPower=MaxPower-100;
                        break;
                    case R.id.textKDe:
                        // While PID is off, the KD, KI, KP and time labels ignore taps. The two
                        // pressure labels below stay editable.
                        if (checkBoxPIDOff.isChecked()) {
                            break;
                        }
                        // The value is passed both as a string and as a double with the 128 offset
                        // removed, and the input dialog is limited to -128..127.
                        getActivity().getIntent().putExtra("Value", Integer.toString(seekBarKD.getProgress()-128));
                        getActivity().getIntent().putExtra("NameValue","seekBarKD");
                        getActivity().getIntent().putExtra("ValueVal", (double)(seekBarKD.getProgress()-128));
                        getActivity().getIntent().putExtra("ValueAdd", 1.0);
                        getActivity().getIntent().putExtra("ValueDivide", 1.0);
                        getActivity().getIntent().putExtra("ValueMin",-128.0);
                        getActivity().getIntent().putExtra("ValueMax", 127.0);

                        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textEMUDiffKT));
                        break;
                    case R.id.textKIe:
                        if (checkBoxPIDOff.isChecked()) {
                            break;
                        }
                        getActivity().getIntent().putExtra("Value", Integer.toString(seekBarKI.getProgress()-128));
                        getActivity().getIntent().putExtra("NameValue","seekBarKI");
                        getActivity().getIntent().putExtra("ValueVal", (double)(seekBarKI.getProgress()-128));
                        getActivity().getIntent().putExtra("ValueAdd", 1.0);
                        getActivity().getIntent().putExtra("ValueDivide", 1.0);
                        getActivity().getIntent().putExtra("ValueMin",-128.0);
                        getActivity().getIntent().putExtra("ValueMax", 127.0);

                        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textEMUIntPID));
                        break;
                    case R.id.textKPe:
                        if (checkBoxPIDOff.isChecked()) {
                            break;
                        }
                        getActivity().getIntent().putExtra("Value", Integer.toString(seekBarKP.getProgress()-128));
                        getActivity().getIntent().putExtra("NameValue","seekBarKP");
                        getActivity().getIntent().putExtra("ValueVal", (double)(seekBarKP.getProgress()-128));
                        getActivity().getIntent().putExtra("ValueAdd", 1.0);
                        getActivity().getIntent().putExtra("ValueDivide", 1.0);
                        getActivity().getIntent().putExtra("ValueMin",-128.0);
                        getActivity().getIntent().putExtra("ValueMax", 127.0);

                        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textEMUPropPID));
                        break;

                    case R.id.textViewPIDTimeEMU:
                        if (checkBoxPIDOff.isChecked()) {
                            break;
                        }
                        getActivity().getIntent().putExtra("Value", Integer.toString(seekBarPIDTime.getProgress()));
                        getActivity().getIntent().putExtra("NameValue","seekBarPIDTime");
                        getActivity().getIntent().putExtra("ValueVal", (double)seekBarPIDTime.getProgress());
                        getActivity().getIntent().putExtra("ValueAdd", 1.0);
                        getActivity().getIntent().putExtra("ValueDivide", 1.0);
                        getActivity().getIntent().putExtra("ValueMin",0.0);
                        getActivity().getIntent().putExtra("ValueMax", 100.0);

                        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPIDTime));
                        break;
                    case R.id.textPressEMU:
                        // Pressure fields pass the raw progress with a step of 0.1 and a divider
                        // of 10, unlike the step and divider of 1 used for the PID fields.
                        getActivity().getIntent().putExtra("Value", Integer.toString(seekBarPressEMU.getProgress()));
                        getActivity().getIntent().putExtra("NameValue","seekBarPressEMU");
                        getActivity().getIntent().putExtra("ValueVal", (double)seekBarPressEMU.getProgress());
                        getActivity().getIntent().putExtra("ValueAdd", 0.1);
                        getActivity().getIntent().putExtra("ValueDivide", 10.0);
                        getActivity().getIntent().putExtra("ValueMin",0.0);
                        getActivity().getIntent().putExtra("ValueMax", 78.0);

                        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textPressMm));
                        break;
                    case R.id.textPressDeltaEMU:
                        getActivity().getIntent().putExtra("Value", Integer.toString(seekBarDeltaEMU.getProgress()));
                        getActivity().getIntent().putExtra("NameValue","seekBarDeltaEMU");
                        getActivity().getIntent().putExtra("ValueVal", (double)seekBarDeltaEMU.getProgress());
                        getActivity().getIntent().putExtra("ValueAdd", 0.1);
                        getActivity().getIntent().putExtra("ValueDivide", 10.0);
                        getActivity().getIntent().putExtra("ValueMin",0.0);
                        getActivity().getIntent().putExtra("ValueMax", 10.0);
                        MainActivity.ShowDialog(getFragmentManager(), dlg1, getString(R.string.textDeltaEMU));
                        break;
                    // The checkbox's new checked state decides the action. ControlInterface below
                    // then re-derives that state from the time bar, so the box always ends up
                    // following PIDTime.
                    case R.id.checkBoxPIDOffEMU:
                        if (checkBoxPIDOff.isChecked())
                        {
                            // Switching off zeroes KI and KD (progress 128) and the time, but
                            // keeps KP. Nothing is reset if the time was already 0.
                            if (seekBarPIDTime.getProgress()!=0)
                            {
                                seekBarKD.setProgress(128);
                                seekBarKI.setProgress(128);
                                seekBarPIDTime.setProgress(0);
                            }
                        }
                        else
                        {
                            if (seekBarPIDTime.getProgress()==0)
                            {
                                // Turning PID on with a zero time starts at 15; otherwise the time
                                // is left unchanged.
                                seekBarPIDTime.setProgress(15);

                            }
                            if (Power!=0) {
                                // KI becomes MaxPower as a percentage of Power, truncated. For
                                // example, MaxPower 2000 and Power 4000 give d = 50, so progress
                                // 178, which is shown as KI 50. Power 0 leaves KI as it was,
                                // avoiding a division by zero.
                                double d= (100 * MaxPower) /Power;
                                seekBarKI.setProgress((int) d + 128);
                            }
                        }
                        break;
                }
                ControlInterface();
            };

            // The four power step buttons come from getBtn10 and share the click listener, which
            // tells them apart by view id.
            for (int t = 0; t <4; t++) {
                btnsPower[t].setOnClickListener(dialogClickListener);            }

            checkBoxPIDOff.setOnClickListener(dialogClickListener);
            // All six labels share the listener, which picks the field to edit by the label's id.
            TextView[] ar={textKP,textKD,textKI,textTime,textPressDeltaEMU,textPressEMU};
            for (TextView v : Arrays.asList(ar)) {
                v.setOnClickListener(dialogClickListener);
            }


            // When the view's id is editVal, the typed text is parsed into MaxPower before the
            // refresh. Returning true marks the editor action as handled.
            TextView.OnEditorActionListener writeListener = (v, actionId, event) -> {
                switch (v.getId()) {
                    case R.id.editVal:
                        MaxPower= MainActivity.MyValue(EditPower.getText().toString());
                        break;
                }
                ControlValue();
                return true;
            };
            EditPower.setOnEditorActionListener(writeListener);


            // Every bar change, including calls to setProgress from the checkbox branch and from
            // onActivityResult, re-runs ControlInterface. This keeps the labels and enabled flags
            // in step with the progress.
            seekBarKP.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {} //когда начинает трогать

                public void onStopTrackingTouch(SeekBar seekBar) {} // когда уже перестаёт

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    //когда продолжает менять

                    ControlInterface();
                }
            });
            seekBarKI.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {} //когда начинает трогать

                public void onStopTrackingTouch(SeekBar seekBar) {} // когда уже перестаёт

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    //когда продолжает менять

                    ControlInterface();
                }
            });
            seekBarKD.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {} //когда начинает трогать

                public void onStopTrackingTouch(SeekBar seekBar) {} // когда уже перестаёт

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    //когда продолжает менять

                    ControlInterface();
                }
            });
            seekBarPIDTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {} //когда начинает трогать

                public void onStopTrackingTouch(SeekBar seekBar) {} // когда уже перестаёт

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    //когда продолжает менять

                    ControlInterface();
                }
            });
            seekBarPressEMU.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {} //когда начинает трогать

                public void onStopTrackingTouch(SeekBar seekBar) {} // когда уже перестаёт

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    //когда продолжает менять

                    ControlInterface();
                }
            });
            seekBarDeltaEMU.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {} //когда начинает трогать

                public void onStopTrackingTouch(SeekBar seekBar) {} // когда уже перестаёт

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    //когда продолжает менять

                    ControlInterface();
                }
            });

        } catch (Exception e)
        {
            // A failure during setup is only printed, and the dialog is still built with whatever
            // controls were bound.
            e.printStackTrace();
        }

        // The first refresh sets the labels, the power box and the PID enabled state from the
        // parsed tag.
        ControlInterface();
        // OK routes to this fragment's onClick. Cancel has no handler and just closes the dialog.
        builder.setView(this.form)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The result names its target bar in NameValue. The signed KP, KI and KD values get
            // the 128 offset back, while time and pressure values are set as they are. An unknown
            // name changes nothing, and null data or a missing name lands in the catch block.
            int sv=data.getIntExtra("ValueVal",0);
            String s=data.getStringExtra("NameValue");

            if (s.equals("seekBarKP")) {
                seekBarKP.setProgress(sv+128);
            }
            if (s.equals("seekBarKI")) {
                seekBarKI.setProgress(sv+128);
            }
            if (s.equals("seekBarKD")) {
                seekBarKD.setProgress(sv+128);
            }
            if (s.equals("seekBarPIDTime")) {
                seekBarPIDTime.setProgress(sv);
            }
            if (s.equals("seekBarPressEMU")) {
                seekBarPressEMU.setProgress(sv);
            }
            if (s.equals("seekBarDeltaEMU")) {
                seekBarDeltaEMU.setProgress(sv);
            }

            ControlValue();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Вызывается при нажатии на кнопку OK
     * @param dialog активный диалог
     * @param which какая кнопка
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // A power typed but never confirmed with an editor action is still picked up here.
        // ControlValue then clamps it to 0..32000 before it is sent.
        MaxPower= MainActivity.MyValue(EditPower.getText().toString());

        ControlValue();

        // The host is recognised by its upper-cased toString. Any other activity receives nothing
        // from OK. The coefficients go out with the 128 offset removed, MaxPower is truncated to
        // int, and the pressure bars' raw progress is passed as it is.
        if (getActivity().toString().toUpperCase(Locale.ROOT).contains("RECTIFICATIONACTIVITY")) {
            ((RectificationActivity) getActivity()).okClickedPID(0, seekBarKP.getProgress() - 128,  seekBarKI.getProgress() - 128,  seekBarKD.getProgress() - 128,  seekBarPIDTime.getProgress(),(int) MaxPower, seekBarPressEMU.getProgress(), seekBarDeltaEMU.getProgress());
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
        // Unregisters this dialog from MainActivity's shared mForms collection when its view is
        // torn down.
        MainActivity.mForms.remove(this);
    }

    /**
     * Интерфейс
     */
    public interface OnLinkItemSelectedListener {
        void onItemSelected(String link);
    }

}
