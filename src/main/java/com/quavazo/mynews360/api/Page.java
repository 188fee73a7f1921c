/*
 * Models one page of a publication section, parsed from JSON together with its links and stories,
 * with a back-reference to its section so tracking can reach the section and its publication.
 * Every downloadImage and getImageUrl overload ends in getImageBuilder, so a download and a URL
 * for the same id and size describe the same request. PDF page images use their own builder and
 * download call. track sends an analytics screen view carrying publisher, publication, section and
 * page number as custom dimensions.
 */
package com.quavazo.mynews360.api;

import com.google.android.gms.analytics.HitBuilders;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMyNews;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.List;

public class Page {
    /**
     * Endpoint for page images; the page id and an optional size are added as parameters.
     */
    private static final String PAGE_URL = "publication/page/get/";

    private static final String PDFPAGE_URL = "FullSection/";

    protected Section _sectionReference = null;
    protected String _id = "";
    protected String _number = "";
    protected boolean _fullsize = false;
    protected List<Link> _links = new ArrayList<>();
    protected List<MyNewsStory> _stories = new ArrayList<>();

    /**
     * Id, Number and Fullsize are required, and any exception while reading the page gives null.
     * Links and Stories are optional arrays, and a null result from their parsers becomes an empty
     * list. The stories parser receives this page, so each story can refer back to it.
     */
    public static Page parse(JsonObject sourceObj, Section sectionReference) {
        if(sourceObj == null) {
            return null;
        }

        try {
            Page page = new Page();
            page._sectionReference = sectionReference;
            page._id = sourceObj.getString("Id");
            page._number = sourceObj.getString("Number");
            page._fullsize = sourceObj.getBoolean("Fullsize");
            page._links = Link.Companion.parse(sourceObj.optJSONArray("Links"), page._id);
            List<MyNewsStory> stories = MyNewsStory.Companion.parse(sourceObj.optJSONArray("Stories"), page);
            page._links = page._links == null ? new ArrayList<>() : page._links;
            page._stories = stories == null ? new ArrayList<>() : stories;
            return page;
        } catch (Exception e) {
            // Should really have field specific error messages here...
        }
        return null;
    }

    /**
     * A null element makes the whole result null, while pages that fail to parse are skipped.
     * Every page gets the same section reference.
     */
    public static List<Page> parse(JsonArray sourceArray, Section section) {
        if(sourceArray == null) {
            return null;
        }

        try {
            List<Page> pages = new ArrayList<>();
            for(int i = 0; i < sourceArray.length(); i++) {
                JsonObject obj = sourceArray.getJsonObject(i);
                if(obj == null) {
                    return null;
                }
                Page page = Page.parse(obj, section);
                if(page != null) {
                    pages.add(page);
                }
            }
            return pages;
        } catch (Exception e) {
            // Should really have field specific error messages here...
        }
        return null;
    }

    public byte[] downloadImage(){
        return Page.downloadImage(getId());
    }

    // -666 means no size parameter is sent
    public static byte[] downloadImage(String id) {
        return Page.downloadImage(id, -666, null);
    }
    public byte[] downloadImage(int datasize) {
        return Page.downloadImage(getId(), datasize, null);
    }
    public byte[] downloadImage(int datasize, DownloadOptions options) {
        return Page.downloadImage(getId(), datasize, options);
    }

    public static byte[] downloadPDFImage(String id, String pubID, DownloadOptions options) {
        Api builder = getPDFBuilder(id, pubID, options);
        return builder.downloadWithoutAPIVersion();
    }

    /**
     * Null options fall back to DownloadOptions.checkDisc(). The year, month and day parameters
     * are the same constants on every request; only page and pub vary.
     */
    private static Api getPDFBuilder(String id, String pubID, DownloadOptions options) {
        if (options == null) {
            options = DownloadOptions.checkDisc();
        }
        Api builder = new ApiMyNews(PDFPAGE_URL, false, options);
        builder.addParam("page", id);
        builder.addParam("pub", pubID);
        builder.addParam("year", "2008");
        builder.addParam("month", "6");
        builder.addParam("day", "5");
        return builder;
    }

    /**
     * Null options get the same fallback. sz is sent only when datasize is not the -666 marker:
     * downloadImage("12") sends page_id alone, while downloadImage("12", 800, null) also sends
     * sz=800.
     */
    private static Api getImageBuilder(String id, int datasize, DownloadOptions options) {
        if (options == null) {
            options = DownloadOptions.checkDisc();
        }
        Api builder = new ApiMyNews(PAGE_URL, false, options);
        builder.addParam("page_id", id);
        if (datasize != -666) {
            builder.addParam("sz", datasize);
        }
        return builder;
    }

    /**
     * The instance and single-argument overloads all end here. The builder's download performs the
     * request, whereas downloadPDFImage downloads without the API version.
     */
    public static byte[] downloadImage(String id, int datasize, DownloadOptions options) {
        Api builder = getImageBuilder(id, datasize, options);
        return builder.download();
    }

    public String getImageUrl(int datasize) {
        return Page.getImageUrl(getId(), datasize, null);
    }

    public String getImageUrl(int datasize, DownloadOptions options) {
        return Page.getImageUrl(getId(), datasize, options);
    }

    /**
     * Builds the same request as downloadImage with the same parameters, but returns its full URL
     * instead of fetching it.
     */
    public static String getImageUrl(String id, int datasize, DownloadOptions options) {
        Api builder = getImageBuilder(id, datasize, options);
        return builder.buildFullUrl();
    }

    public String getId() {
        return _id;
    }

    public String getNumber() {
        return _number;
    }

    public boolean Fullsize() {
        return _fullsize;
    }

    public List<Link> getLinks() {
        return _links;
    }

    public List<MyNewsStory> getStories() {
        return _stories;
    }

    public Section getSectionReference() {
        return _sectionReference;
    }

    /**
     * Returns without sending anything if the section, the publisher or the section's publication
     * is missing. Dimension 6 is the page number as a string, dimension 7 is sent empty, and
     * custom metric 2 adds one per call.
     */
    public void track(String tab_title) {
        if (_sectionReference == null) {
            return;
        }
        Publisher pub = MyNewsApp.getPublisher(true);
        if (pub == null) {
            return;
        }
        Publication ref = _sectionReference.getPublicationReference();
        if (ref == null) {
            return;
        }
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, pub.getPrefix())
                .setCustomDimension(2, pub.getPublisher())
                .setCustomDimension(3, tab_title)
                .setCustomDimension(4, ref.getName())
                .setCustomDimension(5, _sectionReference.getName())
                .setCustomDimension(6, "" + getNumber())
                .setCustomDimension(7, "")
                .setCustomDimension(11, "" + User.getUserId())
                .setCustomMetric(2, 1.0f)
                .setCustomDimension(13, "Android");

        // Logs the screen name followed by the section name and page number joined with no
        // separator, then sends the hit through the tracker for the e-edition page screen.
        Utils.log_d(":Tracking:Page:", Tracking.NameMyNews.EEDITION_PAGE + " | " + _sectionReference.getName() + getNumber(), false);
        Tracking.trackScreenView(GTracker.forMyNews(Tracking.NameMyNews.EEDITION_PAGE), builder);
    }

    /**
     * False for a null or empty story list.
     */
    public boolean hasStories() {
        return (_stories != null && _stories.size() > 0);
    }
}
