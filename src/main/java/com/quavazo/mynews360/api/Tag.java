/*
 * Builds Tag records from server JSON, either from a JsonObject tree or by streaming tokens from a
 * Jackson JsonParser. The single-object parsers read each field into locals and copy them onto the
 * new Tag only after reading ends, so a failure gives null instead of a half-filled Tag. The list
 * parsers call the single-object ones for each element. The streaming list parser hands each
 * START_OBJECT to parseJackson, which must start just after that token and returns once it has
 * consumed the matching END_OBJECT. Callers then read values only through the getters.
 */
package com.quavazo.mynews360.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.TagType;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;

public class Tag {
    private static final String TAG = ":Tag:";

    /**
     * These zero, null and empty-string defaults are what parseJackson keeps for any key the
     * stream lacks; parse(JsonObject) either sets every field or returns null.
     */
    protected long _id = 0;
    protected long _entityId = 0;
    protected long _writerId = 0;
    protected long _itemId = 0;
    protected long _linkId = 0;
    protected TagType _itemType = null;
    protected TagType _linkType = null;
    protected boolean _deleted = false;

    protected long _portalId = 0;
    protected boolean _isMediaTag = false;
    protected long _getItemCreatorId = 0;
    protected long _getItemEntityId = 0;

    protected String _getTitle = "";
    protected String _getHyperLink = "";
    protected String _getLinkTitle = "";
    protected String _getLinkHyperLink = "";

    /**
     * Every key is read with the strict getters, so if any one of them throws, the error is logged
     * and the whole tag is dropped rather than given a default.
     */
    public static Tag parse(JsonObject data) {
        if (data == null) {
            return null;
        }

        Tag tag = new Tag();
        long id = 0;
        long entityId = 0;
        long writerId = 0;
        long itemId = 0;
        long linkId = 0;
        TagType itemType = null;
        TagType linkType = null;
        boolean deleted = false;
        long portalId = 0;
        boolean isMediaTag = false;
        long getItemCreatorId = 0;
        long getItemEntityId = 0;

        String getTitle = "";
        String getHyperLink = "";
        String getLinkTitle = "";
        String getLinkHyperLink = "";

        try {
            id = data.getLong("Id");
            entityId = data.getLong("EntityId");
            writerId = data.getLong("WriterId");
            itemId = data.getLong("ItemId");
            linkId = data.getLong("LinkId");
            itemType = TagType.from(data.getInt("ItemType"));
            linkType = TagType.from(data.getInt("LinkType"));
            deleted = data.getBoolean("Deleted");
            portalId = data.getLong("PortalId");
            isMediaTag = data.getBoolean("IsMediaTag");
            getItemCreatorId = data.getLong("getItemCreatorId");
            getItemEntityId = data.getLong("getItemEntityId");

            getTitle = data.getString("getTitle");
            getHyperLink = data.getString("getHyperLink");
            getLinkTitle = data.getString("getLinkTitle");
            getLinkHyperLink = data.getString("getLinkHyperLink");

        } catch (Exception ex) {
            Utils.log_e(TAG, "Invalid Tag: " + ex.getMessage(), false);
            return null;
        }

        // Assignment happens only after every read succeeded, so a returned Tag never holds a mix
        // of parsed values and values left over from a failed read.
        tag._id = id;
        tag._entityId = entityId;
        tag._writerId = writerId;
        tag._itemId = itemId;
        tag._linkId = linkId;
        tag._itemType = itemType;
        tag._linkType = linkType;
        tag._deleted = deleted;
        tag._portalId = portalId;
        tag._isMediaTag = isMediaTag;
        tag._getItemCreatorId = getItemCreatorId;
        tag._getItemEntityId = getItemEntityId;
        tag._getTitle = getTitle;

        tag._getHyperLink = getHyperLink;
        tag._getLinkTitle = getLinkTitle;
        tag._getLinkHyperLink = getLinkHyperLink;

        return tag;
    }

    /**
     *
     * @param p The JSON parser
     * @return Parsed tag
     */
    public static Tag parseJackson(JsonParser p) {
        if (p == null) {
            return null;
        }

        Tag tag = new Tag();
        long id = 0;
        long entityId = 0;
        long writerId = 0;
        long itemId = 0;
        long linkId = 0;
        TagType itemType = null;
        TagType linkType = null;
        boolean deleted = false;
        long portalId = 0;
        boolean isMediaTag = false;
        long getItemCreatorId = 0;
        long getItemEntityId = 0;

        String getTitle = "";
        String getHyperLink = "";
        String getLinkTitle = "";
        String getLinkHyperLink = "";

        try {
            // objCount counts objects opened after entry; since the parser already sits past this
            // tag's own START_OBJECT, an END_OBJECT seen while objCount is 0 closes the tag and
            // ends the loop. Example: for {"Id":5,"x":{"a":1}} the inner '{' raises objCount to 1,
            // its '}' lowers it to 0, and the outer '}' stops the loop.
            boolean stop = false;
            int objCount = 0;
            while (!p.isClosed() && !stop) {
                // At end of input nextToken returns null, and switching on a null enum throws a
                // NullPointerException, which the catch below turns into a null result.
                JsonToken jsonToken = p.nextToken();
                
                switch (jsonToken) {
                    case START_OBJECT:
                        objCount++;
                        break;
                    case END_OBJECT:
                        if (objCount == 0) stop = true;
                        objCount--;
                        break;
                    default:
                        // values are read on their scalar token, keyed by the current field name
                        if (!jsonToken.isScalarValue()) {
                            break;
                        }
                        // A scalar with no current field name is skipped.
                        String fieldName = p.getCurrentName();
                        if (fieldName == null) {
                            break;
                        }
                        // Unknown names fall through and are ignored, so extra server keys do not
                        // break parsing. The getValueAs methods coerce instead of throwing: a
                        // quoted "42" gives 42, an unconvertible value gives 0 or false, and a
                        // JSON null gives a null string.
                        switch (fieldName) {
                            case "Id":
                                id = p.getValueAsLong();
                                break;
                            case "EntityId":
                                entityId = p.getValueAsLong();
                                break;
                            case "WriterId":
                                writerId = p.getValueAsLong();
                                break;
                            case "ItemId":
                                itemId = p.getValueAsLong();
                                break;
                            case "LinkId":
                                linkId = p.getValueAsLong();
                                break;
                            case "ItemType":
                                itemType = TagType.from(p.getValueAsInt());
                                break;
                            case "LinkType":
                                linkType = TagType.from(p.getValueAsInt());
                                break;
                            case "Deleted":
                                deleted = p.getValueAsBoolean();
                                break;
                            case "PortalId":
                                portalId = p.getValueAsLong();
                                break;
                            case "IsMediaTag":
                                isMediaTag = p.getValueAsBoolean();
                                break;
                            case "getItemCreatorId":
                                getItemCreatorId = p.getValueAsLong();
                                break;
                            case "getItemEntityId":
                                getItemEntityId = p.getValueAsLong();
                                break;
                            case "getTitle":
                                getTitle = p.getValueAsString();
                                break;
                            case "getHyperLink":
                                getHyperLink = p.getValueAsString();
                                break;
                            case "getLinkTitle":
                                getLinkTitle = p.getValueAsString();
                                break;
                            case "getLinkHyperLink":
                                getLinkHyperLink = p.getValueAsString();
                                break;
                        }
                }
            }
        } catch (Exception ex) {
            Utils.log_e(TAG, "Invalid Tag: " + ex.getMessage(), false);
            return null;
        }

        // The same copy step as in parse(JsonObject); fields whose keys never appeared keep the
        // defaults set above.
        tag._id = id;
        tag._entityId = entityId;
        tag._writerId = writerId;
        tag._itemId = itemId;
        tag._linkId = linkId;
        tag._itemType = itemType;
        tag._linkType = linkType;
        tag._deleted = deleted;
        tag._portalId = portalId;
        tag._isMediaTag = isMediaTag;
        tag._getItemCreatorId = getItemCreatorId;
        tag._getItemEntityId = getItemEntityId;
        tag._getTitle = getTitle;

        tag._getHyperLink = getHyperLink;
        tag._getLinkTitle = getLinkTitle;
        tag._getLinkHyperLink = getLinkHyperLink;

        return tag;
    }

    /**
     * Each START_OBJECT at this level goes to parseJackson, which consumes the whole object
     * including any nested arrays, so the first END_ARRAY seen here ends the list. Other tokens,
     * such as the opening START_ARRAY, are passed over. A tag that fails to parse is left out, but
     * an exception thrown here discards everything read so far and returns null.
     */
    public static ArrayList<Tag> parse(JsonParser p) {
        if (p == null) {
            return null;
        }

        ArrayList<Tag> tagList = new ArrayList<>();

        try {
            while (!p.isClosed()) {
                JsonToken jsonToken = p.nextToken();
                if (JsonToken.START_OBJECT.equals(jsonToken)) {
                    Tag t = parseJackson(p);
                    if (t != null) tagList.add(t);
                } else if (JsonToken.END_ARRAY.equals(jsonToken)) {
                    break;
                }
            }
        } catch (Exception ex) {
            Utils.log_e(TAG, "Unable to parse: " + ex.getMessage(), false);
            return null;
        }

        return tagList;
    }

    /**
     * If getJsonObject yields null for any element, the whole result is null, whereas an element
     * whose parse fails is only skipped. Exceptions here are swallowed without logging and also
     * give null.
     */
    public static ArrayList<Tag> parse(JsonArray data) {
        if (data == null) {
            return null;
        }

        ArrayList<Tag> tagList = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                JsonObject jsonObject = data.getJsonObject(i);
                if (jsonObject == null) {
                    return null;
                }
                Tag t = parse(jsonObject);
                if (t != null) tagList.add(t);
            }
        } catch (Exception e) {
            return null;
        }
        return tagList;
    }

    public long getId() {
        return _id;
    }

    public long getEntityId() {
        return _entityId;
    }

    public long getWriterId() {
        return _writerId;
    }

    public long getItemId() {
        return _itemId;
    }

    public long getLinkId() {
        return _linkId;
    }

    public TagType getItemType() {
        return _itemType;
    }

    public TagType getLinkType() {
        return _linkType;
    }

    public boolean Deleted() {
        return _deleted;
    }

    public long getPortalId() {
        return _portalId;
    }

    public boolean IsMediaTag() {
        return _isMediaTag;
    }

    public long getGetItemCreatorId() {
        return _getItemCreatorId;
    }

    public long getGetItemEntityId() {
        return _getItemEntityId;
    }

    public String getGetTitle() {
        return _getTitle;
    }

    public String getGetHyperLink() {
        return _getHyperLink;
    }

    public String getGetLinkTitle() {
        return _getLinkTitle;
    }

    public String getGetLinkHyperLink() {
        return _getLinkHyperLink;
    }
}
