// Stand-in for the Ad Manager ad request (play-services-ads): the stand-in's placeholder ads are not targeted,
// so the builder takes the app's custom targeting and keeps none of it.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest
{
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static final class Builder
    {
        public Builder addCustomTargeting(String key, String value)
        {
            return this;
        }

        public PublisherAdRequest build()
        {
            return new PublisherAdRequest();
        }
    }
}
