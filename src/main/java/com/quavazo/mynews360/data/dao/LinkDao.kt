/*
 * Gives Room access to Link rows, keyed by pageId and exact x/y position. insertOrUpdateLinks
 * keeps one row per position: a new link is inserted, and a repeated one only has its
 * retrievedDate refreshed. deleteOldLinks removes rows whose retrievedDate plus the timeout is now
 * or earlier.
 */
package com.quavazo.mynews360.data.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.quavazo.mynews360.api.Link
import org.threeten.bp.Duration
import org.threeten.bp.Instant

@Dao
interface LinkDao {
    @Query("SELECT * FROM links WHERE pageId = :pageId")
    fun getLinksByPageId(pageId: String): LiveData<List<Link>>

    @Query("SELECT * FROM links")
    suspend fun getAllLinks(): List<Link>?

    @Query("SELECT * from links WHERE pageId = :pageId AND x = :x AND y = :y LIMIT 1")
    fun getLinkByPageIdAndXAndY(pageId: String, x: Float, y: Float): Link?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLink(link: Link)

    @Update
    fun updateLink(link: Link)

    @Delete
    suspend fun deleteLinks(links: List<Link>)

    @Transaction
    fun insertOrUpdateLinks(links: List<Link>) {
        links.forEach { link ->
            val existingLink = getLinkByPageIdAndXAndY(link.pageId, link.x, link.y)
            if (existingLink == null) {
                insertLink(link)
            } else {
                // Only the stored row's timestamp is refreshed here; the other fields of the
                // incoming link are not written.
                existingLink.retrievedDate = Instant.now()
                updateLink(existingLink)
            }
        }
    }

    @Transaction
    suspend fun deleteOldLinks(timeout: Duration) {
        val allLinks = getAllLinks()
        // For example, with a 2-day timeout, a link retrieved 3 days ago or exactly 2 days ago is
        // deleted, because the check uses <=.
        val linksToDelete = allLinks?.filter {
            (it.retrievedDate + timeout) <= Instant.now()
        }
        // If getAllLinks returned null, nothing is deleted.
        if (linksToDelete != null) deleteLinks(linksToDelete)
    }
}
