package com.jallevio.garakuta.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Set mTitle, mItems and mOkClickListener before showing. The listener gets the index of the
 * picked item, and picking closes the dialog.
 */
public class DialogSelectItems extends DialogFragment {
    public String mTitle;
    public String[] mItems;
    public DialogInterface.OnClickListener mOkClickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setItems(mItems, mOkClickListener);
        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }
}
