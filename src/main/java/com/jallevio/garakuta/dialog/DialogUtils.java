package com.jallevio.garakuta.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class DialogUtils {
    /**
     * Shows the dialog, tagged with its class name.
     */
    public static void showDialogFragment(FragmentManager manager, DialogFragment fragment) {
        fragment.show(manager, fragment.getClass().getSimpleName());
    }
}
