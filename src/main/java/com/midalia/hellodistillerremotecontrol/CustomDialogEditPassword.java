/*
 * Shows a change-password dialog whose old-password field is prefilled from the fragment tag, and
 * passes both typed strings to MainActivity.okClickedChangePassword on OK. Fonts are scaled from
 * the same intent extras as the other edit dialog, and onDestroyView drops the fragment from
 * MainActivity.mForms.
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

public class CustomDialogEditPassword extends DialogFragment implements DialogInterface.OnClickListener {

    String  myTag;
    EditText editNewPassword,editOldPassword;

    private View form = null;

    int UprNasosNBK = 0;
    /**
     * Empty body, so ContolInterface has no effect in this dialog.
     */
    public void ControlValue() { }

    public void ContolInterface() {
        ControlValue();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate the layout for this fragment
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.input_edit_password, null,false);
        int fontProc=getActivity().getIntent().getIntExtra("fontProc",100);
        int wOriginal=getActivity().getIntent().getIntExtra("wOriginal",100);
        int wPixels=getActivity().getIntent().getIntExtra("wPixels",100);
        // Integer ratio of current to reference width times the font percentage, e.g. wPixels 540,
        // fontProc 100, wOriginal 720 gives 75, which shrinks the fonts.
        int fontProcAdd=(wPixels*fontProc/wOriginal);
        if (fontProcAdd!=100) {
            MainActivity.setFontProc(view,fontProcAdd);
        }
        form = view;
        try {
            // The fragment tag is used as the starting text of the old-password field.
            myTag = getTag() ;
            editNewPassword = (EditText) form.findViewById(R.id.editTextNewPassword);
            editOldPassword = (EditText) form.findViewById(R.id.editTextOldPassword);
            editOldPassword.setText(myTag);

        } catch (Exception e) {
            e.printStackTrace();
        }
        ContolInterface();
        return builder.setTitle(getString(R.string.textChangePassword))
                .setView(form)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((MainActivity) getActivity()).okClickedChangePassword(editOldPassword.getText().toString(),editNewPassword.getText().toString());
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes this dialog from the shared MainActivity.mForms collection when its view goes
        // away.
        MainActivity.mForms.remove(this);
    }
}
