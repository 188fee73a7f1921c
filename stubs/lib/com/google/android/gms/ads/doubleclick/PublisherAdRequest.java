// Stand-in for the Ad Manager ad request (play-services-ads): carries the custom targeting it was built with.
package com.google.android.gms.ads.doubleclick;

import java.util.HashMap;
import java.util.Map;

public final class PublisherAdRequest
{
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Map<String, String> _customTargeting;

    private PublisherAdRequest(Map<String, String> customTargeting)
    {
        _customTargeting = customTargeting;
    }

    public static final class Builder
    {
        private final Map<String, String> _customTargeting = new HashMap<String, String>();

        public Builder addCustomTargeting(String key, String value)
        {
            _customTargeting.put(key, value);
            return this;
        }

        public PublisherAdRequest build()
        {
            return new PublisherAdRequest(new HashMap<String, String>(_customTargeting));
        }
    }
}
