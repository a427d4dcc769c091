package com.jallevio.garakuta.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jallevio.garakuta.commonlib.R;

/**
 * Set mTitle and mMessage before showing; a null mTitle shows no title. Like DialogResourceClose,
 * the fields are not restored on re-creation, so the dialog closes when the host pauses.
 */
public class DialogMessage extends DialogFragment {
    public String mTitle;
    public String mMessage;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(getString(R.string.dialog_ok), null);
        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }
}
