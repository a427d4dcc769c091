// Stand-in for Google Mobile Ads' RequestConfiguration: global ad request settings. The stand-in
// takes none.
package com.google.android.gms.ads;

public class RequestConfiguration
{
    private RequestConfiguration()
    {
    }

    public static class Builder
    {
        public RequestConfiguration build()
        {
            return new RequestConfiguration();
        }
    }
}
