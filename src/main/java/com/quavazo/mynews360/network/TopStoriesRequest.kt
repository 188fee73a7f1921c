/*
 * Requests the day's top stories from the publisher API, limited to count items, and parses them
 * with MyNews360Story.parseStoryLightFromJackson.
 */
package com.quavazo.mynews360.network

import com.fasterxml.jackson.core.JsonParser
import com.quavazo.mynews360.api.MyNews360Story
import com.quavazo.mynews360.logic.Api360
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.iJackson

/**
 * First request -- get top stories of the day list
 */
class TopStoriesRequest(private val count: Int,
                         private val dlOptions: DownloadOptions? = null
) {

    fun request(): List<MyNews360Story> {
        val t = object : iJackson<List<MyNews360Story>> {
            override fun parseFromJackson(parser: JsonParser?): List<MyNews360Story>? {
                return MyNews360Story.parseStoryLightFromJackson(parser)
            }
        }

        val api = Api360("publisher/stories/top/", 2, true)
        dlOptions?.let {
            api.setDlOptions(it)
        }
        // device_id is sent with an empty value, and top carries the requested count.
        api.addParam("device_id", "")
        api.addParam("top", count)

        // A null result from the download or the parser becomes an empty list, so callers never
        // receive null.
        @Suppress("UNCHECKED_CAST")
        return (api.downloadAsJackson(t) as List<MyNews360Story>?) ?: emptyList()
    }

}
