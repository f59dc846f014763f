/*
 * Keeps eight parallel rows of angle, temperature and power plus a row count, renders them as text
 * lines, and lets the user change the count and edit single rows. Values start as set on the
 * public fields or as loaded by a result with code 102. After every change, ControlValue clamps
 * the count to 1..8 and redraws the form. On OK the values are converted to integers, with
 * positive temperatures in tenths, and delivered to whichever host activity is showing the dialog.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Edits up to eight fraction rows (angle, temperature, power) and the active row count. Tapping a
 * row opens CustomDialogEditFractionDist for it, and OK sends everything to
 * DistillationActivFrac.okClickedFraction (NBKActivity.okClickedFraction on the NBK screen).
 */
public class CustomDialogFractionDist extends DialogFragment
        implements DialogInterface.OnClickListener {

    String myTag;

    private View form = null;

    /**
     * editCount is null until onCreateDialog has run, so earlier calls only leave the fields
     * updated. With a count of 3, rows 0 to 2 are enabled and 3 to 7 disabled. A fractional count
     * such as 2.5 enables rows 0 to 2 and then disables from (int) 2.5 = 2, so row 2 ends up
     * disabled.
     */
    public void ContolInterface() {
        if (editCount == null) return;
        ControlValue();
        // only the first CountFractionDist rows are editable
        for (int i = 0; i < CountFractionDist; i++)
            tempCHIM[i].setEnabled(true);
        for (int i = (int) CountFractionDist; i < 8; i++)
            tempCHIM[i].setEnabled(false);
    }

    public void ControlValue() {
        if(editCount==null) return;
        //noinspection TryWithIdenticalCatches
        try {
            // This clamp is what bounds the plus and minus buttons: pressing minus at 1 gives 0,
            // which is turned back into 1 here.
            if (CountFractionDist < 1) CountFractionDist = 1;
            if (CountFractionDist > 8) CountFractionDist = 8;
            // The count field is display-only; the buttons and checkboxes are how the count
            // changes.
            editCount.setEnabled(false);
            editCount.setText(MainActivity.MyFormat(CountFractionDist, 0));
            // Both boxes are cleared first and then set only for a count of exactly 2 or exactly
            // 3, so at most one is ticked.
            checkBoxKlp.setChecked(false);
            checkBoxKlp3.setChecked(false);
            if (CountFractionDist == 2) checkBoxKlp.setChecked(true);
            if (CountFractionDist == 3) checkBoxKlp3.setChecked(true);
            for (int i = 0; i < 8; i++) {
                // Row numbers appear 1-based, and fields are padded to fixed widths using the
                // default locale's number format.
                String tempChim = String.format("%2.0f %3.0f° %5.1f°C %7.0fW",
                        (double) i + 1, AngleFractionDist[i],
                        TempFractionDist[i], PowerFractionDist[i]);

                // A negative temperature switches to a resource format that receives its absolute
                // value, e.g. -78.4 is passed as 78.4. A temperature of exactly 125 then replaces
                // the line with a format that omits the temperature.
                if (TempFractionDist[i] < 0)
                    tempChim = String.format(getString(R.string.textFractionFormat1),
                            (double) i + 1, AngleFractionDist[i],
                            -TempFractionDist[i], PowerFractionDist[i]);

                if (TempFractionDist[i] == 125)
                    tempChim = String.format(getString(R.string.textFractionFormat2),
                            (double) i + 1, AngleFractionDist[i],
                            PowerFractionDist[i]);
                tempCHIM[i].setText(tempChim);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String NameParam;
    double ValueMax = 0;
    double ValueMin = 0;
    boolean ValueEnd = false;
    String Value;
    double ValueAdd;
    double ValueDivide;

    /**
     * Parallel arrays indexed 0..7 by row; the displayed row number is the index plus 1.
     */
    public double[] TempFractionDist = new double[8];
    public double[] PowerFractionDist = new double[8];
    public double[] AngleFractionDist = new double[8];
    double CountFractionDist;

    TextView[] tempCHIM = new TextView[8];
    EditText editCount;
    String tCHIM;
    String pCHIM;
    String aCHIM;
    CheckBox checkBoxKlp;
    CheckBox checkBoxKlp3;
    DialogFragment dlgeditFraction;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout form = (LinearLayout) inflater.inflate(R.layout.input_fraction_dist, null, false);
        int wp = getActivity().getIntent().getIntExtra("fontProc", 100);
        int wOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
        int wPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
        wp = wp * wPixels / wOriginal;
        if (wp != 100)
            MainActivity.setFontProc(form, wp);
        this.form = form;
        // One editor instance is created each time the dialog is built and is reused for every row
        // tap.
        dlgeditFraction = new CustomDialogEditFractionDist();
        //noinspection TryWithIdenticalCatches
        try {
            LinearLayout countFrDistEditLayout = form.findViewById(R.id.editCountFrDist);
            editCount = countFrDistEditLayout.findViewById(R.id.editVal1);
            editCount.setHint(R.string.textCountFraction);
            btnPlus = countFrDistEditLayout.findViewById(R.id.buttonPlus1);
            btnMinus = countFrDistEditLayout.findViewById(R.id.buttonMinus1);

            checkBoxKlp = form.findViewById(R.id.checkBoxKlpFD);
            checkBoxKlp3 = form.findViewById(R.id.checkBoxKlp3);

            tempCHIM[0] = form.findViewById(R.id.textView01fd);
            tempCHIM[1] = form.findViewById(R.id.textView02fd);
            tempCHIM[2] = form.findViewById(R.id.textView03fd);
            tempCHIM[3] = form.findViewById(R.id.textView04fd);
            tempCHIM[4] = form.findViewById(R.id.textView05fd);
            tempCHIM[5] = form.findViewById(R.id.textView06fd);
            tempCHIM[6] = form.findViewById(R.id.textView07fd);
            tempCHIM[7] = form.findViewById(R.id.textView08fd);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // handle button clicks
        View.OnClickListener listener = view -> {
            // Each branch only adjusts the count; the ContolInterface call after the switch clamps
            // it and redraws. Ticking a box forces the count to 2 or 3, and unticking it while the
            // count still matches sets 4. For example, count 5, then tick and untick Klp, gives 2
            // and then 4.
            switch (view.getId()) {
                case R.id.buttonPlus1:
                    CountFractionDist = CountFractionDist + 1;
                    break;
                case R.id.buttonMinus1:
                    CountFractionDist = CountFractionDist - 1;
                    break;
                case R.id.checkBoxKlpFD:
                    if (checkBoxKlp.isChecked()) {
                        if (CountFractionDist != 2) CountFractionDist = 2;
                    } else if (CountFractionDist == 2) CountFractionDist = 4;
                    break;
                case R.id.checkBoxKlp3:
                    if (checkBoxKlp3.isChecked()) {
                        if (CountFractionDist != 3) CountFractionDist = 3;
                    } else if (CountFractionDist == 3) CountFractionDist = 4;
                    break;
                default:
                    try {
                        // Row tags are treated as 1-based row numbers because openFractionDist
                        // subtracts 1. Disabled rows do not fire this listener.
                        int rowNum = MainActivity.MyValueI(view.getTag().toString());
                        openFractionDist(rowNum);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            ContolInterface();
        };
        for (int i = 0; i < 8; i++)
            tempCHIM[i].setOnClickListener(listener);

        btnPlus.setOnClickListener(listener);
        btnMinus.setOnClickListener(listener);
        checkBoxKlp.setOnClickListener(listener);
        checkBoxKlp3.setOnClickListener(listener);

        TextView.OnEditorActionListener listener2 = (view, actionId, event) -> {

            switch (view.getId()) {

                case R.id.editVal1:
                    // The typed count may be fractional. Only ControlValue runs afterwards, so row
                    // enabling catches up at the next ContolInterface call; returning true
                    // consumes the action.
                    CountFractionDist = MainActivity.MyValue(editCount.getText().toString());
                default:
                    // Do nothing
            }
            ControlValue();
            return true;
        };
        editCount.setOnEditorActionListener(listener2);

        ContolInterface();

        return builder
                .setTitle(NameParam)
                .setView(form)
                        // Add action buttons
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

    }

    Button btnPlus;
    Button btnMinus;


    public void openFractionDist(int num) {
        // This target and request code 1 route the editor's result into onActivityResult below.
        dlgeditFraction.setTargetFragment(CustomDialogFractionDist.this, 1);
        FragmentManager fragManager = getFragmentManager();
        // The tag sent has the form row;angle;power;temperature using Double text, e.g. row 2 with
        // 45, 1500 and 78.4 gives "2;45.0;1500.0;78.4"; a num outside 1..8 throws before the
        // editor opens.
        String fragmentName = num + ";" + AngleFractionDist[num - 1] +
                ";" + PowerFractionDist[num - 1] +
                ";" + TempFractionDist[num - 1];
        MainActivity.ShowDialog(fragManager, dlgeditFraction, fragmentName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // Here NumStr indexes the arrays directly, as 0..7.
            int NumStr = data.getIntExtra("NumStr", 0);
            TempFractionDist[NumStr] = data.getDoubleExtra("temp", 0);
            PowerFractionDist[NumStr] = data.getDoubleExtra("Power", 0);
            AngleFractionDist[NumStr] = data.getDoubleExtra("Angle", 0);
            ContolInterface();
        }
        if (resultCode == 102) {
            // Result code 102 reloads the whole set as integers. Positive temperatures arrive in
            // tenths, e.g. 784 becomes 78.4, while zero or negative values are kept unscaled.
            CountFractionDist = data.getIntExtra("CountFractionDist", 0);
            for (int i = 0; i < 8; i++) {
                TempFractionDist[i] = data.getIntExtra("TempFractionDist" + i, 0);
                if (TempFractionDist[i] > 0) TempFractionDist[i] = TempFractionDist[i] / 10.0;
                PowerFractionDist[i] = data.getIntExtra("PowerFractionDist" + i, 0);
                AngleFractionDist[i] = data.getIntExtra("AngleFractionDist" + i, 0);
            }
            ContolInterface();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // create intent to deliver some kind of result data
        Intent result = new Intent();

        result.putExtra("CountFractionDist", (int) CountFractionDist);

        for (int i = 0; i < 8; i++) {
            // Mirrors the decoding above: positive temperatures are sent in tenths and truncated,
            // e.g. 78.46 becomes 784. Other temperatures, powers, angles and the count are
            // truncated toward zero, so -78.4 goes out as -78 and a count of 2.5 as 2.
            if (TempFractionDist[i] > 0)
                result.putExtra("TempFractionDist" + i,
                        (int) (TempFractionDist[i] * 10.0));
            else
                result.putExtra("TempFractionDist" + i, (int) TempFractionDist[i]);

            result.putExtra("PowerFractionDist" + i, (int) PowerFractionDist[i]);
            result.putExtra("AngleFractionDist" + i, (int) AngleFractionDist[i]);
        }
        // The host must be NBKActivity or DistillationActivFrac; any other host fails the cast.
        if (getActivity() instanceof NBKActivity) ((NBKActivity) getActivity()).okClickedFraction(result); else
        ((DistillationActivFrac) getActivity())
                .okClickedFraction(result);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }


    public interface OnLinkItemSelectedListener {
        void onItemSelected(String url);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes this dialog from MainActivity.mForms when its view is destroyed.
        MainActivity.mForms.remove(this);
    }
}
