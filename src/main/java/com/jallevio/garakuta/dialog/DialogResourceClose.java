/*
 * Shows a caller-supplied view and title in an alert dialog with a single close button. The
 * fragment dismisses itself whenever it pauses, so the dialog does not stay open across a pause.
 */
package com.jallevio.garakuta.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jallevio.garakuta.commonlib.R;

public class DialogResourceClose extends DialogFragment {
    public View mView;
    public String mTitle = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(mView)
                .setTitle(mTitle)
                .setNegativeButton(getString(R.string.dialog_close), null);
        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();

        dismiss();
    }
}
