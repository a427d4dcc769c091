// Stand-in for the rateapp2021 library's RateThisApp: counts launches and, once enough days and
// launches have passed, asks the user to rate the app in its store.
package com.alexto.rateapp2021;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

public class RateThisApp
{
    private static final String PREFS_NAME = "rateapp2021_stub";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch_time";
    private static final String KEY_NEVER_ASK = "never_ask";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static Config sConfig;

    private RateThisApp()
    {
    }

    /** When to ask: at least {@code days} since the first launch and at least {@code launches} launches. */
    public static class Config
    {
        final int days;
        final int launches;

        public Config(int days, int launches)
        {
            this.days = days;
            this.launches = launches;
        }
    }

    public static void init(Config config)
    {
        sConfig = config;
    }

    /** Counts one launch; the first one also records the time. */
    public static void onCreate(Context context)
    {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_FIRST_LAUNCH))
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        editor.putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1);
        editor.apply();
    }

    /**
     * Shows the rating dialog when both thresholds of the Config given to init are met and the
     * user has not rated or declined. The context must be an activity with an AppCompat theme.
     * Returns true when the dialog was shown.
     */
    public static boolean showRateDialogIfNeeded(Context context)
    {
        SharedPreferences prefs = prefs(context);
        if (sConfig == null || prefs.getBoolean(KEY_NEVER_ASK, false) || !prefs.contains(KEY_FIRST_LAUNCH))
            return false;
        long first = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (prefs.getInt(KEY_LAUNCH_COUNT, 0) < sConfig.launches
                || System.currentTimeMillis() - first < sConfig.days * DAY_MS)
            return false;

        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you take a moment to rate it?")
                .setPositiveButton("Rate now", (dialog, which) ->
                {
                    prefs.edit().putBoolean(KEY_NEVER_ASK, true).apply();
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName()));
                    try
                    {
                        context.startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // No store app on this device; there is nothing to open.
                    }
                })
                .setNeutralButton("Later", (dialog, which) ->
                        // Counting starts again as on the first launch.
                        prefs.edit().remove(KEY_LAUNCH_COUNT).remove(KEY_FIRST_LAUNCH).apply())
                .setNegativeButton("No, thanks", (dialog, which) ->
                        prefs.edit().putBoolean(KEY_NEVER_ASK, true).apply())
                .show();
        return true;
    }

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
