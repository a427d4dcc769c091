// Stand-in for Google Mobile Ads' OnInitializationCompleteListener: called once when
// MobileAds.initialize is done.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener
{
    void onInitializationComplete(InitializationStatus status);
}
