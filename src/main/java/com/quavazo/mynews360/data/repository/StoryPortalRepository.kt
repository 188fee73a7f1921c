package com.quavazo.mynews360.data.repository

import android.content.SharedPreferences
import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.mtsapi.StoryPortal
import com.quavazo.mynews360.network.PortalNewsFeaturedRequest
import com.quavazo.mynews360.network.PortalNewsRecentRequest
import org.threeten.bp.Duration
import org.threeten.bp.Instant

class StoryPortalRepository {

    fun getFeaturedStories(): List<StoryPortal> {
        val sharedPreferences: SharedPreferences = MyNewsApp.getSharedPreferences("network_request_last_update")

        // Request story list
        val lastUpdate = Instant.ofEpochMilli(
            sharedPreferences.getLong("portal/news/featured/?", Instant.EPOCH.toEpochMilli())
        )

        // A missing key reads as the epoch, so the first call goes to the network. After that, the
        // network is used only when at least 5 minutes have passed since the saved time.
        val useNetwork = (lastUpdate + Duration.ofMinutes(5)) <= Instant.now()
        val result: List<StoryPortal> =
            if (useNetwork) {
                // Request from network
                PortalNewsFeaturedRequest(0L, 0, 0).request()
            } else {
                // Check disc cache according to download options
                PortalNewsFeaturedRequest(0L, 0, 0, DownloadOptions.checkDisc()).request()
            }

        // Saving network update check time
        if (useNetwork) {
            val editor = sharedPreferences.edit()
            // The time is saved only when the network was used, so the disc cache is read for at
            // most 5 minutes after a network fetch.
            editor.putLong("portal/news/featured/?", Instant.now().toEpochMilli())
            editor.apply()
        }

        return result
    }

    fun getRecentStories(from: Int, count: Int, filterId: Long, filterType: Int, category: String, subCategory: String): List<StoryPortal> {
        val sharedPreferences: SharedPreferences = MyNewsApp.getSharedPreferences("network_request_last_update")

        // Request story list
        val lastUpdate = Instant.ofEpochMilli(
            sharedPreferences.getLong("portal/news/all/?", Instant.EPOCH.toEpochMilli())
        )

        // A single key covers every combination of from, count, filterId, filterType, category and
        // subCategory. A network fetch for one filter therefore sends all other filters to the
        // disc cache for 5 minutes.
        val useNetwork = (lastUpdate + Duration.ofMinutes(5)) <= Instant.now()
        val result: List<StoryPortal> =
            if (useNetwork) {
                // Request from network
                PortalNewsRecentRequest(from, count, filterId, filterType, category, subCategory).request()
            } else {
                // Check disc cache according to download options
                PortalNewsRecentRequest(from, count, filterId, filterType, category, subCategory, DownloadOptions.checkDisc()).request()
            }

        // Saving network update check time
        if (useNetwork) {
            val editor = sharedPreferences.edit()
            // The time is saved only when the result came from the network. apply writes
            // asynchronously.
            editor.putLong("portal/news/all/?", Instant.now().toEpochMilli())
            editor.apply()
        }

        return result
    }

    companion object {
        @Volatile
        private var instance: StoryPortalRepository? = null

        fun getInstance(): StoryPortalRepository {
            return instance ?: synchronized(this) {
                instance ?: StoryPortalRepository().also { instance = it }
            }
        }
    }
}
