package com.jallevio.garakuta.commonlib;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class FragmentBase extends Fragment {
    public void setTitle(String title) {
        // Nothing is changed while the fragment is detached.
        ActivityBase activity = (ActivityBase) getActivity();
        if (activity == null) {
            return;
        }
        activity.setTitle(title);
    }

    public void setHomeButtonEnabled(boolean is_show) {
        ActivityBase activity = (ActivityBase) getActivity();
        if (activity == null) {
            return;
        }
        activity.setHomeButtonEnabled(is_show);
    }

    /**
     * Called when the up arrow is tapped. Subclasses that leave the screen override this; the
     * base does nothing and returns false.
     */
    public boolean onBack() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
