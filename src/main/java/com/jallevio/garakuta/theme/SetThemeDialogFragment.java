package com.jallevio.garakuta.theme;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

/**
 * Lists the themes in MaterialTheme.getThemeList() order with the current one checked. Picking
 * one calls mSingleChoiceOnClickListener with its index and closes the dialog.
 */
public class SetThemeDialogFragment extends DialogFragment {
    private static final String KEY_ARG_CURRENT_THEME = "KEY_ARG_CURRENT_THEME";

    // A plain field, so it is lost if the fragment is re-created.
    public DialogInterface.OnClickListener mSingleChoiceOnClickListener;

    public static SetThemeDialogFragment newInstance(MaterialTheme currentTheme) {
        SetThemeDialogFragment fragment = new SetThemeDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ARG_CURRENT_THEME, currentTheme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialTheme currentTheme = (MaterialTheme) requireArguments().getSerializable(KEY_ARG_CURRENT_THEME);

        List<MaterialTheme> themes = MaterialTheme.getThemeList();
        String[] names = new String[themes.size()];
        for (int i = 0; i < themes.size(); i++) {
            names[i] = themes.get(i).getName();
        }
        // -1 checks nothing when the current theme is unknown.
        int checked = themes.indexOf(currentTheme);

        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        if (mSingleChoiceOnClickListener != null) {
                            mSingleChoiceOnClickListener.onClick(dialogInterface, index);
                        }
                        dismiss();
                    }
                })
                .create();
    }
}
