/*
 * Turns album JSON from the portal albums endpoint into Album objects and fetches pages of them.
 * download builds one ApiMts or Api360 request with from and count parameters and passes the
 * returned array to parse(JSONArray), which calls parse(JSONObject) for each element. Text fields
 * are stored raw and run through Utils.decodeAndUnescape on every read. Both bitmap download and
 * bitmap path come from the album's first source.
 */
package com.quavazo.mynews360.api

import android.graphics.Bitmap
import com.quavazo.mynews360.logic.Api
import com.quavazo.mynews360.logic.Api360
import com.quavazo.mynews360.logic.ApiMts
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.Image
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.JsonArray
import com.quavazo.mynews360.logic.MtsDate
import com.quavazo.mynews360.logic.Utils
import org.json.JSONArray
import org.json.JSONObject

//======================================================================
// Func:	Album
//
// Desc:	Represents an album.
//
//======================================================================
class Album : Media() {

    //==========================
    private var mHasImages = false
    /**
     * Stays 0 when parse gets null or JSON with any missing or mistyped required field, so getId
     * then returns "0".
     */
    private var mId: Long = 0
    private var mDisplayName = ""
    private var mDescription = ""
    private var mFirstSource = ""
    private var mFirstTitle = ""

    /**
     * Null unless the JSON holds a dateCreated object; only parse sets it.
     */
    var dateCreated: MtsDate? = null
        private set

    val displayName: String
        get() = Utils.decodeAndUnescape(mDisplayName)

    fun getDescription(): String? {
        return Utils.decodeAndUnescape(mDescription)
    }

    private fun getFirstSource(): String? {
        return Utils.decodeAndUnescape(mFirstSource)
    }

    fun getFirstTitle(): String? {
        return Utils.decodeAndUnescape(mFirstTitle)
    }

    fun hasImages(): Boolean {
        return mHasImages
    }

    //======================================================================
    // Behaviors
    //======================================================================
    override fun downloadAsBitmap(size: Int, dlOptions: DownloadOptions?): Bitmap? {
        // The size argument is not used: every size downloads from the same first source.
        return Image.downloadAlbumBitmap(null, getFirstSource(), dlOptions)
    }

    override fun getId(): String {
        return mId.toString()
    }

    /**
     * Returns the same first-source path for every ImageSize.
     */
    override fun getBitmapPath(imageSize: ImageSize): String? {
        return getFirstSource()
    }

    override fun getTitle(): String? {
        return Utils.decodeAndUnescape(mDescription)
    }

    override fun getCredit(): String {
        return ""
    }

    override fun trackShare() {}

    companion object {

        private const val PORTAL_ALBUMS_URL = "portal/albums/paged/"
        /**
         * Required fields are read into locals first, so a failure on any one leaves the returned
         * album entirely at defaults rather than partly filled. A null json also gives a default
         * album, never null.
         */
        fun parse(json: JSONObject?): Album {
            val album = Album()
            if (json == null) {
                return album
            }
            var id: Long = 0
            var displayName = ""
            var description = ""
            var hasImages = false
            var firstSource = ""
            var firstTitle = ""
            var dateCreated: MtsDate? = null
            try {
                id = json.getLong("id")
                displayName = json.getString("displayName")
                description = json.getString("description")
                hasImages = json.getBoolean("hasImages")
                firstSource = json.getString("firstSource")
                firstTitle = json.getString("firstTitle")
                // dateCreated is optional, but a present value that fails to parse still throws
                // and leaves the whole album at defaults.
                if (json.has("dateCreated")) {
                    dateCreated = MtsDate.fromJson(json.getJSONObject("dateCreated"))
                }
            } catch (e: Exception) {
                return album
            }

            album.mId = id
            album.mDisplayName = displayName
            album.mDescription = description
            album.mHasImages = hasImages
            album.mFirstSource = firstSource
            album.mFirstTitle = firstTitle
            album.dateCreated = dateCreated
            return album
        }

        /**
         * Returns null for a null array or an element that is not a JSON object. An element with
         * bad fields still adds a default Album, because parse(JSONObject) catches its own
         * failures.
         */
        fun parse(jsonArray: JSONArray?): ArrayList<Album>? {
            if (jsonArray == null) {
                return null
            }
            var albumList: ArrayList<Album>? = ArrayList()
            try {
                val count = jsonArray.length()
                for (i in 0 until count) {
                    val json = jsonArray.getJSONObject(i)
                    val album = parse(json)
                    albumList!!.add(album)
                }
            } catch (e: Exception) {
                albumList = null
            }
            return albumList
        }

        /**
         * Never returns null: a missing download result and a null from parse both give an empty
         * list. Example: from = 20 and count = 10 go out as the from and count parameters of the
         * single request.
         */
        fun download(fromMts: Boolean, from: Int, count: Int): ArrayList<Album> {
            val albumList: ArrayList<Album>
            val builder: com.quavazo.mynews360.logic.Api
            // fromMts only picks which API class builds the request; both use the same paged
            // albums path.
            builder = if (fromMts) {
                ApiMts(PORTAL_ALBUMS_URL, 2, false)
            } else {
                Api360(PORTAL_ALBUMS_URL, 2, false)
            }
            builder.addParam("from", from)
            builder.addParam("count", count)
            val jsonArray = builder.downloadAsJsonArray()
            if (jsonArray != null) {
                albumList = parse(jsonArray as JSONArray) ?: ArrayList()
            } else {
                albumList = ArrayList()
            }
            return albumList
        }
    }
} //======================================================================
