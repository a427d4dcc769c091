/*
 * Builds a two-button question dialog from public fields that the caller fills in before showing
 * it. onCreateDialog reads mMessage and both listeners once and hands them to an AlertDialog, with
 * the button labels taken from string resources.
 */
package com.jallevio.garakuta.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jallevio.garakuta.commonlib.R;

/**
 * Set mMessage and the listeners before showing. A null listener only closes the dialog.
 */
public class DialogQuestion extends DialogFragment {
    public String mMessage;
    public DialogInterface.OnClickListener mOkClickListener;
    public DialogInterface.OnClickListener mCancelClickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(mMessage)
                .setPositiveButton(getString(R.string.dialog_ok), mOkClickListener)
                .setNegativeButton(getString(R.string.dialog_cancel), mCancelClickListener);
        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing on pause keeps the dialog from being re-created later with its fields empty.
        dismiss();
    }
}
