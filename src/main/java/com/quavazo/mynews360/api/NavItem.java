/*
 * Turns navigation entries from the publisher's JSON into NavItem objects with id, title, link,
 * parent and ordering data, plus a story list that callers fill later through setStories or
 * addStory. Both download methods fetch the navigation list as a JSON array and hand it to the
 * array parser, which calls the object parser for each element. Parsing a weather item, found by
 * its type code or by its title, also switches on Weather through a static call, so parsing has
 * that side effect. Items sort by their order value, and the display mode code is read through the
 * DisplayMode enum.
 */
package com.quavazo.mynews360.api;

import android.graphics.Bitmap;

import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.BitmapCache;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.ImageType;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavItem implements Comparable<NavItem> {

    /**
     * Navigation item kinds keyed by the integer Type code the server sends. The static map built
     * from values() lets valueOf(int) look up a code, and an unmapped code such as 7 gives null
     * rather than an exception.
     */
    public enum NavItemType {
        VIDEOS(3), PHOTOS(5), PROMOTION(8), CUSTOM_PAGE(11), CUSTOM_LINK(12), LIST_HEADER(13), CATEGORY(14), SUBCATEGORY(15), WEATHER(201);
        private static Map<Integer, NavItemType> _map = new HashMap<Integer, NavItemType>();

        static {
            for (NavItemType mode: NavItemType.values()) {
                _map.put(mode.type, mode);
            }
        }
        public static NavItemType valueOf(int type) {
            return _map.get(type);
        }
        public int type = 0;

        private NavItemType(int value) {
            this.type = value;
        }
    }

    /**
     * Relative endpoint shared by both download methods; only the request builder class differs
     * between them.
     */
    private static final String NAVITEM_URL = "publisher/nav/list";
    private long _id = 0;
    private String _title = "";
    private boolean _isActive = false;
    private String _link = "";
    /**
     * -1 stands for no parent: parse stores it when ParentId is JSON null, and hasParentId tests
     * against it.
     */
    private long _parentId = -1;
    /**
     * Same -1 sentinel, stored when LinkItemId is JSON null.
     */
    private long _linkItemId = -1;
    private int _order = 0;
    private int _type = 0;
    private String _iconPath;
    private List<MyNews360Story> _stories = new ArrayList<>();
    private int _storyListDisplayMode = 0;

    /**
     * Returns null for a null source, and every exception raised while reading Id, Title,
     * IsActive, Link, Order, Type or IconPath is caught and also turned into null.
     * StoryListDisplayMode is optional and defaults to 0.
     */
    public static NavItem parse(JsonObject sourceObj) {
        if (sourceObj == null) {
            return null;
        }

        NavItem navItem = new NavItem();
        try {
            long id = sourceObj.getLong("Id");
            String title = sourceObj.getString("Title");
            boolean isActive = sourceObj.getBoolean("IsActive");
            String link = sourceObj.getString("Link");
            // ParentId and LinkItemId may be JSON null; isNull is checked first so those map to -1
            // instead of failing the whole item.
            long parentId = sourceObj.isNull("ParentId") ? -1 :  sourceObj.getLong("ParentId");
            long parentLinkItemId = sourceObj.isNull("LinkItemId") ? -1 : sourceObj.getLong("LinkItemId");
            int order = sourceObj.getInt("Order");
            int type = sourceObj.getInt("Type");
            if (type != NavItemType.WEATHER.type) {
                // items titled "weather" are treated as weather items regardless of their type
                String title_lower = title.toLowerCase();
                if ("weather".equals(title_lower)) {
                    type = NavItemType.WEATHER.type;
                }
            }
            String iconPath = sourceObj.getString("IconPath");
            int pageMode = sourceObj.optInt("StoryListDisplayMode", 0);

            navItem._id = id;
            // Only the &amp; entity is undone here; getTitle decodes the rest when it is read.
            navItem._title = title.replace("&amp;", "&");  // restored html back to characters
            navItem._isActive = isActive;
            navItem._link = link;
            navItem._parentId = parentId;
            navItem._linkItemId = parentLinkItemId;
            navItem._order = order;
            navItem._type = type;
            navItem._iconPath = iconPath;
            navItem._storyListDisplayMode = pageMode;

            // Weather is enabled during parsing, so any list containing a weather item turns the
            // feature on; nothing in this class turns it off.
            if(type == NavItemType.WEATHER.type)
                Weather.setEnabled();

        } catch (Exception e) {
            // Should really have field specific error messages here...
            return null;
        }

        return navItem;
    }

    /**
     * One null element makes the whole result null, while elements that fail to parse are dropped
     * and the rest kept. For example, three objects where the second throws on Order give a
     * two-item list.
     */
    public static List<NavItem> parse(JsonArray sourceArray) {
        if (sourceArray == null) {
            return null;
        }

        List<NavItem> list = new ArrayList<>();
        try {
            for(int i = 0; i < sourceArray.length(); i++) {
                JsonObject jsonObj = sourceArray.getJsonObject(i);
                if(jsonObj == null) {
                    return null;
                }
                NavItem section = parse(jsonObj);
                if(section != null) {
                    list.add(section);
                }
            }
        } catch (Exception e) {
            // Should really have field specific error messages here...
            return null;
        }

        return list;
    }

    /**
     * Returns null when the download gives no array, otherwise the array parser's result, which
     * can itself be null.
     */
    public static List<NavItem> downloadNavItems(DownloadOptions options) {
        Api360 builder = new Api360(NAVITEM_URL, 1, false, options);
        JsonArray jsonArray = builder.downloadAsJsonArray();
        if(jsonArray == null) {
            return null;
        }
        return parse(jsonArray);
    }

    public static List<NavItem> downloadNavItemsMTS(DownloadOptions options) {
        ApiMts builder = new ApiMts(NAVITEM_URL, 1, false, options);
        JsonArray jsonArray = builder.downloadAsJsonArray();
        if(jsonArray == null) {
            return null;
        }
        return parse(jsonArray);
    }

    public long getId() {return _id;}

    /**
     * The stored title has only &amp; undone; the full decode runs on every call, so callers get
     * decoded text while isBreaking still sees the stored form.
     */
    public String getTitle() { return Utils.decodeAndUnescape(_title);}

    public boolean IsActive() { return _isActive;}

    public String getLink() {return _link;}

    public long getLinkItemId() {return  _linkItemId;}

    public long getParentId() {return _parentId;}

    public int getOrder() {return _order;}

    public int getType() {return _type;}

    public boolean hasParentId() {return _parentId != -1;}

    public List<MyNews360Story> getStories() { return _stories;}

    /**
     * Replaces the list reference outright, so a null argument here would make later addStory
     * calls fail.
     */
    public void setStories(List<MyNews360Story> pStories) {
        _stories = pStories;
    }

    public void addStory(MyNews360Story story) {
        _stories.add(story);
    }

    public int getStoryListDisplayMode() { return _storyListDisplayMode; }

    public String getIconPath() { return _iconPath; }

    /**
     * Case-insensitive exact match on the stored title: "Breaking News" qualifies, "Breaking News
     * Today" does not.
     */
    public boolean isBreaking() { return _title.toLowerCase().compareTo("breaking news") == 0; }

    // Sort navItems
    @Override
    public int compareTo(NavItem navItem) {
        if(_order > navItem._order) return 1;
        if(_order < navItem._order) return -1;
        return 0;
    }

    /**
     * Returns the cached bitmap for this id at MEDIUM_96 when the soft reference still holds one.
     * Otherwise it downloads the image with disk checking turned on, at 375 by 375.
     */
    public Bitmap DownloadCustomImage(String id, String iconPath)
    {
        SoftReference<Bitmap> bitmap = BitmapCache.getBitmap(String.valueOf(id), ImageSize.MEDIUM_96);
        if(bitmap != null && bitmap.get() != null)
            return bitmap.get();
        DownloadOptions options = new DownloadOptions();
        options.setCheckDisk(true);
        return Image.download360Bitmap(id, ImageSize.MEDIUM_96, ImageType.IMAGE, new Dimensions(375,375), iconPath, false, options);
    }

    /**
     * Story list layouts keyed by the StoryListDisplayMode code. The NoOverview variants (codes 3
     * to 5) mirror the first three without the overview option, and an unknown code maps to null.
     */
    public enum DisplayMode {
        Standard(0), Portrait(1), Slim(2), NoOverview_Standard(3), NoOverview_Portrait(4), NoOverview_Slim(5);

        private static Map<Integer, DisplayMode> _map = new HashMap<Integer, DisplayMode>();
        static {
            for (DisplayMode mode: DisplayMode.values()) {
                _map.put(mode._mode, mode);
            }
        }
        private int _mode = 0;
        public static DisplayMode valueOf(int mode) {
            return _map.get(mode);
        }
        private DisplayMode(int mode) { this._mode = mode; }
    }

    /**
     * A null mode from an unknown code yields false. Example: code 1 is Portrait, so true; code 4
     * is NoOverview_Portrait, so false.
     */
    public boolean hasOverviewOption() {
        DisplayMode mode = DisplayMode.valueOf(_storyListDisplayMode);
        return (mode == DisplayMode.Standard) || (mode == DisplayMode.Portrait) || (mode == DisplayMode.Slim);
    }

    /**
     * True for codes 0 and 3 only; Portrait, Slim, their NoOverview variants and unknown codes
     * give false.
     */
    public boolean isStandardDisplay() {
        DisplayMode mode = DisplayMode.valueOf(_storyListDisplayMode);
        return (mode == DisplayMode.Standard) || (mode == DisplayMode.NoOverview_Standard);
    }
}
