// Stand-in for Google Mobile Ads' MobileAds: nothing is set up and nothing is fetched; initialize
// only reports that it is done.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{
    private MobileAds()
    {
    }

    /** Calls the listener once, on the main thread. */
    public static void initialize(Context context, OnInitializationCompleteListener listener)
    {
        if (listener == null)
            return;
        InitializationStatus status = new InitializationStatus()
        {
        };
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }

    /** No requests are made, so the configuration has nothing to change. */
    public static void setRequestConfiguration(RequestConfiguration configuration)
    {
    }
}
