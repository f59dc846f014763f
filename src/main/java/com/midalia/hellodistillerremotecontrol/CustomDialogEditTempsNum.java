/*
 * Shows five sensor labels, each paired with a spinner that picks one of five role strings, and
 * returns the chosen role index for every row. The fragment tag used when showing the dialog
 * carries the starting indices as semicolon-separated numbers. onCreateDialog parses and clamps
 * them, then preselects the spinners. Pressing OK reads each spinner back, packs the indices into
 * an Intent as extras "tempNum0" to "tempNum4" and hands it to the hosting MainActivity through
 * okClickedtempsNum. ControlValue is empty here, so each ContolInterface call from the listeners
 * and lifecycle methods has no visible effect.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class CustomDialogEditTempsNum extends DialogFragment
        implements DialogInterface.OnClickListener {
    /**
     * Row count for every array and loop below; it also equals the five entries of dt2str, so a
     * valid role index is 0 to 4.
     */
    public static final int MAX_DS18B20 = 5;

    String myTag;

    private View form = null;

    public void ContolInterface() {
        ControlValue();
    }

    public void ControlValue() {
    }

    public String NameParam;
    double ValueMax = 0;
    double ValueMin = 0;
    String Value;
    double ValueAdd;
    double ValueDivide;

    /**
     * Per-row index into the role list, written from the tag when the dialog is built and from the
     * spinners when OK is pressed.
     */
    public int[] ds1820_nums = new int[MAX_DS18B20];
    TextView[] tempNums = new TextView[MAX_DS18B20];
    Spinner[] tempNumSpin = new Spinner[MAX_DS18B20];

    public void openFractionDist(int num) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout form;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        form = (LinearLayout) inflater.inflate(R.layout.input_temps_num, null, false);

        // The font percentage is scaled by the ratio of current to reference width in integer
        // arithmetic, e.g. fontProc 100, wPixels 540 and wOriginal 1080 give 50; a wOriginal of 0
        // would throw ArithmeticException here, outside the try.
        int wp = getActivity().getIntent().getIntExtra("fontProc", 100);
        int wOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
        int wPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
        wp = wp * wPixels / wOriginal;
        if (wp != 100)
            MainActivity.setFontProc(form, wp);

        this.form = form;

        String[] dt2str = {
                getString(R.string.text1Kub),
                getString(R.string.text2Def),
                getString(R.string.text3TSA),
                getString(R.string.text4Dt),
                getString(R.string.text5Dt),
        };

        //noinspection TryWithIdenticalCatches
        try {

            // The padding guarantees at least five fields after splitting, so a short tag such as
            // "2;1" becomes "2;1;0;0;0;0;0;0" and yields indices 2, 1, 0, 0, 0.
            myTag = getTag() + ";0;0;0;0;0;0";
            String[] strArray = myTag.split(";");

            ds1820_nums[0] = MainActivity.MyValueI(strArray[0]);
            ds1820_nums[1] = MainActivity.MyValueI(strArray[1]);
            ds1820_nums[2] = MainActivity.MyValueI(strArray[2]);
            ds1820_nums[3] = MainActivity.MyValueI(strArray[3]);
            ds1820_nums[4] = MainActivity.MyValueI(strArray[4]);
            for (int i = 0; i < MAX_DS18B20; i++) {
                // Any index outside 0..4 falls back to the row's own position, e.g. a 7 in the
                // fourth field becomes 3, so setSelection below always gets a valid position.
                if (ds1820_nums[i] < 0 || ds1820_nums[i] > MAX_DS18B20 - 1)
                    ds1820_nums[i] = i;
            }

            tempNums[0] = form.findViewById(R.id.textView01);
            tempNums[1] = form.findViewById(R.id.textView02);
            tempNums[2] = form.findViewById(R.id.textView03);
            tempNums[3] = form.findViewById(R.id.textView04);
            tempNums[4] = form.findViewById(R.id.textView05);

            // One adapter backs all five spinners, so they all list the same roles in the same
            // order.
            ArrayAdapter<String> adapterTS =
                    new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, dt2str);
            adapterTS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            tempNumSpin[0] = form.findViewById(R.id.spinnerNum01);
            tempNumSpin[0].setAdapter(adapterTS);
            tempNumSpin[0].setPrompt(getString(R.string.textTempDt1));
            tempNumSpin[0].setSelection(ds1820_nums[0]);
            // The row number stored as the tag lets the shared selection listener find which
            // spinner fired.
            tempNumSpin[0].setTag(0);

            tempNumSpin[1] = form.findViewById(R.id.spinnerNum02);
            tempNumSpin[1].setAdapter(adapterTS);
            tempNumSpin[1].setPrompt(getString(R.string.textTempDt2));
            tempNumSpin[1].setSelection(ds1820_nums[1]);
            tempNumSpin[1].setTag(1);

            tempNumSpin[2] = form.findViewById(R.id.spinnerNum03);
            tempNumSpin[2].setAdapter(adapterTS);
            tempNumSpin[2].setPrompt(getString(R.string.textTempDt3));
            tempNumSpin[2].setSelection(ds1820_nums[2]);
            tempNumSpin[2].setTag(2);

            tempNumSpin[3] = form.findViewById(R.id.spinnerNum04);
            tempNumSpin[3].setAdapter(adapterTS);
            tempNumSpin[3].setPrompt(getString(R.string.textTempDt4));
            tempNumSpin[3].setSelection(ds1820_nums[3]);
            tempNumSpin[3].setTag(3);

            tempNumSpin[4] = form.findViewById(R.id.spinnerNum05);
            tempNumSpin[4].setAdapter(adapterTS);
            tempNumSpin[4].setPrompt(getString(R.string.textTempDt5));
            tempNumSpin[4].setSelection(ds1820_nums[4]);
            tempNumSpin[4].setTag(4);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // handle button clicks
        View.OnClickListener listener = view -> {
            switch (view.getId()) {
                case R.id.checkBoxKlp:
                    break;
                default:
                    try {
                        MainActivity.MyValueI(view.getTag().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            ContolInterface();
        };
        AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // An item in the spinner was selected.
                String item = (String) parent.getItemAtPosition(position);
                ContolInterface();
                //noinspection TryWithIdenticalCatches
                try {
                    // colour the shown item like the sensor label it is bound to
                    int ind = (int) parent.getTag();
                    // Child 0 of a spinner is the view showing the current item. It takes the text
                    // colours of the label whose index equals the selection, because ArrayAdapter
                    // reports an item's position as its id; e.g. choosing the fifth role colours
                    // the item like tempNums[4].
                    TextView tv = (TextView) parent.getChildAt(0);
                    tv.setTextColor(tempNums[(int) tempNumSpin[ind].getSelectedItemId()].getTextColors());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
                ContolInterface();
            }
        };
        // Listeners are attached only after the try block above has filled both arrays.
        for (int i = 0; i < MAX_DS18B20; i++) {
            tempNums[i].setOnClickListener(listener);
            tempNumSpin[i].setOnItemSelectedListener(listener2);
        }

        ContolInterface();

        return builder
                .setTitle(NameParam)
                .setView(form)
                        // Add action buttons
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Neither result code changes any state here; both only re-run the empty control pass.
        if (resultCode == Activity.RESULT_OK) {
            data.getIntExtra("NumStr", 0);

            ContolInterface();
        }
        if (resultCode == 102) {
            ContolInterface();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // create intent to deliver some kind of result data
        Intent result = new Intent();
        for (int i = 0; i < MAX_DS18B20; i++) {
            // getSelectedItemId equals the selected position for an ArrayAdapter, so each stored
            // value is an index 0..4 into the role list.
            ds1820_nums[i] = (int) tempNumSpin[i].getSelectedItemId();
        }
        for (int i = 0; i < MAX_DS18B20; i++) {
            result.putExtra("tempNum" + i, ds1820_nums[i]);
        }
        ((MainActivity) getActivity())
                .okClickedtempsNum(result);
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
        // Drops this dialog from the shared MainActivity.mForms collection once its view is gone.
        MainActivity.mForms.remove(this);
    }
}
