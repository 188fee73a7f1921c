/*
 * Holds one media item from the 360 portal, filled by the companion's streaming Jackson parser,
 * and turns it into image URLs and bitmaps. Api360 requests for paged photos or album contents
 * hand their parser to the jackson adapter, which runs the list parse. The list parse creates one
 * instance per JSON object and lets the single-item parse fill its fields. Text fields are stored
 * as received and decoded by Utils.decodeAndUnescape on every read. Bitmap loads check BitmapCache
 * first and only call Image.download360Bitmap when it yields no bitmap.
 */
package com.quavazo.mynews360.api

import android.graphics.Bitmap

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.quavazo.mynews360.logic.Api360
import com.quavazo.mynews360.logic.App360
import com.quavazo.mynews360.logic.BitmapCache
import com.quavazo.mynews360.logic.Dimensions
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Image
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.ImageType
import com.quavazo.mynews360.logic.MtsDate
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.logic.iJackson

open class MyNews360Media : Media() {

    // attributes
    private var badFlags: Int = 0
    protected var createdBy: Long = 0
    private var uploadDate: MtsDate? = null
    private var title: String = ""
    private var _description: String = ""
    private var filename: String = ""
    private var credit: String = ""
    private var albumId: Long = 0
    private var sourceId: String = ""
    protected var entityId: Long = 0

    /**
     * Returns numericId as a decimal string, so an item whose JSON had no Id reports "0".
     */
    override fun getId(): String {
        return (numericId).toString()
    }
    protected var numericId: Long = 0
    private var cheers: Int = 0
    private var _altText: String = ""
    protected var inCloud: Boolean = false
    private var _uploader: String = ""

    /**
     * Decoded on each access; the stored raw value is never changed.
     */
    val description: String
        get() = Utils.decodeAndUnescape(_description)

    override fun getTitle(): String? {
        return Utils.decodeAndUnescape(title)
    }

    override fun getCredit(): String {
        return Utils.decodeAndUnescape(credit)
    }

    val altText: String
        get() = Utils.decodeAndUnescape(_altText)
    val uploader: String
        get() = Utils.decodeAndUnescape(_uploader)

    override fun trackShare() {
        Tracking.trackScreenView(GTracker.for360(Tracking.Name360.MEDIA_SHARE))
    }

    /**
     * Uses the cloud layout only when inCloud is set and Utils.isNEW returns false for the cloud
     * URL; for example id 1234567 with a toInt() of 3 gives the cloud URL followed by
     * 0/0/0/1/234/567/1234567_3. Otherwise it fills the MTS_GET_IMAGE_PATH template with
     * imageSize.type rather than toInt(), a fixed type of 0, and the item's team, creator and
     * portal ids.
     */
    override fun getBitmapPath(imageSize: ImageSize): String? {
        return if (inCloud && !Utils.isNEW(PortalSettings.getCloudUrl())) {
            PortalSettings.getCloudUrl() + getBigIntPath(numericId) + "$numericId" + "_${imageSize.toInt()}"
        } else {
            App360.getUrlMediaFormatted() + MTS_GET_IMAGE_PATH.replace("{imageId}", getId())
                .replace("{size}", Integer.toString(imageSize.type))
                .replace("{teamId}", java.lang.Long.toString(entityId))
                .replace("{userId}", java.lang.Long.toString(createdBy))
                .replace("{type}", "0")
                .replace("{portalId}", java.lang.Long.toString(App360.getPortalId()))
        }
    }

    /**
     * The same ImageSize serves as cache key and URL size, so a cached bitmap and a fresh download
     * agree on size.
     */
    override fun downloadAsBitmap(size: Int, dlOptions: DownloadOptions?): Bitmap? {
        return downloadBitmap(getId(), ImageSize.from(size), getBitmapPath(ImageSize.from(size)), dlOptions)
    }

    companion object {
        private const val TAG = ":360Media:"
        private const val ALBUM_CONTENT_URL = "portal/album/contents/"
        private const val MTS_IMAGE_GRID = "portal/photos/paging/"
        const val MTS_GET_IMAGE_PATH = "image/{imageId}/{size}/{teamId}/{userId}/{type}/{portalId}/"

        /**
         * Reads one JSON object whose opening brace the caller has already consumed, so level
         * starts at 0 and an END_OBJECT at level 0 ends the item. Nested objects raise and lower
         * level, and scalar values are matched by field name at any depth; unknown names are
         * ignored. An exception is logged and leaves the item partly filled without reaching the
         * caller.
         */
        fun parse(parser: JsonParser?, item: MyNews360Media) {
            if(parser == null) return
            try {
                var level = 0
                while (!parser.isClosed) {
                    val localToken = parser.nextToken()
                    when (localToken) {
                        JsonToken.START_OBJECT -> {
                            // UploadedDate is handed to MtsDate.fromJson without changing level.
                            if ("UploadedDate" == parser.currentName) {
                                item.uploadDate = MtsDate.fromJson(parser)
                                continue
                            } else {
                                level++
                            }
                        }
                        JsonToken.END_OBJECT -> {
                            if (level == 0)
                                return
                            level--
                        }
                        else -> {
                            // Title and GetTitle fill the same field, as do AlbumId and SeasonId,
                            // so whichever comes later in the JSON wins.
                            if (localToken.isScalarValue) {
                                when (parser.currentName) {
                                    "BadFlags" -> item.badFlags = parser.valueAsInt
                                    "UploaderName" -> item._uploader = parser.valueAsString
                                    "Title", "GetTitle" -> item.title = parser.valueAsString
                                    "Description" -> item._description = parser.valueAsString
                                    "Credit" -> item.credit = parser.valueAsString
                                    "AlbumId" -> item.albumId = parser.valueAsLong
                                    "SeasonId" -> item.albumId = parser.valueAsLong
                                    "SourceId" -> {
                                        // A failed string read leaves sourceId empty instead of
                                        // ending the whole item.
                                        try {
                                            item.sourceId = parser.valueAsString
                                        } catch (e: Exception) {
                                            item.sourceId = ""
                                        }
                                    }
                                    "EntityId" -> item.entityId = parser.valueAsLong
                                    "GetAltText" -> item._altText = parser.valueAsString
                                    "Id" -> {
                                        item.numericId = parser.valueAsLong
                                    }
                                    "Cheers" -> item.cheers = parser.valueAsInt
                                    "CreatedBy" -> item.createdBy = parser.valueAsLong
                                    "InCloud" -> item.inCloud = parser.valueAsBoolean
                                    "FileName" -> item.filename = parser.valueAsString
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Utils.log_e(TAG, "Unable to parse: " + e.message, false)
            }

        }

        /**
         * Each START_OBJECT becomes a new item parsed in place, and END_ARRAY returns the list. If
         * the stream closes first, the items read so far are returned; null comes back only for a
         * null parser or an exception outside the per-item parse.
         */
        fun parse(parser: JsonParser?): ArrayList<MyNews360Media>? {
            if(parser == null) return null

            var list: ArrayList<MyNews360Media>

            try {
                list = ArrayList()
                while (!parser.isClosed) {
                    val localToken = parser.nextToken()
                    if (JsonToken.START_OBJECT == localToken) {
                        val m = MyNews360Media()
                        parse(parser, m)
                        list.add(m)
                    } else if (JsonToken.END_ARRAY == localToken) {
                        return list
                    }
                }
            } catch (e: Exception) {
                Utils.log_e(TAG, "Unable to parse: " + e.message, false)
                return null
            }

            return list
        }

        fun downloadPagedMedia(from: Int, cnt: Int): ArrayList<MyNews360Media> {
            return downloadPagedMedia(from, cnt, null)
        }

        /**
         * Asks the paged photo endpoint for count items starting at from and parses the reply
         * through the jackson adapter.
         */
        private fun downloadPagedMedia(from: Int, count: Int, dlOptions: DownloadOptions?): ArrayList<MyNews360Media> {
            val api = Api360(MTS_IMAGE_GRID, 1, false, dlOptions)
            api.addParam("from", from)
            api.addParam("count", count)
            return api.downloadAsJackson(jackson)
        }

        /**
         * Splits id into six folder levels: the last five hold three decimal digits each, without
         * zero padding, and the first takes the rest. For 1234567 the loop fills 567, 234, 1, 0,
         * 0, 0 from the end, giving 0/0/0/1/234/567/; for 1005 it gives 0/0/0/0/1/5/.
         */
        fun getBigIntPath(id: Long):String {
            var rem = id
            val path = intArrayOf(0, 0, 0, 0, 0, 0)
            for (i in 5 downTo 0) {
                path[i] = if (i == 0) rem.toInt() else (rem % 1000).toInt()
                rem = rem / 1000
            }
            val idPath = StringBuilder()
            for (i in 0..5) {
                idPath.append("" + path[i] + "/")
            }

            return idPath.toString()
        }

        /**
         * Fetches the items of one album by its id and parses them with the same list parser.
         */
        fun downloadAlbumContents(albumId: String): ArrayList<out MyNews360Media>? {
            val api = Api360(ALBUM_CONTENT_URL, false)
            api.addParam("album_id", albumId)
            return api.downloadAsJackson(jackson)
        }

        /**
         * Returns the cached bitmap when the BitmapCache reference still yields one; otherwise it
         * downloads with fresh options that turn on the disk check and passes the requested
         * dimensions and hardSize through.
         */
        fun downloadBitmap(
            id: String,
            size: ImageSize,
            dimensions: Dimensions,
            hardSize: Boolean,
            path: String
        ): Bitmap? {
            var ref = BitmapCache.getBitmap(id, size)

            if (ref?.get() != null)
                return ref.get()

            val dlOptions = DownloadOptions()
            dlOptions.setCheckDisk(true)
            return Image.download360Bitmap(id, size, ImageType.IMAGE, dimensions, path, hardSize, dlOptions)
        }
        /**
         * Same cache-first lookup, but uses the caller's options and falls back to
         * DownloadOptions.checkDisc() when none are given.
         */
        fun downloadBitmap(id: String, size: ImageSize, path: String?, dlOptions: DownloadOptions?): Bitmap? {
            var ref = BitmapCache.getBitmap(id, size)

            if (ref?.get() != null)
                return ref.get() as Bitmap

            return Image.download360Bitmap(id, size, path, dlOptions?:DownloadOptions.checkDisc())
        }

        /**
         * Adapter through which downloadAsJackson hands the reply parser to the list parse.
         */
        private var jackson:iJackson<ArrayList<MyNews360Media>> = object: iJackson<ArrayList<MyNews360Media>> {
            override fun parseFromJackson(parser: JsonParser):ArrayList<MyNews360Media>? {
                return parse(parser)
            }
        }
    }
}
