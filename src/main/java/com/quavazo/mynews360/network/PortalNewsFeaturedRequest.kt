/*
 * Fetches the featured portal news list. request() builds an ApiMts call to the featured endpoint,
 * applies the download options if any are given, adds the type, id and gender filters, and parses
 * the response with StoryPortal.parseStoryLightFromJackson.
 */
package com.quavazo.mynews360.network

import com.fasterxml.jackson.core.JsonParser
import com.quavazo.mynews360.logic.Api
import com.quavazo.mynews360.logic.ApiMts
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.iJackson
import com.quavazo.mynews360.mtsapi.StoryPortal

/**
 * Portal featured news feed
 */
class PortalNewsFeaturedRequest(
    private val filterId: Long, private val filterType: Int, private val filterGender: Int,
    private val dlOptions: DownloadOptions? = null
) {

    fun request(): List<StoryPortal> {
        val t = object : iJackson<List<StoryPortal>> {
            override fun parseFromJackson(parser: JsonParser?): List<StoryPortal> {
                return StoryPortal.parseStoryLightFromJackson(parser)
            }
        }

        val api: Api = ApiMts("portal/news/featured/?", 3, false)
        dlOptions?.let {
            api.setDlOptions(it)
        }
        api.addParam("filter_type", filterType.toString())
        api.addParam("filter_id", filterId.toString())
        api.addParam("filter_gender", filterGender.toString())

        // A null download result becomes an empty list, so callers never receive null.
        @Suppress("UNCHECKED_CAST")
        return (api.downloadAsJackson(t) as List<StoryPortal>?) ?: emptyList()
    }
}
