// Stand-in for Google Mobile Ads' InitializationStatus: what MobileAds.initialize reports when it
// is done. The stand-in has no ad networks, so there is nothing to ask it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus
{
}
