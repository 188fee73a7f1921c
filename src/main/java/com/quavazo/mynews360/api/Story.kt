package com.quavazo.mynews360.api

import android.content.Context
import com.quavazo.mynews360.logic.AuthorInfo
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

/**
 * A smart news object.  This is intelligent and contains meta and author data to help summarize the
 * news object
 */
abstract class Story : Comparable<Story> {
    companion object {
        protected var ignorePrefixList = arrayOf("by ",
                "by:",
                "e-mail:",
                "phone:",
                "<a href=",
                "ASSOCIATED PRESS",
                "From staff reports")

        /**
         * Creates the body preview
         * @param body Valid body of an article
         * @return The trimmed preview, capped at 250 characters
         */
        fun createBodyPreview(body: String): String {
            // Each pass drops at most one leading line, then starts over, so several byline lines
            // in a row are all removed before the preview is cut.
            var stripped = body

            // remove byline!
            val emailPattern = Pattern.compile("^[A-z0-9._%+-]+@[A-z0-9.-]+\\.[A-z]{2,4}$")
            var removed: Boolean
            // The loop ends when a pass removes nothing, when the text is blank, or when no line
            // break remains, so a single-line body is never stripped.
            do {
                removed = false

                if (stripped.isBlank()) {
                    break
                }

                // pull off first line
                val newline = stripped.indexOf('\r').takeIf { it != -1 }
                        ?: stripped.indexOf('\n').takeIf { it != -1 } ?: break

                // A '\r' is searched before '\n', so with "\r\n" endings the first line ends at
                // the '\r' and the '\n' after it is dropped below.
                val firstLine = stripped.substring(0, newline)

                // Any first line under 20 characters counts as noise, so a short real opening
                // sentence is dropped too.
                if (firstLine.length < 20) {
                    // too short to be content, drop it
                    stripped = stripped.substring(newline + 1) // take off newline too
                    // This removes the '\n' left over from a "\r\n" line ending.
                    if (stripped.startsWith("\n")) {
                        stripped = stripped.substring(1)
                    }
                    removed = true
                    continue
                }

                // is this an email?
                val matcher = emailPattern.matcher(firstLine)
                // The pattern is anchored with ^ and $, so only a line that is nothing but an
                // e-mail address matches.
                if (matcher.find()) {
                    // YES! remove it and start over
                    stripped = stripped.substring(newline + 1) // take off newline too
                    if (stripped.startsWith("\n")) {
                        stripped = stripped.substring(1)
                    }
                    removed = true
                    continue
                }

                // does this start with one of these strings?
                for (str in ignorePrefixList) {
                    // The prefix test is case-sensitive, so "By " does not match "by ".
                    if (firstLine.startsWith(str)) {
                        // YES! remove it and start over
                        stripped = stripped.substring(newline + 1) // take off newline too
                        if (stripped.startsWith("\n")) {
                            stripped = stripped.substring(1)
                        }
                        removed = true
                        break
                    }
                }
            } while (removed)

            // Cap the preview at 250 characters
            if (stripped.trim { it <= ' ' }.length > 250) {
                // The 250-character cut is made on the untrimmed text, so leading whitespace uses
                // up part of the limit and the result can be shorter than 250 after trimming.
                stripped = stripped.substring(0, 250)
            }
            stripped = stripped.trim { it <= ' ' }

            // A preview that ends in a period is kept as is; any other non-empty preview gets
            // "..." added, so the result can be up to 253 characters. An empty preview stays
            // empty.
            if (stripped.length > 0 && stripped[stripped.length - 1] == '.') {
                // ended in a period, good to go! don't add ellipses
            } else if (stripped.length > 0) {
                // ends in a word, add ellipses
                stripped += "..."
            }

            return stripped
        }
    }

    abstract val id: String
    abstract val idNum: Long

    abstract val postDate: Calendar?

    abstract val media: List<Media>?
    open var authorInfo: AuthorInfo? = null

    abstract val shareUrl: String?

    /**
     * The completely formatted body.
     */
    protected var body = ""
    /**
     * The formatted summary
     */
    open var summary: String = ""
    /**
     * The body with HTML stripped.
     */
    open var bodyNoHtml: String = ""
    /**
     * The category title of the story
     */
    var categoryTitle: String? = ""
    open var categoryId: Long = 0
    /**
     * The title of the story from the server
     */
    open var title : String = ""
    /**
     * The link back to source.
     */
    open var sourceLink : String? = ""

    /**
     * Whether the client user has this in a loaded top25
     */
    var inTop25 = false


    /**
     * Retrieve the post date based on the passed format
     */
    abstract fun getPostDate(format: String): String

    abstract fun getBody(context: Context, payWalled: AtomicBoolean?): String

    /**
     * Retrieves the unprotected body of the article.
     * @param iUnderstandThisShould_NEVER_BeShownToTheUser A verification bool so someone doesn't accidently call this.
     */
    abstract fun getUnprotectedBody(iUnderstandThisShould_NEVER_BeShownToTheUser: Boolean): String

    abstract fun hasSourceLink(): Boolean

    abstract fun hasMedia(): Boolean

    /**
     * Updates the protected story parameters based on news story information.
     */
    abstract fun update(summary: String, body: String, bodyNoHtml: String, title: String)

    /**
     * Tracks the view!
     */
    fun track() {
        tracki()
    }

    abstract fun tracki()

    /**
     * Tracks the narration of this!
     */
    fun trackTextToSpeech() {
        trackTextToSpeechi()
    }

    abstract fun trackTextToSpeechi()

    /**
     * Tracks the sharing of this!
     */
    fun trackShare() {
        trackSharei()
    }

    abstract fun trackSharei()


    override fun compareTo(other: Story): Int {
        val myDate = this.postDate
        val theirDate = other.postDate

        // If either date is null, the dates do not decide the order; otherwise newer stories sort
        // first.
        val comp = if (myDate != null && theirDate != null) {
            // Sort descending
            theirDate.compareTo(myDate)
        } else {
            0
        }

        // Fall back to the id when the dates don't decide the order
        return if(comp == 0) id.compareTo(other.id) else comp
    }
}
