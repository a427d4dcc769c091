package com.jallevio.garakuta.commonlib;

import android.view.View;

public class UtilityView {
    private static final long PREVENT_INPUT_MILLIS = 500;

    /**
     * Disables the view and enables it again after a short delay, so a double tap is handled once.
     */
    public static void preventInput(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, PREVENT_INPUT_MILLIS);
    }
}
