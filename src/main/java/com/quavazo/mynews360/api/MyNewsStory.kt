/*
 * Builds news stories from the story API's JSON and exposes them through the Story contract.
 * downloadStory requests one story by device, publication and story id. parse turns each JSON
 * object into a MyNewsStory and fills its fields, its paragraph-wrapped HTML body, its plain body
 * and its summary. Dates stay as raw strings and are parsed against two formats each time postDate
 * or getPostDate is read. Stories parsed with a page reference can send a screen view with
 * publisher, date, publication, section, page and user dimensions.
 */
package com.quavazo.mynews360.api

import android.content.Context

import com.google.android.gms.analytics.HitBuilders
import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.logic.ApiMyNews
import com.quavazo.mynews360.logic.AuthorInfo
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.JsonArray
import com.quavazo.mynews360.logic.JsonObject
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class MyNewsStory : Story() {
    var accessType: Long = 0
    // Stored on set, but never handed out
    override var authorInfo: AuthorInfo? = null
        get() = null

    /**
     * Holds the JSON PublicationId, or a page-derived id chosen in parse.
     */
    var publicationId: String? = ""
    var sectionLetter: String? = null

    //region >> Locals
    var sectionTitle: String? = null
        get() = Utils.decodeAndUnescape(field)
    /**
     * parse always assigns a non-null list here, so for parsed stories hasMedia depends only on
     * whether the list is empty.
     */
    var myNewsMedia: List<MyNewsMedia>? = null
    var storyId: String = ""
    var pageId: String = ""
    var lastUpdate: String = ""
    /**
     * Written by parse from Breaking or IsBreaking; nothing in this class reads it.
     */
    private var _breaking: Boolean = false


    override var title:String = ""
        get() = Utils.decodeAndUnescape(field)
    /**
     * Assigned values are kept in the field, but reads always return an empty string, which
     * matches hasSourceLink returning false.
     */
    override var sourceLink: String? = ""
        get() = ""
    var caption: String? = ""
        get() = Utils.decodeAndUnescape(field)
    var rank: Long = 0
    var sectionId: String = ""
    var sectionRank: Long = 0
    //endregion

    //region >> Methods

    private var date: String = ""

    // Falls back to the story date, or the last update when no date is set
    private fun tryParseDate(dateStr: String? = null): Date?
    {
        // An explicit argument wins. Otherwise date is used, or lastUpdate when date is blank.
        val doThis = dateStr ?: if(Utils.isNullEmptyOrWhiteSpace(date)) lastUpdate else date
        // Formats are tried in array order, and the first successful parse is returned. A value
        // with a fraction matches the first pattern, while a value without one fails there for
        // lack of the dot and matches the second.
        for(format in TRY_PARSE_DATES)
        {
            try {
                val formatter = SimpleDateFormat(format)
                return formatter.parse(doThis)
            }
            catch (e: Exception) { }
        }
        // Logged only once every format has failed.
        Utils.log_e(TAG, "Unable to format date $doThis", false)
        return null
    }
    //region >> Overrides & Interface Support

    override val idNum: Long
        get() = 0L

    override fun update(summary: String, body: String, bodyNoHtml: String, title: String) {
        this.summary = summary
        this.body = body
        this.bodyNoHtml = bodyNoHtml
        this.title = title
    }

    override fun getBody(context: Context, payWalled: AtomicBoolean?) = body

    override fun getUnprotectedBody(iUnderstandThisShould_NEVER_BeShownToTheUser: Boolean) = body

    override val postDate: Calendar? get() {
        // tryParseDate can return null, and Calendar.setTime throws on null; that exception is
        // caught and turned into a null result.
        val date = tryParseDate()
        return try {
            Calendar.getInstance().apply { this.time = date }
        }
        catch (e: Exception)
        {
            Utils.log_e(TAG, "Unable to calendarfy post date " + e.message, false)
            null
        }
    }

    override fun getPostDate(format: String): String {
        // Kept as the fallback result, so a date that cannot be parsed (where formatting a null
        // Date throws) is returned unformatted rather than dropped.
        val rawString = if(Utils.isNullEmptyOrWhiteSpace(date)) lastUpdate else date

        return try {
            SimpleDateFormat(format).format(tryParseDate())
        }
        catch (e: Exception)
        {
            Utils.log_e(TAG, "Unable to format post date " + e.message, false)
            rawString
        }
    }


    override val id: String
        get() = storyId

    override val media: List<Media>?
        get() = myNewsMedia

    override fun hasMedia() = !myNewsMedia.isNullOrEmpty()

    override fun hasSourceLink() = false

    override val shareUrl: String?
        get() {
            // The share link is built from the current publisher's code and the story id.
            val pub = MyNewsApp.getPublisher(true)
            return "http://www.reader-portal.example/" +
                    pub!!.code + "/Reader/Story.aspx?id=" +
                    id
        }

    /**
     * Set only by parse; downloadStory passes null, so downloaded stories never send a screen
     * view.
     */
    private var pageReference: Page? = null

    override fun tracki() {
        // Each of the page, publisher, section and publication must be present, or nothing is
        // sent.
        if(pageReference == null) return
        val pub = MyNewsApp.getPublisher(true) ?: return
        val pubRef = pageReference?.sectionReference?.publicationReference ?: return
        val sectionRef = pageReference?.sectionReference ?: return

        // Dimension 3 uses getPostDate, so an unparsable date falls back to the raw string.
        // Dimension 7 is sent empty, and metric 1 counts one view.
        val customDimensions = HitBuilders.ScreenViewBuilder()
            .setCustomDimension(1, pub.prefix)
            .setCustomDimension(2, pub.publisher)
            .setCustomDimension(3, getPostDate("MM/dd/yyyy"))
            .setCustomDimension(4, pubRef.name) /* Publication Name*/
            .setCustomDimension(5, sectionRef.name)
            .setCustomDimension(6, pageReference?.number.toString() + "")
            .setCustomDimension(7, "")
            .setCustomDimension(8, title)
            .setCustomDimension(11, User.getUserId().toString() + "")
            .setCustomMetric(1, 1f)
            .setCustomDimension(13, "Android")

        val tracker = GTracker.forMyNews(Tracking.NameMyNews.STORY)

        Utils.log_d(":Tracking:", "$tracker | $title", false)
        Tracking.trackScreenView(tracker, customDimensions)
    }

    override fun trackTextToSpeechi() {
        Tracking.trackScreenView(GTracker.forMyNews(Tracking.NameMyNews.STORY_TEXT_SPEECH))
    }

    override fun trackSharei() {
        Tracking.trackScreenView(GTracker.forMyNews(Tracking.NameMyNews.STORY_SHARE))
    }
    //endregion >> Overrides & Interface Support

    companion object
    {
        private val TRY_PARSE_DATES = arrayOf("yyyy-MM-dd\'T\'HH:mm:ss.SS",
                                             "yyyy-MM-dd\'T\'HH:mm:ss"   )

        private const val GET_STORY_URL = "publication/story/get/"
        private const val TAG = ":MyNewsStory"

        fun downloadStory(publicationId: String, storyId: String): MyNewsStory? {

            val api = ApiMyNews(GET_STORY_URL, true)
            api.addParam("device_id", Device.getDeviceId())
            api.addParam("publication_id", publicationId)
            api.addParam("story_id", storyId)

            // A null response yields null. Otherwise the object is parsed without a page
            // reference.
            val response = api.downloadAsJsonObject()
            return if (response != null)
                parse(response, null)
            else
                null
        }

        private fun stripBody(body: String): String {
            return Utils.decodeAndUnescape(body)
        }

        // Wraps the text in a paragraph and turns each CRLF into a paragraph break, so "a\r\nb"
        // becomes "<p>a</p><p>b</p>". An empty body stays empty, and a lone \n is left untouched.
        private fun replaceNewLines(body: String): String {
            var body = body
            if (body.isNotEmpty())
                body = "<p>" + body
            body = body.replace("\r\n", "</p><p>")

            if (body.isNotEmpty())
                body = "$body</p>"

            return body
        }


        // Returns null for a null array, for a null element, or on any exception. Objects that
        // fail to parse are skipped, so the list can be shorter than the array.
        fun parse(jsonArray: JsonArray?, pageReference: Page): List<MyNewsStory>? {
            if (jsonArray == null) return null

            val list = ArrayList<MyNewsStory>()
            try {
                // With a length of 0 the range is empty, and an empty list is returned.
                for (index in 0..jsonArray.length() - 1) {
                    val item = jsonArray.getJsonObject(index) ?: return null

                    val article = parse(item, pageReference)
                    if (article != null) {
                        list.add(article)
                    }
                }
            } catch (e: Exception) {
                return null
            }
            return list
        }

        fun parse(json: JsonObject?, pageReference: Page?): MyNewsStory? {
            if (json == null) return null
            val article = MyNewsStory()

            try {
                val pubId = json.optString("PublicationId")
                // Title is the only field read with getString rather than an opt accessor. Any
                // exception in this block makes parse return null.
                val title = json.getString("Title")
                val body = json.optString("Body")
                val sectionId = json.optString("SectionId")
                val pageId = json.optString("PageId")
                val rank = json.optLong("Rank")
                val lastUpdate = json.optString("LastUpdate")
                val date = json.optString("Date")
                val accessType = json.optLong("AccessType")
                val categoryId = json.optLong("CategoryId")
                val sectionLetter = json.optString("SectionLetter")
                val sectionTitle = json.optString("SectionTitle")
                val sectionRank = json.optLong("SectionRank")
                val caption = json.optString("Caption")
                val newsMedia = MyNewsMedia.parse(json.optJSONArray("Media"))

                var storyId = ""
                if (json.has("StoryId"))
                    storyId = json.optString("StoryId")

                // When both keys are present, Id overrides StoryId.
                if (json.has("Id"))
                    storyId = json.optString("Id")

                var isBreaking = false
                if (json.has("Breaking"))
                    isBreaking = json.optBoolean("Breaking")

                // When both keys are present, IsBreaking overrides Breaking.
                if (json.has("IsBreaking"))
                    isBreaking = json.optBoolean("IsBreaking")

                var pubIdale = pubId
                // The page's publication _id replaces the JSON value only when Utils.isNEW accepts
                // that value and the page links to a section and publication. A null _id gives an
                // empty string.
                if (Utils.isNEW(pubIdale) && pageReference?._sectionReference != null && pageReference._sectionReference!!._publicationReference != null)
                    pubIdale = pageReference._sectionReference!!._publicationReference!!._id ?: ""

                article.pageReference = pageReference
                article.storyId = storyId
                article.publicationId = pubIdale
                article.date = date
                article.title = title
                article.sectionId = sectionId
                article.pageId = pageId
                article.rank = rank
                article.lastUpdate = lastUpdate
                article._breaking = isBreaking
                article.accessType = accessType
                article.categoryId = categoryId
                article.sectionLetter = sectionLetter
                article.sectionTitle = sectionTitle
                article.sectionRank = sectionRank
                // A null media parse becomes an empty list, so hasMedia returns false instead of
                // the field being null.
                article.myNewsMedia = newsMedia ?: ArrayList()
                // The HTML body is decoded with the extra flag and then paragraph-wrapped. The
                // plain body is decoded without the flag, and the summary preview is built from
                // that plain body.
                article.body  = replaceNewLines(Utils.decodeAndUnescape(body, true))
                article.bodyNoHtml = stripBody(body)
                article.summary =  Story.createBodyPreview(article.bodyNoHtml)
                article.caption = caption
                return article
            } catch (e: Exception) {
                return null
            }

        }
    }
    //endregion >> Methods
}
