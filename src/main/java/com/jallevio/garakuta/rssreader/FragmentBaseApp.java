/*
 * Helpers shared by the app's fragments for reaching the host ActivityMain. getActivityMain
 * returns null when the fragment has no activity or a host of another type, and getDB passes that
 * null on instead of throwing.
 */
package com.jallevio.garakuta.rssreader;

import androidx.fragment.app.FragmentActivity;

import com.jallevio.garakuta.commonlib.FragmentBase;
import com.jallevio.garakuta.rssreader.data.DBRSSReader;

public class FragmentBaseApp extends FragmentBase {
    private final String TAG = "FragmentBase";

    public ActivityMain getActivityMain()
    {
        FragmentActivity fa = getActivity();

        if( !(fa instanceof ActivityMain) ) return null;

        return (ActivityMain)fa;
    }

    public DBRSSReader getDB()
    {
        ActivityMain a = getActivityMain();
        if( a == null ) return null;

        return a.getDB();
    }

    /**
     * Needs a current ActivityMain host that has a support action bar.
     */
    public void setDisplayShowTitleEnabled(boolean is_enable)
    {
        getActivityMain().getSupportActionBar().setDisplayShowTitleEnabled(is_enable);
    }

}
