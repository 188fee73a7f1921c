/*
 * Holds a static map from MTS publication ids to their linked MyNews publications; parse rebuilds
 * it as a whole, and lookups go by MTS id or by MyNews id.
 */
package com.quavazo.mynews360.logic;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * Links between the portal's (MTS) publication ids and MyNews e-edition publications, from the
 * portal settings' "PublicationList": [{"Id": mts publication id, "MyNewsId": MyNews publication id}].
 */
public final class MTSPublicationLinks
{
    /**
     * Replaced by a new map on each successful parse and never changed in place.
     */
    private static Map<Long, LinkedPublication> _links = new HashMap<>();

    private MTSPublicationLinks() { }

    /**
     * Replaces the links only when the whole list reads, so a bad entry keeps the previous ones.
     */
    public static void parse(JsonArray publicationList) throws JSONException
    {
        Map<Long, LinkedPublication> links = new HashMap<>();
        for (JsonObject o : publicationList)
            links.put(o.getLong("Id"), new LinkedPublication(o.getString("MyNewsId")));
        _links = links;
    }

    /**
     * MyNews ids are compared ignoring case.
     */
    public static boolean hasLinkFor(String publicationId)
    {
        // A linear scan over all links, in which a null publicationId matches nothing.
        for (LinkedPublication publication : _links.values())
        {
            if (publication.getId().equalsIgnoreCase(publicationId))
                return true;
        }
        return false;
    }

    /**
     * Null when the MTS publication is linked to none.
     */
    public static LinkedPublication getPublication(long mtsPublicationId)
    {
        // The id is boxed to a Long key to match the map.
        return _links.get(mtsPublicationId);
    }

    public static class LinkedPublication
    {
        private final String _id;

        private LinkedPublication(String id)
        {
            _id = id;
        }

        /**
         * The MyNews publication id.
         */
        public String getId() { return _id; }
    }
}
