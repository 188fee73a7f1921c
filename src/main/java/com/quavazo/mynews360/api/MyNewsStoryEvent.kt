/*
 * Wraps a PortalEvent so it can be shown in lists as a Story. The id and the post date come from
 * the event, and the start date drives both the formatted date and the newest-first ordering. The
 * other Story members return fixed empty strings, null, zero or false. Their setters store into
 * backing fields that the getters never read, so assigned values are not seen.
 */
package com.quavazo.mynews360.api

import android.content.Context
import com.quavazo.mynews360.logic.AuthorInfo
import com.quavazo.mynews360.mtsapi.PortalEvent
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

/**
 * [MyNewsStoryEvent]
 *
 * A wrapper for showing off general events in the infrastructure of MyNews360
 * @param event The hero that fired the event!
 */
class MyNewsStoryEvent(val event: PortalEvent) : Story() {

    companion object {
        fun from(albums: Collection<PortalEvent?>?): Collection<MyNewsStoryEvent>? {
            // A null collection yields null, and null entries are dropped, so three inputs with
            // one null give two events.
            return albums?.mapNotNull { album -> album?.let { MyNewsStoryEvent(it) } }
        }
    }

    override val id: String
        get() = event.id.toString()

    override val idNum: Long
        get() = 0
    override val media: List<Media>?
        get() = null

    override fun getPostDate(format: String): String {
        return event.startDate.getDateStr(format)
    }

    /**
     * Unlike Story.compareTo, there is no id tie-break, so events with equal start dates compare
     * as 0.
     */
    override fun compareTo(other: Story): Int {
        val myDate = this.postDate
        val theirDate = other.postDate

        if (myDate != null && theirDate != null) {
            // Sort descending
            return theirDate.compareTo(myDate)
        } else {
            // A missing date on either side makes the pair compare equal.
            return 0
        }
    }

    override val postDate: Calendar? get() = event.startDate.calendar

    override fun getBody(context: Context, payWalled: AtomicBoolean?): String {
        return ""
    }

    override fun getUnprotectedBody(iUnderstandThisShould_NEVER_BeShownToTheUser: Boolean): String {
        return ""
    }

    override fun update(summary: String, body: String, bodyNoHtml: String, title: String) = Unit

    override var authorInfo: AuthorInfo? = null
        get() = null
    override val shareUrl: String?
        get() = null
    override fun tracki() = Unit
    override fun trackSharei() = Unit
    override fun trackTextToSpeechi() = Unit
    override fun hasSourceLink() = false
    override fun hasMedia() = false
    override var summary: String = ""
        get() = ""
    override var bodyNoHtml: String = ""
        get() = ""
    override var title: String = ""
        get() = ""
    override var sourceLink: String? = ""
        get() = ""
    override var categoryId: Long = 0
        get() = 0
}
