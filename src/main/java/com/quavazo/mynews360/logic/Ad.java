/*
 * Holds one ad placement after AdSpot has filled in its placeholders, and builds Ad Manager
 * requests from it. Only code in this package can create an Ad.
 */
package com.quavazo.mynews360.logic;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.util.Map;

/**
 * One resolved Ad Manager placement: unit id, size and custom targeting, placeholders filled in.
 */
public class Ad
{
    private final String _unitId;
    private final AdSize _size;
    private final Map<String, String> _targets;

    /**
     * AdSpot.toAd passes a new targets map for each Ad, so this map is not shared with the spot.
     */
    Ad(String unitId, AdSize size, Map<String, String> targets)
    {
        _unitId = unitId;
        _size = size;
        _targets = targets;
    }

    public String getUnitId() { return _unitId; }

    public AdSize getSize() { return _size; }

    public Map<String, String> getTargets() { return _targets; }

    /**
     * A new request carrying the targets as custom targeting.
     */
    public PublisherAdRequest getRequest()
    {
        // Each call builds a fresh request with one custom targeting entry per target. An empty
        // map gives a request without targeting.
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        for (Map.Entry<String, String> target : _targets.entrySet())
            builder.addCustomTargeting(target.getKey(), target.getValue());
        return builder.build();
    }
}
