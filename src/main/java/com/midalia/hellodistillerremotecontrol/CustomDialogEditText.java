/*
 * Shows a single text field and, on OK, passes the edited text to MainActivity.okClickedLocalIP.
 * The title and the starting text come from the "NameValue" and "InputValue" extras of the hosting
 * activity's intent. ControlValue is empty, so the ContolInterface call does nothing.
 */
package com.midalia.hellodistillerremotecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CustomDialogEditText extends DialogFragment
        implements DialogInterface.OnClickListener {

    String myTag;
    String InputValue;
    EditText editTextInput;
    String NameValue;

    private View form = null;
    int UprNasosNBK = 0;

    public void ContolInterface() {
        ControlValue();
    }

    public void ControlValue() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout form = (LinearLayout) inflater.inflate(R.layout.input_edit_text, null, false);
        int wp = getActivity().getIntent().getIntExtra("fontProc", 100);
        int wOriginal = getActivity().getIntent().getIntExtra("wOriginal", 100);
        int wPixels = getActivity().getIntent().getIntExtra("wPixels", 100);
        // Same integer font scaling as the other dialogs: fontProc times wPixels divided by
        // wOriginal, e.g. 120 * 720 / 1080 = 80.
        wp = wp * wPixels / wOriginal;
        if (wp != 100)
            MainActivity.setFontProc(form, wp);

        this.form = form;

        //noinspection TryWithIdenticalCatches
        try {
            myTag = getTag();

            editTextInput = form.findViewById(R.id.editTextInput);

            // Both values are read from the activity's intent rather than from fragment arguments,
            // so they reflect whatever intent started the host.
            NameValue = getActivity().getIntent().getStringExtra("NameValue");
            InputValue = getActivity().getIntent().getStringExtra("InputValue");

            editTextInput.setText(InputValue);

        } catch (Exception e) {
            e.printStackTrace();
        }

        ContolInterface();

        return builder
                .setTitle(NameValue)
                .setView(form)
                        // Add action buttons
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An empty title means OK sends nothing. NameValue must be present in the intent, since a
        // null value makes isEmpty throw, and the host must be a MainActivity for the cast below.
        if (NameValue.isEmpty()) {
        } else {
            ((MainActivity) getActivity()).okClickedLocalIP(editTextInput.getText().toString());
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
        // Removes this dialog from MainActivity.mForms when its view is destroyed.
        MainActivity.mForms.remove(this);
    }
}
