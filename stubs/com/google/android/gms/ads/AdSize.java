// Stand-in for Google Mobile Ads' AdSize: the size asked for a banner. No ad is ever drawn, so the
// stand-in keeps no dimensions.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize
{
    private AdSize()
    {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp)
    {
        return new AdSize();
    }
}
