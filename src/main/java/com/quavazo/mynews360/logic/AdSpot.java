/*
 * Describes one ad placement and turns it into an Ad. fromJson reads the custom config array, and
 * AdSettings builds the other spots from unit ids. toAd copies the targets and fills placeholders
 * into them and into the unit id. Package-private getters let AdSettings look spots up by name and
 * read the rotation.
 */
package com.quavazo.mynews360.logic;

import com.google.android.gms.ads.AdSize;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One ad placement, from the portal's custom config "ad_settings" or from the portal settings' unit
 * ids. A config entry looks like
 * {"spot": "team_sponsor", "ad_unit": "/1234/sports/%SPORT_NAME%", "width": 320, "height": 50,
 *  "targets": {"team": "%TEAM_NAME%"}, "rotation": 45}; "targets" and "rotation" are optional.
 * The unit id and target values may hold placeholders such as %TEAM_NAME%.
 */
public class AdSpot
{
    private final String _spot;
    private final String _unitId;
    private final AdSize _size;
    private final Map<String, String> _targets = new HashMap<>();
    private int _rotationSeconds = 0;

    AdSpot(String spot, String unitId, AdSize size)
    {
        _spot = spot;
        _unitId = unitId;
        _size = size;
    }

    public static List<AdSpot> fromJson(JsonArray adSettings) throws JSONException
    {
        List<AdSpot> spots = new ArrayList<>();
        // No exception is caught here, so if reading any entry throws JSONException the call ends
        // and no spots come back.
        for (JsonObject o : adSettings)
        {
            AdSpot spot = new AdSpot(o.getString("spot"), o.getString("ad_unit"), new AdSize(o.getInt("width"), o.getInt("height")));

            JsonObject targets = o.optJsonObject("targets");
            if (targets != null)
            {
                Iterator<String> keys = targets.keys();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    // Target values keep their placeholders and are filled on each toAd call.
                    spot._targets.put(key, targets.getString(key));
                }
            }

            // A missing rotation gives 0.
            spot._rotationSeconds = o.optInt("rotation", 0);
            spots.add(spot);
        }
        return spots;
    }

    String getSpot() { return _spot; }

    String getUnitId() { return _unitId; }

    int getRotationSeconds() { return _rotationSeconds; }

    /**
     * placeholders may be null; null values are skipped.
     */
    Ad toAd(Map<String, String> placeholders)
    {
        Map<String, String> targets = new HashMap<>();
        for (Map.Entry<String, String> target : _targets.entrySet())
            targets.put(target.getKey(), fill(target.getValue(), placeholders));
        return new Ad(fill(_unitId, placeholders), _size, targets);
    }

    private static String fill(String text, Map<String, String> placeholders)
    {
        if (placeholders == null)
            return text;
        for (Map.Entry<String, String> placeholder : placeholders.entrySet())
        {
            if (placeholder.getValue() != null)
                text = text.replace(placeholder.getKey(), placeholder.getValue());
        }
        return text;
    }
}
