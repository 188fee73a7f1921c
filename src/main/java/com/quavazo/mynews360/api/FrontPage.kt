package com.quavazo.mynews360.api

import com.quavazo.mynews360.logic.Api
import com.quavazo.mynews360.logic.ApiMyNews
import com.quavazo.mynews360.logic.DownloadOptions

class FrontPage {

    companion object {
        //==========================
        // commands
        private const val FRONT_PAGE_URL = "publication/front/get/"
        //==========================
        // "public" methods
        //========================================================================
        // Func:	Calls the front page api and returns a byte array.
        //
        // Args:		- publicationId
        // - date : optional publication date
        //========================================================================
        @JvmOverloads
        fun download(publicationId: String, date: String? = null): ByteArray? {
            // May return null when the download yields nothing.
            val builder = getBuilder(publicationId, date)
            return builder.download()
        }

        /**
         * Builds the same request as download, so the URL can be loaded elsewhere without fetching
         * here.
         */
        fun getUrl(publicationId: String?, date: String?): String {
            val builder = getBuilder(publicationId, date)
            return builder.buildFullUrl()
        }

        //========================================================================
        // Func:	Returns an api builder from the given params.
        //
        // Args:		- publicationId
        // - date : optional publication date
        //========================================================================
        private fun getBuilder(publicationId: String?, date: String?): Api {
            // checkDisc lets the download use a stored copy before going to the network.
            val builder: Api = ApiMyNews(FRONT_PAGE_URL, false, DownloadOptions.checkDisc())
            builder.addParam("publication_id", publicationId)
            // sz is always sent as 0.
            builder.addParam("sz", 0)
            // Without dt the latest front page is requested.
            if (date != null) {
                builder.addParam("dt", date)
            }
            return builder
        }
        //========================================================================
    }
}
