// Stand-in for the Ad Manager ad listener (play-services-ads, whose ad service can't be had here): the
// callbacks the app overrides; each does nothing unless overridden.
package com.google.android.gms.ads;

public class AdListener
{
    public void onAdClosed() { }

    public void onAdFailedToLoad(int errorCode) { }

    public void onAdLeftApplication() { }

    public void onAdOpened() { }

    public void onAdLoaded() { }
}
