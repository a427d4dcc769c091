// Stand-in for Google Mobile Ads' AdView: a banner view that shows no ad. Its settings are
// accepted and loadAd fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
    public AdView(Context context)
    {
        super(context);
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    public void setAdSize(AdSize adSize)
    {
    }

    /** Nothing is fetched; the view stays empty. */
    public void loadAd(AdRequest request)
    {
    }
}
