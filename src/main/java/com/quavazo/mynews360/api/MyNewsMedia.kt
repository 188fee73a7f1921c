/*
 * Holds one media item from the MyNews feed, built from a JsonObject, and fetches its photo
 * through ApiMyNews getPhoto requests made by getPhotoBuilder. That one builder serves the URL,
 * the raw bytes and the decoded bitmap, so all three share the same id and size handling.
 */
package com.quavazo.mynews360.api

import android.graphics.Bitmap

import com.quavazo.mynews360.logic.Api
import com.quavazo.mynews360.logic.ApiMyNews
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Image
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.JsonArray
import com.quavazo.mynews360.logic.JsonObject
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.Utils

class MyNewsMedia : Media() {

    private var rank: Long = 0
    private var type: Long = 0
    private var id: String = ""
    private var title: String = ""
    private var _caption: String = ""

    val caption: String?
        get() = Utils.decodeAndUnescape(_caption)
    private var _name: String = ""

    val name: String?
        get() = Utils.decodeAndUnescape(_name)
    private var credit: String = ""

    override fun getId(): String {
        return id
    }

    override fun getTitle(): String? {
        return Utils.decodeAndUnescape(title)
    }

    override fun getCredit(): String {
        return Utils.decodeAndUnescape(credit)
    }

    override fun trackShare() {
        Tracking.trackScreenView(GTracker.forMyNews(Tracking.NameMyNews.MEDIA_SHARE))
    }

    /**
     * Builds the getPhoto request for this item's id; a size of -666, which is also
     * downloadAsPhoto's default, leaves out the sz parameter.
     */
    private fun getPhotoBuilder(size: Int, dlOptions: DownloadOptions?): Api {
        val api = ApiMyNews(MEDIA_PHOTOS_URL, 0, false, dlOptions)
        api.addParam("id", id)
        api.addParam("method", "getPhoto")
        if (size != -666)
            api.addParam("sz", 500)
        return api
    }

    /**
     * JvmOverloads also gives Java callers a version without the size argument.
     */
    @JvmOverloads
    fun downloadAsPhoto(size: Int = -666): ByteArray {
        return getPhotoBuilder(size, DownloadOptions.checkDisc()).download()
    }

    /**
     * Only builds the URL, with no download options, and fetches nothing.
     */
    override fun getBitmapPath(imageSize: ImageSize): String? {
        return getPhotoBuilder(imageSize.toInt(), null).buildFullUrl()
    }

    /**
     * Missing options fall back to DownloadOptions.checkDisc(); any failure while decoding the
     * downloaded bytes is swallowed, so the result is null rather than an exception.
     */
    override fun downloadAsBitmap(size: Int, dlOptions: DownloadOptions?): Bitmap? {
        var bitmap: Bitmap? = null
        val result = getPhotoBuilder(size, dlOptions ?: DownloadOptions.checkDisc()).download()

        try {
            bitmap = Image.convertToBitmap(result, id, ImageSize.from(size))
        } catch (any: Exception) {
        }

        return bitmap
    }

    companion object {
        private const val MEDIA_PHOTOS_URL = "Quavazo/iPhone/"

        /**
         * Takes MediaId, or Id when optString gives an empty string for MediaId. Rank, Type,
         * Title, Caption and Name use throwing getters, so a failure on any of them returns null
         * for the whole item; credit is always empty.
         */
        fun parse(json: JsonObject?): MyNewsMedia? {
            if (json == null)
                return null

            var m = MyNewsMedia()
            try {
                var id = json.optString("MediaId")
                if (id == "")
                    id = json.optString("Id")
                val rank = json.getLong("Rank")
                val type = json.getLong("Type")
                val title = json.getString("Title")
                val caption = json.getString("Caption")
                val name = json.getString("Name")

                m.id = id
                m.rank = rank
                m.type = type
                m.title = title
                m._caption = caption
                m._name = name
                m.credit = ""

            } catch (e: Exception) {
                return null
            }

            return m
        }

        /**
         * A null element returns null for the whole array, while items whose own parse fails are
         * skipped; for three objects where the second lacks Rank, the list holds two items.
         */
        fun parse(jsonArray: JsonArray?): List<MyNewsMedia>? {
            if (jsonArray == null)
                return null
            val list = ArrayList<MyNewsMedia>()

            try {
                val length = jsonArray.length()
                for (i in 0 until length) {
                    var json = jsonArray.getJsonObject(i) ?: return null
                    val m = parse(json)
                    if (m != null)
                        list.add(m)
                }
            } catch (e: Exception) {
                return null
            }

            return list
        }
    }
}
