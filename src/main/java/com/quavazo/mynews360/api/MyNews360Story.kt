/*
 * Represents one news story from the portal API and decides whether its body may be shown. Stories
 * are built by streaming Jackson parsers: a full parser for single stories and a light parser for
 * category lists. Each parser fills one instance field by field until the story's closing brace.
 * Category and single-story downloads register their Api objects in a shared, synchronized list,
 * so getAllFromCache can later re-run them against the disc cache with the matching parser. When
 * the body is requested, canReadBody weighs read history, portal protection, publication
 * subscriptions and metering, and a paywall page built from an HTML asset replaces the body when
 * access is refused.
 */
package com.quavazo.mynews360.api

import android.content.Context
import android.os.AsyncTask
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.google.android.gms.analytics.HitBuilders
import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.logic.Api
import com.quavazo.mynews360.logic.Api360
import com.quavazo.mynews360.logic.App360
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.AuthorInfo
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.EditorInfo
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.MTSPublicationLinks
import com.quavazo.mynews360.logic.MtsDate
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Syncronex
import com.quavazo.mynews360.logic.TagType
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.logic.iJackson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A story starts empty and is filled by the companion's parse or parseStoryLight, or by update.
 * Derived text such as summary and bodyNoHtml is computed on first read.
 */
open class MyNews360Story() : Story() {

    /**
     * Stays zero until a top-level Id is parsed, and both id and idNum expose it, so an unparsed
     * or fake story reports id "0".
     */
    private var numericId: Long = 0
    var accessType = 0
    /**
     * Set only by built-in metering when a free read is granted, so callers can tell a metered
     * read from other access; nothing in this class resets it.
     */
    var trackMeteredRead = false

    /**
     * Null until a PostDate is parsed; while null, postDate is null and getPostDate returns an
     * empty string.
     */
    private var mtsPostDate: MtsDate? = null
    override val postDate: Calendar? get() {
        return mtsPostDate?.calendar
    }

    override fun getPostDate(format: String): String {
        return mtsPostDate?.getDateStr(format) ?: ""
    }

    override val id: String get() {
        return "$numericId"
    }

    override val idNum: Long get() {
        return numericId
    }

    private var type = 0

    private var rating = 0f 

    private var isPromoted: Boolean = false

    private var isFeatured: Boolean = false

    private var commentCount = 0

    private var editorInfo: EditorInfo? = null

    /**
     * When empty, the summary is derived on read: bodyNoHtml is filled from the decoded body if
     * needed, and a preview of it is stored through the setter, so later reads return the stored
     * preview. With an empty body it stays empty.
     */
    override var summary = ""
        get() {
            if (Utils.isNEW(field)) {
                if (Utils.isNEW(bodyNoHtml)) bodyNoHtml = Utils.decodeAndUnescape(body)
                if (!Utils.isNEW(bodyNoHtml)) summary = createBodyPreview(bodyNoHtml)
            }

            return field
        }

    private var lstMedia: ArrayList<out Media>? = null
    private var lstTag: ArrayList<Tag>? = null
    private var cheers = 0
    /**
     * Filled on first read from the decoded body, and it also fills an empty summary. The two
     * getters can call each other, and this ends because each one stores its own field before
     * reading the other.
     */
    override var bodyNoHtml = ""
        get() {
            if (Utils.isNEW(field)) {
                field = Utils.decodeAndUnescape(body)
                if (!Utils.isNEW(field) && Utils.isNEW(summary))
                    summary = createBodyPreview(field)
            }

            return field
        }
    /**
     * Filled from scalar entries of an ImageIds array by either parser; parsing twice into the
     * same story appends the ids again.
     */
    var imageIds: ArrayList<Long> = ArrayList()
    var link: String = ""

    /**
     * Subclasses can override this to build another media type from the MediaList array; parse
     * calls it with the parser positioned at that array's start.
     */
    protected open fun parseMedia(parser: JsonParser): ArrayList<out Media>? {
        return MyNews360Media.parse(parser)
    }

    /**
     * Returns the first tag whose link type matches, or null when the story has no tags or none
     * match.
     */
    fun findTagByLinkType(type: TagType): Tag? {
        val lst = findTagsByLinkType(true, type)
        return if (lst == null || lst.isEmpty()) null else lst[0]
    }

    /**
     * Collects every matching tag. Null means the story has no tag list at all, while an empty
     * list means tags exist but none match.
     */
    fun findTagsByLinkType(vararg type: TagType): ArrayList<Tag>? {
        return findTagsByLinkType(false, *type)
    }

    /**
     * Tags form the outer loop, so results follow tag order, and a type passed twice adds a
     * matching tag once per occurrence. With returnFirst, the one-element list is returned at the
     * first match.
     */
    private fun findTagsByLinkType(returnFirst: Boolean, vararg type: TagType): ArrayList<Tag>? {
        val lst = ArrayList<Tag>()
        if (this.lstTag == null) return null

        for (t in this.lstTag!!) {
            for (ty in type) {
                if (t._linkType == ty) {
                    lst.add(t)
                    if (returnFirst) return lst
                }
            }
        }

        return lst
    }

    /**
     * Access is granted in this order: a story already marked read, then an unprotected or free
     * portal, then a subscription to the story's publication tag. Failing those, paid content goes
     * to metering and anything else is readable. For example, on a PAID portal an unread story
     * with no publication tag reaches determineMeteringAccess even if its own AccessType tag is
     * not paid.
     */
    fun canReadBody(): Boolean {
        var b = false 

        val auth = PortalSettings.getAuthProtection()
        if (MyNewsApp.isStoryRead(numericId)) {
            b = true
        } else {
            // Returning here skips the metering block below, so on free and unprotected portals no
            // metered read is ever used.
            if (auth == PortalSettings.AuthProtection.NONE || auth == PortalSettings.AuthProtection.FREE) return true

            val storyPublication = findTagByLinkType(TagType.Publication)
            if (storyPublication != null) { b = hasAccessToPublication(storyPublication.linkId) }
        }//else

        // only paid content is metered, everything else is readable
        if (!b) {
            val storyAccessType = findTagByLinkType(TagType.AccessType)
            // The && binds tighter than ||, so metering applies when the story's AccessType tag
            // maps to PAID or when the whole portal is PAID. The tag's linkId is read as an
            // AuthProtection value.
            b = if (storyAccessType != null && PortalSettings.AuthProtection.valueOf(storyAccessType.linkId.toInt()) == PortalSettings.AuthProtection.PAID || auth == PortalSettings.AuthProtection.PAID) {
                determineMeteringAccess()
            } else true
        }//if

        return b
    }

    /**
     * Maps the story's publication id to a local publication and looks for a subscription whose
     * publicationId equals that local id, ignoring case; no mapping means no access.
     */
    private fun hasAccessToPublication(storyPublicationId: Long): Boolean {
        var b = false

        val localId = MTSPublicationLinks.getPublication(storyPublicationId)
        if (localId != null) {
            for (sub in User.getSubscriptions()) {
                if (sub.publicationId.equals(localId.id, ignoreCase = true)) {//a match!
                    b = true
                    break
                }
            }
        }

        return b
    }

    /**
     * Any subscription at all grants access here, whatever publication it covers. Only users with
     * no subscriptions are metered: through Syncronex when it is in use and reports content
     * access, otherwise through the app's own free-read count.
     */
    private fun determineMeteringAccess(): Boolean {
        var b = User.getSubscriptions().size > 0 

        if (!b) {
            if (Syncronex.usingSycronex() && Syncronex.canAccessContent()) b = accessViaSyncronexMetering()
            else b = accessViaBuiltInMetering()
        }

        return b
    }

    /**
     * Grants access only while MyNewsApp reports free reads left, and flags the story as a metered
     * read; the count itself is not changed here.
     */
    private fun accessViaBuiltInMetering(): Boolean {
        var b = false 

        if (MyNewsApp.haveFreeReadsAvailable()) {
            b = true
            trackMeteredRead = true
        }
        return b
    }

    private fun accessViaSyncronexMetering(): Boolean {
        return true 
    }

    /**
     * Replaces the texts directly. Passing an empty summary or bodyNoHtml lets their getters
     * derive them again from the new body on the next read.
     */
    override fun update(summary: String, body: String, bodyNoHtml: String, aTitle: String) {
        this.summary = summary
        this.body = body
        this.bodyNoHtml = bodyNoHtml
        title = aTitle
    }

    /**
     * isBlank treats a whitespace-only body as missing.
     */
    fun hasBody(): Boolean {
        return !body.isBlank()
    }

    /**
     * payWalled works as an output flag: it is set to true when canReadBody refuses access, and a
     * null argument is replaced by a throwaway flag. Readable stories get the raw body; the others
     * get a paywall page built from the storyViewWPromo.html asset, with the summary as its
     * visible text.
     */
    override fun getBody(context: Context, payWalled: AtomicBoolean?): String {
        val pay = payWalled ?: AtomicBoolean()
        pay.set(!canReadBody())
        if (!pay.get()) return body

        // Template lines are joined without line breaks. If the asset cannot be opened or read,
        // the error is logged and whatever was built so far is returned, possibly an empty string.
        val sb = StringBuilder()
        try {
            val isB = context.assets.open("storyViewWPromo.html")
            val r = BufferedReader(InputStreamReader(isB))
            var str: String? = r.readLine()
            while (str != null) {
                var tmp = str
                tmp = tmp.replace("%%FONT_SIZE%%", PortalSettings.getStoryReaderFontSizeSP().toString()) 
                tmp = tmp.replace("%%STORY_AUTHOR%%", "") 
                tmp = tmp.replace("%%STORY_BODY%%", summary) 
                // The login button is shown only to signed-out users; the non-empty replacement is
                // an inline style that hides the element.
                tmp =
                        tmp.replace("%%LOGIN_BUTTON%%", if (!User.isSignedIn()) "" else " style=\"display:none;\"") 
                // VIEW_ONE and VIEW_TWO are opposites: with 3 views remaining only VIEW_ONE shows,
                // and with 0 only VIEW_TWO shows.
                tmp =
                        tmp.replace("%%VIEW_ONE%%", if (Syncronex.getViewsRemaining() == 0) " style=\"display:none;\"" else "") 
                tmp =
                        tmp.replace("%%VIEW_TWO%%", if (Syncronex.getViewsRemaining() == 0) "" else " style=\"display:none;\"") 
                tmp = tmp.replace("%%SYNC_VIEWS_REMAINING%%", "" + Syncronex.getViewsRemaining()) 

                sb.append(tmp)

                str = r.readLine()
            }//while
        } catch (e: Exception) {
            Utils.log_e(TAG, "Unable to read mts story paywall: " + e.message, false)
        }

        return sb.toString()
    }//getBody()

    /**
     * Skips the paywall check entirely and returns the raw body; passing false always throws a
     * RuntimeException.
     */
    override fun getUnprotectedBody(iUnderstandThisShould_NEVER_BeShownToTheUser: Boolean): String {
        if (iUnderstandThisShould_NEVER_BeShownToTheUser) return body

        throw RuntimeException("This Should NEVER Be Shown To The User. Use getBody(Context context); instead!")
    }


    override val media: List<Media>?
        get() = lstMedia

    /**
     * True only for a non-null, non-empty media list.
     */
    override fun hasMedia(): Boolean {
        return lstMedia?.isNotEmpty() == true
    }

    override fun hasSourceLink(): Boolean {
        return !Utils.isNullEmptyOrWhiteSpace(sourceLink)
    }

    /**
     * Strips everything but ASCII letters, digits and spaces from the title, turns spaces into
     * hyphens, and falls back to "Story" when nothing is left. For example, id 42 with the title
     * "Hi, all!" gives root + "news/42/Hi-all". The App360 root is preferred; the AppMts root is
     * used only when that one is null or empty.
     */
    override val shareUrl: String
        get() {
            val title =
                title.replace(("[^A-Za-z0-9 ]").toRegex(), "").replace(" ", "-")
            val title1 = if (Utils.isNullEmptyOrWhiteSpace(title)) "Story" else title
            var root = App360.getUrlFormatted()

            if (root.isNullOrEmpty()) root = AppMts.getUrlFormatted()
            return root + "news/" + id + "/" + title1
        }

    /**
     * Sends a STORY screen view with custom dimensions built from the post date, title, platform
     * name and id. The date is an empty string when no PostDate was parsed.
     */
    override fun tracki() {
        val builder = HitBuilders.ScreenViewBuilder()
            .setCustomDimension(3, getPostDate("MM/dd/yyyy"))
            .setCustomDimension(8, title)
            .setCustomDimension(13, "Android")
            .setCustomDimension(8, id)

        val tracker = GTracker.for360(Tracking.Name360.STORY)

        Utils.log_d(":Tracking:", tracker.toString() + " | " + title, false)

        Tracking.trackScreenView(tracker, builder)
    }

    /**
     * Sends a plain screen view under the text-to-speech name, with no custom dimensions.
     */
    override fun trackTextToSpeechi() {
        val tracker = GTracker.for360(Tracking.Name360.STORY_TEXT_SPEECH)
        Tracking.trackScreenView(tracker)

    }

    /**
     * Sends a plain screen view under the share name, with no custom dimensions.
     */
    override fun trackSharei() {
        val tracker = GTracker.for360(Tracking.Name360.STORY_SHARE)
        Tracking.trackScreenView(tracker)

    }


    /**
     * Receives results from the asynchronous getAllFromCache. progressUpdate runs on the
     * background thread once for each registered Api that does not throw, with null when that
     * entry produced nothing. done runs afterwards on the main thread with all stories, or with
     * null when there were none.
     */
    interface AllCacheCallback {
        fun progressUpdate(stories: List<MyNews360Story>?)
        fun done(allStories: List<MyNews360Story>?)
    }

    /**
     * These list fields are filled only by parseStoryLight; full parsing leaves them at their
     * empty defaults.
     */
    var category = ""
    var subcategory = ""
    var publications: MutableList<Int> = ArrayList()
    var imageLinks: MutableList<String> = ArrayList()
    var imageLinksSlideshow: MutableList<String> = ArrayList()
    var imageLinksSite: MutableList<String> = ArrayList()
    /**
     * Holds the scalar fields of the Data object as strings, in their JSON order.
     */
    var data: MutableMap<String, String> = LinkedHashMap()

    companion object {
        private const val TAG = ":MyNews360Story:"

        private const val CATEGORY_STORIES_URL = "category/stories/list/"
        private const val CATEGORY_STORIES_OVERVIEW = "publisher/category/overview"

        private const val STORY_URL = "publisher/story/get/"

        // Every Api whose category list or single story has been requested, kept so
        // getAllFromCache can replay them from disc. All access to its contents in this file
        // synchronizes on the list itself.
        internal val downloadedStories = ArrayList<Api>()

        // Those entries of downloadedStories whose stories were read with the light parser.
        // Guarded by synchronizing on downloadedStories.
        private val storyLightApis = ArrayList<Api>()

        // Fetches the first 25 stories of a category; from starts at 1.
        @JvmOverloads
        fun downloadTop25(
            navId: Long, categoryId: Long,
            dlOptions: DownloadOptions? = null
        ): List<MyNews360Story>? {
            val s: List<MyNews360Story>? = download(navId, categoryId, 1, 25, dlOptions)
            return s
        }

        private fun getTop25Builder(
            navId: Long,
            categoryId: Long,
            from: Int,
            count: Int,
            dlOptions: DownloadOptions?
        ): Api = getTop25Builder(navId, categoryId.toString(), from, count, dlOptions)


        // Builds the category-list request with nav_id, category_id, from and count parameters;
        // the Long overload just passes the category id on as text.
        private fun getTop25Builder(
            navId: Long,
            categoryId: String,
            from: Int,
            count: Int,
            dlOptions: DownloadOptions?
        ): Api {
            val api = Api360(CATEGORY_STORIES_URL, 2, true, dlOptions)
            api.addParam("nav_id", navId)
            api.addParam("category_id", categoryId)
            api.addParam("from", from)
            api.addParam("count", count)
            return api
        }


        // Turns a category-list response into light stories; getAllFromCache picks this parser for
        // Apis listed in storyLightApis.
        private var storyLightJackson: iJackson<ArrayList<MyNews360Story>?> = iJackson { parser ->
            parseStoryLightFromJackson(parser)
        }

        // With dontParse set, the response is only downloaded as a JSON array and null is
        // returned, without registering the Api. Otherwise the Api is registered once, as a
        // light-parsed entry, before the download starts, so it stays in the cache list even when
        // this download fails.
        fun download(
            navId: Long,
            categoryId: Long,
            from: Int,
            count: Int,
            dlOptions: DownloadOptions?
        ): List<MyNews360Story>? {
            val api = getTop25Builder(navId, categoryId, from, count, dlOptions)
            if (dlOptions != null && dlOptions.dontParseSet()) {
                api.downloadAsJsonArray()
                return null
            }
            synchronized(downloadedStories) {
                if (!downloadedStories.contains(api)) downloadedStories.add(api)
                if (!storyLightApis.contains(api)) storyLightApis.add(api)
            }
            return api.downloadAsJackson(storyLightJackson)
        }//download


        // Full parser for arrays of stories, used when replaying Apis that are not marked as
        // light.
        internal var jackson: iJackson<ArrayList<MyNews360Story>?> = iJackson { parser ->
            parseFromJackson(parser)
        }

        // The single-story response is one object, so its first token is consumed before parse,
        // which then stops at that object's closing brace. The Api is registered for replay only
        // when a story came back, and it is not marked light, so a later replay parses it with
        // jackson.
        fun downloadStory(storyId: Long): MyNews360Story? {
            val api = Api360(STORY_URL, true)
            api.addParam("story_id", storyId)
            val story: MyNews360Story? = api.downloadAsJackson(iJackson { parser ->
                if (parser == null) return@iJackson null
                val story = MyNews360Story()
                parser.nextToken() //get first token
                parse(parser, story)
                return@iJackson story
            })

            if (story != null) synchronized(downloadedStories) {
                if (!downloadedStories.contains(api)) downloadedStories.add(api)
            }

            return story
        }

        // Replays every registered Api with disc-only download options, in registration order,
        // holding the lock throughout. An Api that throws is skipped so the others still load, and
        // each Api keeps the disc-only options afterwards. Returns null rather than an empty list
        // when nothing loads.
        fun getAllFromCache(): List<MyNews360Story>? {
            val stories = ArrayList<MyNews360Story>()
            synchronized(downloadedStories) {
                for (api in downloadedStories) {
                    try {
                        api.setDlOptions(DownloadOptions.discOnly())
                        val downloaded: ArrayList<MyNews360Story>? = api.downloadAsJackson(
                            if (storyLightApis.contains(api)) storyLightJackson else jackson
                        )
                        if (downloaded != null) stories.addAll(downloaded)
                    } catch (e: Exception) {
                    }

                }//for
            }//synch

            if (stories.size == 0) return null

            return stories
        }
        // Runs the same replay as getAllFromCache() on the thread pool and reports each Api's
        // result through the callback. Without a callback it does nothing and returns null;
        // otherwise it returns the started task so the caller can cancel it.
        fun getAllFromCache(callback: AllCacheCallback?): AsyncTask<*, *, *>? {
            if (callback == null) return null
            if (downloadedStories == null) {
                callback.done(null)
                return null
            }

            val task =
                object : AsyncTask<Void, Void, ArrayList<MyNews360Story>?>() {
                    override fun doInBackground(vararg params: Void): ArrayList<MyNews360Story>? {
                        val stories = ArrayList<MyNews360Story>()
                        // Cancellation is checked before taking the lock and before each Api, and
                        // it returns null, so partial results are dropped.
                        if (isCancelled) return null

                        synchronized(downloadedStories) {
                            for (api in downloadedStories) {
                                if (isCancelled) return null
                                try {
                                    api.setDlOptions(DownloadOptions.discOnly())
                                    val downloaded = api.downloadAsJackson<ArrayList<MyNews360Story>?>(
                                        if (storyLightApis.contains(api)) storyLightJackson else jackson
                                    )

                                    if (downloaded == null) callback.progressUpdate(null)
                                    else {
                                        callback.progressUpdate(downloaded)
                                        stories.addAll(downloaded)
                                    }
                                } catch (e: Exception) {
                                }

                            }//for
                        }//synch

                        return stories
                    }//doInBackground

                    // Runs on the main thread, and an empty result is reported as null, as the
                    // synchronous version does.
                    override fun onPostExecute(results: ArrayList<MyNews360Story>?) {
                        if (callback == null || isCancelled) return

                        if (results == null || results.size == 0) callback.done(null)
                        else callback.done(results)
                    }//onPostExecute

                }//AsyncTask

            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            return task
        }


        // Builds an unparsed story that has only a title, so its id is "0" and it has no body,
        // date or tags.
        fun createFake(title: String): MyNews360Story {
            val s = MyNews360Story()
            s.title = title
            return s
        }


        //Series of parsers for MyNews360Stories
        fun parse(parser: JsonParser?, news: MyNews360Story) {
            // Expects the story's START_OBJECT to be consumed already, and reads until the
            // matching END_OBJECT. d counts nested objects not handed to a sub-parser, so an
            // END_OBJECT at depth 0 is the story's own end. lst is a stack of open array names.
            // Errors are logged and leave the story partly filled.
            if (parser == null) return

            var d = 0
            val lst = ArrayList<String?>()

            try {
                while (!parser.isClosed()) {
                    val token = parser.nextToken()

                    when (token) {
                        JsonToken.START_OBJECT -> {
                            // PostDate, AuthorInfo and EditorInfo objects go to their own parsers,
                            // which must consume them through their END_OBJECT. The continue skips
                            // them, so d is not raised.
                            val obj = parser.getCurrentName()
                            if (obj != null) {
                                var handled = true

                                when (obj) {
                                    "PostDate" -> news.mtsPostDate = MtsDate.fromJson(parser)
                                    "AuthorInfo" -> news.authorInfo = AuthorInfo.fromJackson(parser)
                                    "EditorInfo" -> news.editorInfo = EditorInfo.fromJackson(parser)
                                    else -> handled = false
                                }//when

                                if (handled) {
                                    continue
                                }
                            }//if

                            d++
                        }
                        JsonToken.END_OBJECT -> {
                            if (d == 0) return
                            d--
                        }

                        // TagList and MediaList arrays are consumed by their parsers. Any other
                        // array name, including null for an unnamed array, is pushed so the
                        // scalars inside it can be skipped.
                        JsonToken.START_ARRAY -> {
                            val arr = parser.getCurrentName()
                            if (arr != null) {
                                var handled = true

                                when (arr) {
                                    "TagList" -> news.lstTag = Tag.parse(parser)
                                    "MediaList" -> news.lstMedia = news.parseMedia(parser)
                                    else -> handled = false
                                }//when

                                if (handled) {
                                    continue
                                }
                            }//if
                            lst.add(parser.getCurrentName())
                        }
                        JsonToken.END_ARRAY -> {
                            // Pops the open array by its name, since at END_ARRAY the parser
                            // reports the name of the array being closed.
                            lst.remove(parser.getCurrentName())
                        }
                        else -> {
                            // Scalars inside any open array are ignored, except where the
                            // innermost array is ImageIds, whose values are added as longs;
                            // nothing inside an array is read as a story field.
                            if (lst.size > 0) {
                                if ("ImageIds".equals(lst[lst.size - 1])) {
                                    if (token.isScalarValue) news.imageIds.add(parser.getValueAsLong())
                                }//if

                                continue
                            }//if

                            if (token.isScalarValue) {
                                // Field names are matched only for scalar tokens outside arrays.
                                // Summary is kept only when no summary exists yet. Because reading
                                // summary derives one from an already parsed Body, a Body or
                                // BodyNoHtml field earlier in the object causes the JSON Summary
                                // to be ignored.
                                when (parser.getCurrentName()) {
                                    // only the top-level Id belongs to the story
                                    "Id" -> if (d == 0) news.numericId =
                                        parser.getValueAsLong()

                                    "BodyNoHtml" -> {
                                        // Also replaces the summary with a preview of this text
                                        // when it is not blank, so a later Summary field no longer
                                        // applies.
                                        news.bodyNoHtml =
                                            Utils.decodeAndUnescape(
                                                parser.getValueAsString(),
                                                true
                                            )
                                        if (!Utils.isNullEmptyOrWhiteSpace(news.bodyNoHtml)) news.summary =
                                            createBodyPreview(news.bodyNoHtml)
                                    }

                                    "CommentCount" -> news.commentCount = parser.getValueAsInt()
                                    "mIsPromoted" -> news.isPromoted = parser.getValueAsBoolean()
                                    "mIsFeatured" -> news.isFeatured = parser.getValueAsBoolean()
                                    "Title" -> news.title =
                                        Utils.decodeAndUnescape(parser.getValueAsString())
                                    "Body" -> news.body =
                                        Utils.decodeAndUnescape(parser.getValueAsString(), true)
                                    "Type" -> news.type = parser.getValueAsInt()
                                    "Summary" -> if (news.summary.isNullOrBlank()) news.summary =
                                        Utils.decodeAndUnescape(parser.getValueAsString())
                                    "Rating" -> news.rating =
                                        parser.getValueAsDouble().toFloat()
                                    "PostDate" -> news.mtsPostDate = MtsDate.fromJson(parser)
                                    "SourceLink" -> news.sourceLink = parser.getValueAsString()
                                    "Cheers" -> news.cheers = parser.getValueAsInt()

                                }//switch
                            }
                        }
                    }
                }//while
            } catch (e: Exception) {
                Utils.log_e(TAG, "Unable to parse: " + e.message, false)
            }

        }//parse() MyNews360Story

        // Light counterpart of parse for category lists, with the same depth and array-stack rules
        // but no tag, media or editor parsing. It adds the Data object, the Publications and
        // image-link arrays and the category fields, and reads PostDate as a plain string.
        fun parseStoryLight(parser: JsonParser?, news: MyNews360Story) {
            if (parser == null) return

            var d = 0
            val lst = ArrayList<String?>()

            try {
                while (!parser.isClosed()) {
                    val token = parser.nextToken()

                    when (token) {
                        JsonToken.START_OBJECT -> {
                            val obj = parser.getCurrentName()
                            if (obj != null) {
                                var handled = true

                                // Data is read as a flat string map by parsePrintData, which
                                // returns at the Data object's end, so d stays unchanged.
                                when (obj) {
                                    "Data" -> news.data = parsePrintData(parser)
                                    "AuthorInfo" -> news.authorInfo = AuthorInfo.fromJackson(parser)
                                    else -> handled = false
                                }//when

                                if (handled) {
                                    continue
                                }
                            }//if

                            d++
                        }
                        JsonToken.END_OBJECT -> {
                            if (d == 0) return
                            d--
                        }

                        JsonToken.START_ARRAY -> {
                            // Every array is pushed whatever its name; only the names tested below
                            // collect values, and scalars in any other array are skipped.
                            lst.add(parser.getCurrentName())
                        }
                        JsonToken.END_ARRAY -> {
                            lst.remove(parser.getCurrentName())
                        }
                        else -> {
                            // The innermost array name picks the target list. For example, a
                            // scalar 7 inside Publications is added to publications as 7; image
                            // links are read as strings.
                            if (lst.size > 0) {
                                if ("ImageIds".equals(lst[lst.size - 1])) {
                                    if (token.isScalarValue) news.imageIds.add(parser.getValueAsLong())
                                }//if
                                else if ("Publications".equals(lst[lst.size - 1])) {
                                    if (token.isScalarValue) news.publications.add(parser.getValueAsInt())
                                }//if

                                else if ("ImageLinks".equals(lst[lst.size - 1])) {
                                    if (token.isScalarValue) news.imageLinks.add(parser.getValueAsString())
                                }//if


                                else if ("ImageLinksSlideshow".equals(lst[lst.size - 1])) {
                                    if (token.isScalarValue) news.imageLinksSlideshow.add(parser.getValueAsString())
                                }//if

                                else if ("ImageLinksSite".equals(lst[lst.size - 1])) {
                                    if (token.isScalarValue) news.imageLinksSite.add(parser.getValueAsString())
                                }//if

                                continue
                            }//if

                            if (token.isScalarValue) {
                                // PostDate here is a string passed to MtsDate with an empty second
                                // argument, and Summary is taken only while the summary is blank.
                                when (parser.getCurrentName()) {
                                    "Link" -> news.link = parser.getValueAsString()

                                    // only the top-level Id belongs to the story
                                    "Id" -> if (d == 0) news.numericId = parser.getValueAsLong()

                                    "Category" -> news.category = parser.getValueAsString()
                                    "Subcategory" -> news.subcategory = parser.getValueAsString()
                                    "AccessType" -> news.accessType =
                                        parser.getValueAsInt()
                                    "Title" -> news.title =
                                        Utils.decodeAndUnescape(parser.getValueAsString())
                                    "PostDate" -> news.mtsPostDate =
                                        MtsDate(parser.getValueAsString(), "")
                                    "Summary" -> if (news.summary.isBlank()) news.summary =
                                        Utils.decodeAndUnescape(parser.getValueAsString())
                                    "SourceLink" -> news.sourceLink = parser.getValueAsString()


                                }//switch
                            }
                        }
                    }
                }//while
            } catch (e: Exception) {
                Utils.log_e(TAG, "Unable to parse: " + e.message, false)
            }

        }//parseStoryLight()


        // Reads an array of story objects: each START_OBJECT at this level is handed to parse,
        // which consumes through its END_OBJECT, so only top-level objects reach this loop. It
        // returns at the first END_ARRAY and leaves later tokens to the caller. An exception in
        // this loop discards the partial list and returns null.
        fun parseFromJackson(parser: JsonParser?): ArrayList<MyNews360Story>? {
            if (parser == null) return null

            var token: JsonToken?
            val lst = ArrayList<MyNews360Story>()

            try {
                while (!parser.isClosed()) {
                    token = parser.nextToken()

                    if (token == null) continue

                    when (token) {
                        JsonToken.START_OBJECT -> {
                            val story = MyNews360Story()
                            parse(parser, story)
                            lst.add(story)
                        }

                        JsonToken.END_ARRAY -> return lst
                        else -> {}
                    }//when
                }//while
            } catch (e: Exception) {
                Utils.log_e(TAG, "Unable to parse StoryPortal: " + e.message, false)
                return null
            }

            return lst
        }//parseFromJackson

        // Same loop as parseFromJackson, with parseStoryLight filling each object.
        fun parseStoryLightFromJackson(parser: JsonParser?): ArrayList<MyNews360Story>? {
            if (parser == null) return null

            var token: JsonToken?
            val lst = ArrayList<MyNews360Story>()

            try {
                while (!parser.isClosed()) {
                    token = parser.nextToken()

                    if (token == null) continue

                    when (token) {
                        JsonToken.START_OBJECT -> {
                            val story = MyNews360Story()
                            parseStoryLight(parser, story)
                            lst.add(story)
                        }

                        JsonToken.END_ARRAY -> return lst
                        else -> {}
                    }//when
                }//while
            } catch (e: Exception) {
                Utils.log_e(TAG, "Unable to parse StoryPortal: " + e.message, false)
                return null
            }

            return lst
        }//parseStoryLightFromJackson

        // Called with the Data object's START_OBJECT already consumed. It maps each scalar's field
        // name to its string value until the first END_OBJECT, keeping JSON order, and a repeated
        // name keeps its last value. Field-name tokens are not scalars and are skipped.
        private fun parsePrintData(parser: JsonParser?): MutableMap<String, String> {
            val map: MutableMap<String, String> = LinkedHashMap()
            if (parser == null) return map

            try {
                while (!parser.isClosed()) {
                    val token = parser.nextToken()

                    when (token) {
                        JsonToken.START_OBJECT -> continue
                        JsonToken.END_OBJECT -> return map
                        else -> {}
                    }//when

                    if (token.isScalarValue) map[parser.getCurrentName()] = parser.getValueAsString()
                }//while
            } catch (e: Exception) {
                Utils.log_e(TAG, "Unable to parse: " + e.message, false)
            }

            return map
        }//parsePrintData

        // Reads the category overview. categoryId and categoryName scalars are remembered, and
        // each newsItems array becomes one array of stories tagged with the last seen id and name
        // and marked inTop25, so those fields must come before newsItems in each entry. An empty
        // or unparsable newsItems array falls back to getCategoryStoryList for that id, and
        // categories still without stories are left out.
        fun getSubCategoryTop5Stories(parentCategoryId: Long): ArrayList<Array<Story>>? {
            val api = Api360(CATEGORY_STORIES_OVERVIEW, 1, false, null)
            api.addParam("cat_id", parentCategoryId)
            return api.downloadAsJackson(iJackson { parser ->
                if (parser == null) return@iJackson null

                val lst = ArrayList<Array<Story>>()

                var token: JsonToken?
                var id: Long = -1
                var name = ""

                try {
                    while (!parser.isClosed()) {
                        token = parser.nextToken()

                        // A null token means the input has ended, so the categories collected so
                        // far are returned.
                        if (token == null) return@iJackson lst

                        when (token) {
                            JsonToken.START_ARRAY -> if ("newsItems" == parser.getCurrentName()) {
                                var news: List<MyNews360Story>? =
                                    parseFromJackson(parser)
                                if (news == null || news.isEmpty()) news = getCategoryStoryList(id)
                                if (!news.isEmpty()) {
                                    for (i in news) {
                                        i.categoryId = id
                                        i.categoryTitle = name
                                        i.inTop25 = true
                                    }

                                    lst.add(news.toTypedArray<Story>())
                                }//if

                            }

                            else -> if (token.isScalarValue) {
                                when (parser.getCurrentName()) {
                                    "categoryName" -> name =
                                        Utils.decodeAndUnescape(parser.getValueAsString())

                                    "categoryId" -> id = parser.getLongValue()
                                }//when
                            }
                        }//when
                    }//while
                } catch (e: Exception) {
                    Utils.log_e(TAG, "Unable to parse StoryPortal: " + e.message, false)
                    return@iJackson null
                }

                lst
            })
        }//getSubCategoryTop5Stories()

        // Looks among the app's nav items for subcategory items linked to this id. It returns at
        // most the first five stories of the first match, or an empty list when none matches; for
        // example, a match holding 8 stories yields its first 5.
        internal fun getCategoryStoryList(subCategoryId: Long): List<MyNews360Story> {
            val lstNavItems = MyNewsApp.NavItems

            val subcategories = ArrayList<NavItem>()
            for (n in lstNavItems) if (n.getLinkItemId() == subCategoryId && n.type == NavItem.NavItemType.SUBCATEGORY.type) subcategories.add(
                n
            )

            for (a in subcategories) {
                return a.stories.take(Math.min(5, a.stories.size))
            }

            return emptyList<MyNews360Story>()
        }//getCategoryStoryList()
    }

}//class
