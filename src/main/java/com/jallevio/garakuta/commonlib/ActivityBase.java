package com.jallevio.garakuta.commonlib;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ActivityBase extends AppCompatActivity {
    /**
     * Shows or hides the up arrow on the support action bar. Does nothing without one.
     */
    public void setHomeButtonEnabled(boolean is_show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(is_show);
        actionBar.setHomeButtonEnabled(is_show);
    }
}
