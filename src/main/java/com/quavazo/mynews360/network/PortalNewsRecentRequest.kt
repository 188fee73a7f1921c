/*
 * Fetches one page of recent portal news. request() turns from and count into a from/to range,
 * adds the filter, category and subcategory parameters, and parses the response into StoryPortal
 * items.
 */
package com.quavazo.mynews360.network

import com.fasterxml.jackson.core.JsonParser
import com.quavazo.mynews360.logic.Api
import com.quavazo.mynews360.logic.ApiMts
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.iJackson
import com.quavazo.mynews360.mtsapi.StoryPortal
import kotlin.math.max
import kotlin.math.min

/**
 * Portal news feed
 */
class PortalNewsRecentRequest(
    private val from: Int,
    private val count: Int,
    private val filterId: Long,
    private val filterType: Int,
    private val category: String,
    private val subCategory: String,
    private val dlOptions: DownloadOptions? = null
) {

    fun request(): List<StoryPortal> {
        val t = object : iJackson<List<StoryPortal>> {
            override fun parseFromJackson(parser: JsonParser?): List<StoryPortal> {
                return StoryPortal.parseStoryLightFromJackson(parser)
            }
        }

        val api: Api = ApiMts("portal/news/all/?", 4, false)
        dlOptions?.let {
            api.setDlOptions(it)
        }
        // A negative start is clamped to 0 and the page size is capped at 50; for example, from=-5
        // and count=80 give from=0 and to=50.
        val fromPos = max(0, from)
        var toPos = min(50, count) + fromPos
        // When toPos ends up below fromPos, a page of 25 is requested instead; for example, from=0
        // and count=-10 give toPos=-10, which becomes 25.
        toPos = if (toPos < fromPos) {
            //Happens on overflow
            fromPos + 25
        } else {
            toPos
        }

        api.addParam("from", fromPos)
        api.addParam("to", toPos)

        // filter_type and filter_id are sent on every request, because a number's string form is
        // never empty; category and subcategory are sent only when they are not empty.
        if (filterType.toString().isNotEmpty())
            api.addParam("filter_type", filterType.toString())

        if (filterId.toString().isNotEmpty())
            api.addParam("filter_id", filterId.toString())

        if (category.isNotEmpty())
            api.addParam("category", category)

        if (subCategory.isNotEmpty())
            api.addParam("subcategory", subCategory)


        // A null result from the download becomes an empty list.
        @Suppress("UNCHECKED_CAST")
        return (api.downloadAsJackson(t) as List<StoryPortal>?) ?: emptyList()
    }
}
