/*
 * Wraps LinkDao as a process-wide singleton. Page reads return LiveData, inserts merge by
 * position, and pruning uses TIMEOUT.
 */
package com.quavazo.mynews360.data.repository

import androidx.lifecycle.LiveData
import com.quavazo.mynews360.api.Link
import com.quavazo.mynews360.data.dao.LinkDao
import org.threeten.bp.Duration

class LinkRepository private constructor(
    private val linkDao: LinkDao
) {
    fun getLinksForPage(pageId: String): LiveData<List<Link>> = linkDao.getLinksByPageId(pageId)

    fun insertLinks(links: List<Link>) {
        linkDao.insertOrUpdateLinks(links)
    }

    suspend fun deleteOldLinks() {
        linkDao.deleteOldLinks(TIMEOUT)
    }

    companion object {
        @Volatile
        private var instance: LinkRepository? = null

        /**
         * A link retrieved two or more days ago counts as old.
         */
        val TIMEOUT: Duration = Duration.ofDays(2)

        /**
         * The first call fixes the DAO, and later calls ignore their argument.
         */
        fun getInstance(linkDao: LinkDao): LinkRepository {
            return instance ?: synchronized(this) {
                instance ?: LinkRepository(linkDao).also { instance = it }
            }
        }
    }
}
