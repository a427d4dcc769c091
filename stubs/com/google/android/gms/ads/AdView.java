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

    /** Takes the width offered and no height, as no banner is shown. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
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
