/*
 * Supplies media items for the portal API. getBitmapPath builds an image URL, either from the
 * cloud base URL or from the media endpoint template. The companion object turns a JSON array of
 * media objects into MtsMedia items and downloads an album's contents. downloadAlbumContents sends
 * album_id to the album contents endpoint and passes the shared jackson parser to
 * downloadAsJackson, whose parseFromJackson calls parseMtsMedia.
 */
package com.quavazo.mynews360.mtsapi

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.quavazo.mynews360.api.MyNews360Media
import com.quavazo.mynews360.logic.ApiMts
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.logic.iJackson

class MtsMedia : MyNews360Media() {

    override fun getBitmapPath(imageSize: ImageSize): String {
        var ret: String
        // The cloud URL is used only when inCloud is set and Utils.isNEW on the cloud URL is
        // false; in every other case the media endpoint template is filled.
        ret = if (inCloud && !Utils.isNEW(PortalSettings.getCloudUrl())) {
            PortalSettings.getCloudUrl() + MyNews360Media.getBigIntPath(numericId) + id + "_" + imageSize.toInt()
        } else {
            // Placeholders are replaced one at a time, with size fixed at 1 and type at 0, so
            // imageSize changes only the cloud URL.
            AppMts.getUrlMediaFormatted() + "image/{imageId}/{size}/{teamId}/{userId}/{type}/{portalId}/"
                    .replace("{imageId}", id.toString())
                    .replace("{size}", 1.toString())
                    .replace("{teamId}", entityId.toString())
                    .replace("{userId}", createdBy.toString())
                    .replace("{type}", "0")
                    .replace("{portalId}", AppMts.getPortalId().toString())
        }
        return ret
    }


    companion object {
        private const val TAG = ":MtsMedia:"
        private const val ALBUM_CONTENT_URL = "portal/album/contents/"


        private var jackson: iJackson<*> = object : iJackson<ArrayList<MtsMedia>> {
            override fun parseFromJackson(parser: JsonParser?): ArrayList<MtsMedia>? {
                return parseMtsMedia(parser)
            }
        }

        fun parseMtsMedia(parser: JsonParser?): ArrayList<MtsMedia>? {
            if (parser == null)
                return null

            val medias = ArrayList<MtsMedia>()
            try {
                // Each START_OBJECT starts a new MtsMedia that MyNews360Media.parse fills, and
                // END_ARRAY returns the items collected so far; any other token is skipped.
                while (!parser.isClosed) {
                    val jsonToken = parser.nextToken()

                    if (JsonToken.START_OBJECT == jsonToken) {
                        val media = MtsMedia()
                        MyNews360Media.parse(parser, media)
                        medias.add(media)
                    } else {
                        if (JsonToken.END_ARRAY == jsonToken) return medias
                    }
                }
            } catch (e: Exception) {
                // On any exception the items parsed so far are discarded and null is returned, not
                // a partial list.
                Utils.log_e(TAG, "Unable to parse: " + e.message, false)
                return null
            }
            // Reached when the parser closes without an END_ARRAY; the items read up to that point
            // are returned.
            return medias
        }

        fun downloadAlbumContents(albumId: String): ArrayList<MtsMedia>? {
            val api = ApiMts(ALBUM_CONTENT_URL, false)
            api.addParam("album_id", albumId)
            // Casts the parsed result to a nullable list; a null from downloadAsJackson is
            // returned as null.
            return api.downloadAsJackson(jackson) as ArrayList<MtsMedia>?
        }
    }
}
