/*
 * Parses video playlist records, each holding an id, name, description, featured flag and list of
 * video ids, and downloads the portal's playlists from one of two API back ends. The array parser
 * calls the object parser for each element, and Video uses the same array parser for its embedded
 * playlists.
 */
package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;

public class VideoPlaylist {
    private static final String PORTAL_VIDEO_PLAYLISTS_URL = "portal/videos/playlists/";

    private long mId = 0;
    private String mName = "";
    private String mDescription = "";
    private boolean mFeatured = false;
    private ArrayList<Long> mVideoIds = null;

    public static VideoPlaylist parse(JsonObject data) {
        if (data == null) {
            return null;
        }

        VideoPlaylist playlist = new VideoPlaylist();

        long id = 0;
        String name = "";
        String description = "";
        boolean featured = false;
        // Starts as an empty list, so a playlist without VideoIds still returns a non-null list.
        ArrayList<Long> videoIds = new ArrayList<>();

        try {
            id = data.getLong("Id");
            name = data.getString("Name");
            description = data.getString("Description");
            featured = data.getBoolean("Featured");
            // VideoIds is optional: when the key is absent or optJsonArray yields null, the list
            // stays empty, but an element that getLong rejects throws and drops the whole
            // playlist.
            if (data.has("VideoIds")) {
                JsonArray jsonArray = data.optJsonArray("VideoIds");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        videoIds.add(jsonArray.getLong(i));
                    }
                }
            }
        } catch (Exception ex) {
            // The failure is swallowed without logging.
            return null;
        }

        playlist.mId = id;
        playlist.mName = name;
        playlist.mDescription = description;
        playlist.mFeatured = featured;
        playlist.mVideoIds = videoIds;

        return playlist;
    }

    public static ArrayList<VideoPlaylist> parse(JsonArray data) {
        if (data == null) {
            return null;
        }

        ArrayList<VideoPlaylist> playlistList = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                // A null element is handed to parse, which returns null, so the element is skipped
                // instead of failing the whole list; only an exception thrown here makes the
                // result null.
                VideoPlaylist playlist = VideoPlaylist.parse(data.getJsonObject(i));
                if (playlist != null) {
                    playlistList.add(playlist);
                }
            }
        } catch (Exception ex) {
            return null;
        }

        return playlistList;
    }

    /**
     * Download portal video playlists.
     *
     * @param mts Set to true to use the MTS API
     * @return List of portal video playlists.
     */
    public static ArrayList<VideoPlaylist> downloadPortalVideoPlaylists(boolean mts) {
        JsonArray jsonArray;
        // mts selects the ApiMts back end and false selects Api360; both use the same relative
        // path and yield the same parsed type.
        if (mts) {
            jsonArray = (new ApiMts(PORTAL_VIDEO_PLAYLISTS_URL, false)).downloadAsJsonArray();
        } else {
            jsonArray = (new Api360(PORTAL_VIDEO_PLAYLISTS_URL, false)).downloadAsJsonArray();
        }
        if (jsonArray == null) {
            return null;
        }

        ArrayList<VideoPlaylist> playlists = VideoPlaylist.parse(jsonArray);
        return playlists;
    }

    public long getId() { return mId; }
    public String getName() { return mName; }
    public String getDescription() { return mDescription; }
    public boolean isFeatured() { return mFeatured; }
    public ArrayList<Long> getVideoIds() { return mVideoIds; }
}
