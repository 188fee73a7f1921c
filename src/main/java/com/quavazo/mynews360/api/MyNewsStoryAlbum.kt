/*
 * Adapts an Album so it can appear wherever a Story is expected. The id, media, post dates and all
 * text come from the album: title, summary, body and plain body each return its display name. Post
 * dates come from its creation date, giving an empty string or null when that date is absent.
 * Updates, tracking, the share URL and the source link do nothing or stay empty.
 */
package com.quavazo.mynews360.api

import android.content.Context

import com.quavazo.mynews360.logic.AuthorInfo

import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

class MyNewsStoryAlbum(private val _album: Album) : Story() {

    override val id: String
        get() = _album.id

    override val media: List<Media>?
        get() = arrayListOf<Media>(_album)

    /**
     * Uses hasImages, so this can be false even though media always has one entry.
     */
    override fun hasMedia(): Boolean = _album.hasImages()

    override var sourceLink: String? = ""
        get() = ""
    override val shareUrl: String?
        get() = null
    override val idNum: Long
        get() = 0L

    override fun getPostDate(format: String): String = _album.dateCreated?.getDateStr(format) ?: ""

    override fun getBody(context: Context, payWalled: AtomicBoolean?): String = _album.displayName
    override fun getUnprotectedBody(iUnderstandThisShould_NEVER_BeShownToTheUser: Boolean): String = _album.displayName
    override val postDate: Calendar? get() = _album.dateCreated?.getCalendar()
    override fun hasSourceLink(): Boolean = false
    /**
     * Values are discarded, since the getters read the album rather than stored fields.
     */
    override fun update(summary: String, body: String, bodyNoHtml: String, title: String) {}
    override fun tracki() {}
    override fun trackTextToSpeechi() {}
    override fun trackSharei() {}

    override var title: String = ""
        get() = _album.displayName

    override var summary: String = ""
        get() = _album.displayName

    override var bodyNoHtml: String = ""
        get() = _album.displayName

    override var categoryId: Long = 0
        get() = 0

    override var authorInfo: AuthorInfo? = null
        get() = null

    companion object
    {
        // Returns null for null input and drops null entries, so three albums with one null give
        // two wrappers.
        fun from(albums: Collection<Album?>?): Collection<MyNewsStoryAlbum>?
        {
            if(albums == null) return null
            return ArrayList<MyNewsStoryAlbum>().apply {
                albums.forEach {
                    if(it != null) add(MyNewsStoryAlbum(it))
                }
            }
        }
    }
}
