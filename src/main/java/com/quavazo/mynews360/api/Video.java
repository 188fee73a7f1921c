/*
 * Holds one video's details parsed from server JSON and fetches them over the MTS API, either a
 * page of recent videos or a single video by id. Both download methods build an ApiMts request,
 * add query parameters and pass the decoded JSON to the matching parse overload. The list overload
 * calls the single-object one for each element, and each video's playlists are parsed through
 * VideoPlaylist. A failure during download or parsing comes back as null, not as an exception.
 */
package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;

public class Video {
    private static final String TAG = ":Video:";
    private static final String RECENT_URL = "portal/videos/recent/";
    private static final String DETAILS_URL = "portal/video/details/";

    private long _id = 0;
    private String _name = "";
    private String _description = "";
    private String _uploadedBy = "";
    private String _uploadDate = "";    // date string
    private String _thumbnailLink = ""; // link to thumbnail image
    private String _link = "";          // link for video
    private boolean _isLiveStream = false;
    private int _views = 0;  // number of views
    private String _lastEditDate = "";
    private String _sourceUrl = "";
    /**
     * Stays null when the JSON has no usable Playlists array, so callers of getPlaylists must
     * handle null as well as an empty list.
     */
    private ArrayList<VideoPlaylist> _playlists = null;

    public static Video parse(JsonObject data) {
        if (data == null) {
            return null;
        }

        Video video = new Video();
        long id = 0;
        String name = "";
        String description = "";
        String uploadedBy = "";
        String uploadDate = "";
        String thumbnailLink = "";
        String link = "";
        boolean isLiveStream = false;
        int views = 0;
        String lastEditDate = "";
        String sourceUrl = "";
        ArrayList<VideoPlaylist> playlists = null;

        try {
            // These keys use the strict getters, so if any of them throws, the whole video is
            // rejected and logged.
            id = data.getLong("Id");
            name = data.getString("Name");
            description = data.getString("Description");
            uploadedBy = data.getString("UploadName");
            uploadDate = data.getString("UploadDate");
            thumbnailLink = data.getString("Thumbnail");
            link = data.getString("Link");
            isLiveStream = data.getBoolean("IsLiveStream");
            views = data.getInt("Views");
            lastEditDate = data.getString("LastEditDate");
            sourceUrl = data.getString("SourceUrl");

            // The optional lookup lets Playlists be absent; when optJsonArray yields null,
            // VideoPlaylist.parse also returns null. Playlist entries that fail are dropped inside
            // VideoPlaylist, not here.
            playlists = VideoPlaylist.parse(data.optJsonArray("Playlists"));

        } catch (Exception ex) {
            Utils.log_e(TAG, "Failed to parse video: " + ex.getMessage(), ex,false);
            return null;
        }

        video._id = id;
        video._name = name;
        video._description = description;
        video._uploadedBy = uploadedBy;
        video._uploadDate = uploadDate;
        video._thumbnailLink = thumbnailLink;
        video._link = link;
        video._isLiveStream = isLiveStream;
        video._views = views;
        video._lastEditDate = lastEditDate;
        video._sourceUrl = sourceUrl;
        video._playlists = playlists;

        return video;
    }

    /**
     * A null element makes the whole result null, while a video whose parse fails is only skipped.
     */
    public static ArrayList<Video> parse(JsonArray data) {
        if (data == null) {
            return null;
        }

        ArrayList<Video> videos = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                JsonObject jsonObject = data.getJsonObject(i);
                if (jsonObject == null) {
                    return null;
                }
                Video video = parse(jsonObject);
                if (video != null) videos.add(video);
            }
        } catch (Exception ex) {
            Utils.log_e(TAG, "Failed to parse videos: " + ex.getMessage(), ex,false);
            return null;
        }

        return videos;
    }

    /**
     * skip and count are sent unchanged as query parameters. A failed download or a failed parse
     * gives null, while an empty JSON array gives an empty list.
     */
    public static ArrayList<Video> downloadRecent(int skip, int count) {
        Api api = new ApiMts(RECENT_URL, 1, false);
        api.addParam("skip", skip);
        api.addParam("count", count);

        JsonArray jsonArray = api.downloadAsJsonArray();
        if (jsonArray == null) {
            return null;
        }

        ArrayList<Video> videos = parse(jsonArray);
        return videos;
    }

    /**
     * Sends the id as video_id and parses the single object that comes back; null covers both a
     * failed download and a failed parse.
     */
    public static Video download(long id) {
        Api api = new ApiMts(DETAILS_URL, 1, false);
        api.addParam("video_id", id);

        JsonObject jsonObject = api.downloadAsJsonObject();
        if (jsonObject == null) {
            return null;
        }

        Video video = parse(jsonObject);
        return video;
    }

    public long getId() { return _id; }
    public String getName() { return _name; }
    public String getDescription() { return _description; }
    public String getUploadedBy() { return _uploadedBy; }
    public String getUploadDate() { return _uploadDate; }
    public String getThumbnailLink() { return _thumbnailLink; }
    public String getLink() { return _link; }
    public boolean IsLiveStream() { return _isLiveStream; }
    public int getViews() { return _views; }
    public String getLastEditDate() { return _lastEditDate; }
    public String getSourceUrl() { return _sourceUrl; }
    public ArrayList<VideoPlaylist> getPlaylists() { return _playlists; }
}
