package com.quavazo.mynews360.data.repository

import android.content.SharedPreferences
import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.api.MyNews360Story
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.network.TopStoriesRequest
import org.threeten.bp.Duration
import org.threeten.bp.Instant

class MyNews360StoryRepository {

    fun getTopStories(count: Int): List<MyNews360Story> {
        val sharedPreferences: SharedPreferences = MyNewsApp.getSharedPreferences("network_request_last_update")

        // Request story list
        val lastUpdate = Instant.ofEpochMilli(
            sharedPreferences.getLong("publisher/stories/top/", Instant.EPOCH.toEpochMilli())
        )

        // The network is used only if the last check was at least 5 minutes ago. A missing key
        // defaults to the epoch, so the first call always goes to the network.
        val useNetwork = (lastUpdate + Duration.ofMinutes(5)) <= Instant.now()
        val result: List<MyNews360Story> =
            if (useNetwork) {
                // Request from network
                TopStoriesRequest(count).request()
            } else {
                // Check disc cache according to download options
                TopStoriesRequest(count, DownloadOptions.checkDisc()).request()
            }

        // Saving network update check time
        if (useNetwork) {
            val editor = sharedPreferences.edit()
            // The time is saved only on network calls, so disc-cache calls do not push the
            // next network request further back.
            editor.putLong("publisher/stories/top/", Instant.now().toEpochMilli())
            // apply writes asynchronously, so a crash right after may lose this timestamp.
            editor.apply()
        }

        return result
    }

    companion object {
        @Volatile
        private var instance: MyNews360StoryRepository? = null

        fun getInstance(): MyNews360StoryRepository {
            return instance ?: synchronized(this) {
                instance ?: MyNews360StoryRepository().also { instance = it }
            }
        }
    }
}
