/*
 * Shows one story from the app-wide reader list, picked by the position in its arguments. The
 * story body is rendered as generated HTML in a WebView, with an optional ad slot inside the text,
 * and TextToSpeech can read it aloud. onCreate picks the story. onCreateView sets up sharing and
 * speech, and when the body is missing it downloads the full story off the main thread before
 * calling loadStory. loadStory builds the page and switches between the full, preview and error
 * layouts. MyWebViewClient sends tapped links to app screens or an external viewer, and the image
 * pager reads the same _currentStory field that the download may replace.
 */
package com.quavazo.mynews360

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.coroutineScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.quavazo.mynews360.api.MyNews360Story
import com.quavazo.mynews360.api.NavItem
import com.quavazo.mynews360.api.Story
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.AdSettings
import com.quavazo.mynews360.logic.App360
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.SmartImageView
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.mtsapi.StoryPortal

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The TextToSpeech engine is created with the view and shut down in onDestroy. wasHidden records
 * that the last loadStory showed only a preview, so onResume rebuilds the page when the user comes
 * back.
 */
class StoryReaderFragment : MyNewsFragment() {
    private var _tts: TextToSpeech? = null
    /**
     * Set in onCreate from the shared reader list. It may be replaced by the downloaded full
     * story, or become null if that download returns nothing, and loadStory then shows the error
     * layout.
     */
    var _currentStory: Story? = null
    private var _currentPos: Int = 0
    private lateinit var main: View
    /**
     * Chosen once, when the fragment is constructed. It is used as the WebView base URL and as the
     * prefix that urlLoading cuts off tapped links.
     */
    private val _baseUrl = if (AppMts.isEnabled()) AppMts.getUrlFormatted() else App360.getUrlMediaFormatted()
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var imagesPager: ViewPager2
    /**
     * True after loadStory showed the preview layout. onResume then calls loadStory again.
     */
    private var wasHidden = false

    private var _bodyView: WebView? = null
    private var _storyBodyAdPrePend: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            _currentPos = it.getInt(ARG_POS, 0)
        }
        // If the position is past the end of the list, or the list is empty, _currentStory stays
        // null and loadStory shows the error layout.
        if (MyNewsApp.getCurrentStoryReaderList().isNotEmpty()) {
            if (MyNewsApp.getCurrentStoryReaderList().size > _currentPos) {
                _currentStory =
                    MyNewsApp.getCurrentStoryReaderList().get(_currentPos) as Story?
            }
        }
    }

    override fun onDestroy() {
        killTextToSpeech()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        // Only a preview is rebuilt here. A fully shown story is not reloaded on every resume.
        if(wasHidden) {
            loadStory()
        }

        super.onResume()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflate the layout for this fragment
        main = inflater.inflate(R.layout.fragment_storyreader, container, false)

        // When sharing is disabled the button is only hidden; its click listener below is still
        // attached.
        if (PortalSettings.storySharingDisabled()) {
            main.findViewById<SmartImageView>(R.id.ivShareBtn)?.visibility = View.GONE
        } else {
            main.findViewById<SmartImageView>(R.id.ivShareBtn)?.isEnabled = true
        }

        // Shares the story title as the subject and its share URL as the text through the system
        // chooser, then records the share on the story.
        main.findViewById<SmartImageView>(R.id.ivShareBtn)?.setOnClickListener {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_SUBJECT, _currentStory?.title)
            share.putExtra(Intent.EXTRA_TEXT, _currentStory?.shareUrl)
            startActivity(Intent.createChooser(share, resources.getString(R.string.sharevia)))
            _currentStory?.trackShare()
        }

        // The play button stays disabled until the engine reports a successful init in
        // createTextToSpeech.
        createTextToSpeech()

        main.findViewById<SmartImageView>(R.id.playbtn)?.isEnabled = false

        // Only a MyNews360Story without a body is fetched again. StoryPortal is checked first, so
        // a portal story is downloaded by its id through its own API and any other MyNews360Story
        // through MyNews360Story.downloadStory.
        if (_currentStory is MyNews360Story && !(_currentStory as MyNews360Story).hasBody())
            lifecycle.coroutineScope.launch(Dispatchers.IO) {
                if (_currentStory is StoryPortal) {
                    _currentStory = StoryPortal.downloadById((_currentStory as StoryPortal).idNum)
                } else if (_currentStory is MyNews360Story) {
                    _currentStory = MyNews360Story.downloadStory((_currentStory as MyNews360Story).idNum)
                }
                // The shared list is updated only when the download returned a story. A null
                // result still reaches loadStory, which then shows the error layout.
                if (_currentStory != null ) {
                    MyNewsApp.updateStoryInReaderList(_currentPos, _currentStory )
                }

                // loadStory touches views, so it must run on the main thread after the IO work.
                withContext(Dispatchers.Main) {
                    loadStory()
                }
            }
        else
            loadStory()

        return main
    }

    fun loadStory() {
        view?.findViewById<TextView>(R.id.storyError)?.visibility = View.GONE
        if (_currentStory == null) {
            showError(main)

            return
        }

        // A new adapter is attached on every call, so the pager always reflects the current
        // story's media list.
        val adapter = StoryImageAdapter(this)
        imagesPager = main.findViewById(R.id.imagesPager)
        imagesPager.adapter = adapter
        imagesPager.visibility = View.GONE
        if (_currentStory!!.media?.isNotEmpty() == true && _currentStory!!.media!!.size > 0) {
            imagesPager.visibility = View.VISIBLE
        }

        main.findViewById<WebView>(R.id.wvNewsFragmentBody)?.webViewClient = MyWebViewClient()

        main.findViewById<WebView>(R.id.wvNewsFragmentBody)?.settings!!.javaScriptEnabled =
            true
        main.findViewById<WebView>(R.id.wvNewsFragmentBody)?.settings!!.defaultFontSize =
            PortalSettings.getStoryReaderFontSizeSP()
        main.findViewById<WebView>(R.id.wvNewsFragmentBody)?.settings!!.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        main.findViewById<WebView>(R.id.wvNewsFragmentBody)?.settings!!.mixedContentMode =
            WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        view?.findViewById<ConstraintLayout>(R.id.storyLayout)?.visibility = View.VISIBLE

        val builder = StringBuilder()
        // Taken from portal settings with a default of 4. Zero or a negative value turns the
        // in-story ad off.
        val paragraphsPerAd = PortalSettings.getUnsortedLong(PortalSettings.UnsortedPortalSetting.PARAGRAPHS_PER_AD.value, 4L)
        var newsInsert = AdSettings.getNewsInsert(null)
        var adInStory = newsInsert != null && paragraphsPerAd > 0
        var wishAdded = AtomicBoolean()
        // getBody sets wishAdded when it returned a restricted version of the body. That flag
        // chooses the preview layout below and decides whether the read is recorded.
        var body = _currentStory?.getBody(activity!!.applicationContext, wishAdded);
        // A shown body counts as read; a free read it used is recorded against the meter.
        if (!wishAdded.get()) (_currentStory as? MyNews360Story)?.let { MyNewsApp.storyRead(it.idNum, it.trackMeteredRead) }
        var sourceHost: String? = null

        val mTrueScreenSize = Device.getScreenSize();
        // Page width in density-independent units less a 20 unit margin. For example, a width of
        // 1100 with Device.getDIP(1) returning 2.75 gives 1100 / 2.75 - 20 = 380, used for the
        // body width and the max image width.
        val px = (mTrueScreenSize.width / Device.getDIP(1) - 20).toInt();

        if (wishAdded.get()) {
            previewStory(main)
            wasHidden = true
        } else {
            showStoryInfo(main)
            wasHidden = false
        }
        // Always empty here, but still appended before the body when the page is built.
        _storyBodyAdPrePend = "";

        if (_currentStory!!.hasSourceLink()) {
            val uri = Uri.parse(_currentStory?.sourceLink)
            sourceHost = uri.host
        }
        // The "more on this story" link is added only when the source link has a host and that
        // host text does not already appear in the body.
        val showSourceLink = sourceHost != null && !body!!.contains(sourceHost)

        if (adInStory) {
            val script = "\t<div id='newsInsert1' class='adSlot' style='margin: 10px; text-align: center;'>" +
                "\t\t<script type='text/javascript'>googletag.display('newsInsert1');</script>"
            val newsInsertTag = script + "\t</div>"

            // Splitting on "</p>" removes the closing tags, so each piece gets it back below. For
            // example, "<p>a</p><p>b</p><p>c</p>" gives four pieces ("<p>a", "<p>b", "<p>c", ""),
            // and with paragraphsPerAd 2 the ad goes just before "<p>b</p>"'s successor, i.e.
            // after the first two paragraphs.
            var split = body!!.split("</p>").toTypedArray();
            var bodyBuilder = StringBuilder()

            // At most one "</p>" means the text is not really split into paragraphs, so line
            // breaks are used as break points instead. For example, "x<br>y" becomes "x<br>y</p>",
            // then splits into "x" and "y</p>", and "x" gets its "<br>" back.
            if(split.size <= 2) {
                val newSplit = mutableListOf<String>()
                for(i in split.indices) {
                    split[i] = split[i] + "</p>"
                    newSplit.addAll(split[i].split("<br>"))
                }
                split = newSplit.toTypedArray()
                for(i in newSplit.indices) {
                    split[i] = newSplit[i]
                    if (!split[i].endsWith("</p>"))
                        split[i] = split[i] + "<br>"
                }
            }
            else {
                for (i in split.indices) {
                    split[i] = split[i] + "</p>"
                }
            }
            // The ad goes in only once, before the piece whose index equals paragraphsPerAd. If
            // there are no more pieces than paragraphsPerAd, no ad is placed.
            for (i in split.indices) {

                if (i.toLong() == paragraphsPerAd) {
                    bodyBuilder.append(newsInsertTag)
                }
                bodyBuilder.append(split[i])
            }
            body = bodyBuilder.toString()
        }

        builder.append("<html>")

        builder.append("<head>")

        if (adInStory) {
            // The head defines one ad slot with the unit id and size from the news insert, plus
            // one targeting call for each key and value pair. The slot id matches the div inserted
            // into the body, so the inline display call can fill it.
            val newsSlotId = newsInsert!!.unitId
            val newsSlotSize = newsInsert.size

            builder.append("\t<script src='https://www.googletagservices.com/tag/js/gpt.js'></script>")
            builder.append("")
            builder.append("\t<script type='text/javascript'>")
            builder.append("\t\tvar gptadslots = [];")
            builder.append(
                "\t\tgptadslots[0] = googletag.defineSlot('"
                        + newsSlotId + "', [" + newsSlotSize.width + ", " + newsSlotSize.height + "], 'newsInsert1');"
            )

            for ((k, v) in newsInsert.targets) {
                builder.append(
                    "\tgptadslots[0].setTargeting('"
                            + k + "', '" + v + "');"
                )
            }
            builder.append("\t\tgptadslots[0].addService(googletag.pubads());")
            builder.append("")
            builder.append("\t\tgoogletag.pubads().enableSingleRequest();")
            builder.append("\t\tgoogletag.pubads().enableAsyncRendering();")
            builder.append("\t\tgoogletag.enableServices();")
            builder.append("\t</script>")

        }

        builder.append("</head>")

        // The fixed width and the style block keep paragraph fonts at the WebView default size set
        // above and keep images within the page width.
        builder.append("<body style='width: ${px}px;'>")
        builder.append("   <style type=\"text/css\"><!-- p { font-size: initial !important; } img { max-width: ${px} !important; } --></style>")

        builder.append(_storyBodyAdPrePend)
        builder.append(body)
        if(showSourceLink)
            // The link is HTML-encoded so that quotes in it cannot break the href attribute.
            builder.append("<br>For more on this story, click <a href='${TextUtils.htmlEncode(_currentStory?.sourceLink ?: "")}'>here</a>.")
        builder.append("</body>")
        builder.append("</html>")

        main.findViewById<WebView>(R.id.wvNewsFragmentBody)?.isLongClickable = true
        // The base URL lets relative links and images in the body resolve against the portal. It
        // is also why tapped links arrive here with that prefix.
        main.findViewById<WebView>(R.id.wvNewsFragmentBody)?.loadDataWithBaseURL(
            _baseUrl,
            builder.toString(),
            "text/html",
            "UTF-8",
            ""
        )
        var author = _currentStory?.authorInfo?.name

        main.findViewById<TextView>(R.id.tvNewsFragmentTitle)?.text = _currentStory?.title
        main.findViewById<TextView>(R.id.tvByLine)?.text = author
        main.findViewById<TextView>(R.id.tvNewsDate)?.text = _currentStory?.getPostDate("MMM d, yyy h:mm a")
        main.findViewById<TextView>(R.id.tvSummary)?.text = _currentStory?.summary
        main.findViewById<WebView>(R.id.wvNewsFragmentBody)?.visibility = View.VISIBLE
    }

    /**
     * Keeps every link tap inside the app: urlLoading always returns true, so the WebView never
     * navigates by itself.
     */
    inner class MyWebViewClient() : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Each newly loaded page starts with the surrounding scroll view back at the top.
            requireView().findViewById<ScrollView?>(R.id.storyScroll)?.scrollTo(0,0)
        }

        /**
         * Both the older URL form and the request form end in the same routing.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return urlLoading(view, url)
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            return urlLoading(view, request.url.toString())
        }

        private fun urlLoading(view: WebView, url: String): Boolean {
            if(url.equals("mts://login", true)) {
                // After a successful sign-in, StoryActivity is opened again with this story's id,
                // so the story can be shown with the signed-in state. Nothing happens if the user
                // is already signed in.
                if (!User.isSignedIn())
                    Utils.promptToSignIn(requireActivity(), object: SignInActivity.OnComplete {
                        override fun done(success: Boolean) {
                            if(success) {
                                val args = Bundle()
                                args.putString("com.quavazo.mynews360.StoryId", "${_currentStory?.id}")
                                GTracker.for360(Tracking.Name360.STORY_READER).addTo(args)
                                ActivityLauncher.launchWithBackstack(
                                    activity,
                                    StoryActivity::class.java,
                                    args
                                )
                            }
                        }


                    }, null)
            }
            else if ( url.equals("mts://reload", true)) {
                loadStory()
            }
            else {
                // The first _baseUrl.length characters are removed whenever the URL is longer than
                // the base, without checking that they match it. Shorter URLs are used whole.
                var baseIndex = if (_baseUrl.length < url.length) _baseUrl.length else 0
                var sub = url.substring(baseIndex)
                val uri = Uri.parse(url)

                var splits: Array<String> = sub.split("/").toTypedArray()

                // For example, "news-category/x/12/34" splits into four segments: subId becomes 12
                // and then 34. With only three segments, reading the fourth fails and 12 is kept.
                if (splits.size >= 3 && sub.startsWith("news-category/")) {
                    // the fourth segment wins if it parses, otherwise the third one is used
                    var subId = 0L
                    try {
                        subId = splits[2].toLong()
                    } catch (e: Exception) {
                    }

                    try {
                        subId = splits[3].toLong()
                        if (splits.size >= 4)
                            splits[4].toLong()
                    } catch (e: Exception) {
                    }

                    if (subId > 0) {
                        // Opens the category whose linkItemId matches, passing that item's own id.
                        // If no item matches, the code falls through to the external viewer.
                        for (navItem: NavItem in MyNewsApp.NavItems) {
                            if (navItem.linkItemId == subId) {
                                val args = Bundle()
                                args.putLong("com.quavazo.mynews360.ParentItemId", navItem.id)

                                GTracker.for360(Tracking.Name360.STORY_READER, navItem.title).addTo(
                                    args
                                )
                                ActivityLauncher.launchWithBackstack(
                                    context,
                                    CategoryBlockActivity::class.java,
                                    args
                                )
                                return true
                            }
                        }
                    }
                }
                else if (sub.startsWith("school/") && splits.size == 3) {
                    var schoolId = 0L
                    try {
                        schoolId = splits[1].toLong()
                    } catch (e: Exception) {
                    }

                    if (schoolId > 0) {
                        val args = Bundle()
                        args.putLong("schoolId", schoolId)
                        ActivityLauncher.launchWithBackstack(context, MyTeamsActivity::class.java, args);
                        return true
                    }
                } else if (sub.startsWith("roster/") && splits.size == 6) {
                    var teamId = -1L
                    var playerId = -1L
                    try {
                        playerId = splits[5].toLong()
                        teamId = splits[4].toLong()
                    } catch (e: Exception) {
                    }

                    if (playerId > 0) {
                        val args = Bundle()
                        args.putLong("playerId", playerId)
                        args.putLong("teamId", teamId)
                        ActivityLauncher.launchWithBackstack(context, PlayerActivity::class.java, args);

                        return true
                    }
                }
                else if (Patterns.WEB_URL.matcher(sub).matches()) {
                    if (sub.startsWith("http://") || sub.startsWith("https://")) {
                    }
                }
                else {
                    // Only links that match neither an app path nor the web URL pattern are
                    // tracked as external-link views before being opened.
                    Tracking.trackScreenView(GTracker.for360(Tracking.Name360.STORY_EXTERN_LINK))
                }

                val i = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    Utils.log_e("error", "No activity to open link", false)
                }
            }

            return true
        }
    }

    /**
     * The full-story layout: share and play are visible and the summary is hidden. previewStory
     * and showError set the same views in other combinations, so each one must set every view.
     */
    private fun showStoryInfo(v: View) {
        v.findViewById<ViewPager2>(R.id.imagesPager).visibility = View.VISIBLE
        v.findViewById<SmartImageView>(R.id.ivShareBtn).visibility = View.VISIBLE
        v.findViewById<SmartImageView>(R.id.playbtn).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.tvNewsFragmentTitle).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.tvByLine).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.tvNewsDate).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.tvSummary).visibility = View.GONE
        v.findViewById<TextView>(R.id.storyError)?.visibility = View.GONE
    }

    /**
     * The preview layout hides sharing and speech and shows the summary instead.
     */
    private fun previewStory(v: View) {
        v.findViewById<ViewPager2>(R.id.imagesPager).visibility = View.VISIBLE
        v.findViewById<SmartImageView>(R.id.ivShareBtn).visibility = View.GONE
        v.findViewById<SmartImageView>(R.id.playbtn).visibility = View.GONE
        v.findViewById<TextView>(R.id.tvNewsFragmentTitle).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.tvByLine).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.tvNewsDate).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.tvSummary).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.storyError)?.visibility = View.GONE
    }

    private fun showError(v: View) {
        v.findViewById<ViewPager2>(R.id.imagesPager).visibility = View.GONE
        v.findViewById<SmartImageView>(R.id.ivShareBtn).visibility = View.GONE
        v.findViewById<SmartImageView>(R.id.playbtn).visibility = View.GONE
        v.findViewById<TextView>(R.id.tvNewsFragmentTitle).visibility = View.GONE
        v.findViewById<TextView>(R.id.tvByLine).visibility = View.GONE
        v.findViewById<TextView>(R.id.tvNewsDate).visibility = View.GONE
        v.findViewById<TextView>(R.id.tvSummary).visibility = View.GONE
        v.findViewById<TextView>(R.id.storyError)?.visibility = View.VISIBLE
    }


    /**
     * The engine starts up asynchronously. Until onInit reports success the play button stays
     * disabled and has no click handler.
     */
    private fun createTextToSpeech() {
        _tts = TextToSpeech(activity, object : TextToSpeech.OnInitListener {

            override fun onInit(status: Int) {

                if (status == TextToSpeech.SUCCESS) {

                    val result = _tts!!.setLanguage(Locale.US)

                    // An unsupported or missing language is only logged, and the play button is
                    // still enabled afterwards.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {

                        Utils.log_e("error", "This Language is not supported", false)
                    }

                    requireView().findViewById<SmartImageView>(R.id.playbtn).isEnabled = true
                    requireView().findViewById<SmartImageView>(R.id.playbtn).setOnClickListener {

                        // The button toggles: it stops speech if any is playing; otherwise it
                        // shows the pause icon, reads the story's text without HTML, and records a
                        // text-to-speech use.
                        if (_tts!!.isSpeaking)
                            stopTextToSpeech();
                        else {
                            requireView().findViewById<SmartImageView>(R.id.playbtn)
                                .setImageResource(R.drawable.pausebtn)
                            _currentStory?.let { it1 ->
                                readStory(
                                    it1.bodyNoHtml,
                                    it1.id
                                )
                                it1.trackTextToSpeech()
                            }
                        }
                    }
                } else
                    Utils.log_e("error", "Initilization Failed!", false)
            }

        })
        // The listener is set right after construction, before onInit may have run.
        _tts!!.setOnUtteranceProgressListener(getUtteranceProgressListener())


    }

    fun getUtteranceProgressListener(): UtteranceProgressListener {
        return object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            /**
             * Progress callbacks do not arrive on the main thread, so the icon change is posted to
             * it. The view may already be gone, which is why the lookup is null-safe.
             */
            override fun onDone(utteranceId: String) {
                activity?.runOnUiThread {
                    view?.findViewById<SmartImageView>(R.id.playbtn)
                        ?.setImageResource(R.drawable.playbtn)
                }
            }

            override fun onError(utteranceId: String) {}
            override fun onError(utteranceId: String, errorCode: Int) {}
        }
    }


    /**
     * Read from the platform each time it is used. The chunk size in readStory is derived from it.
     */
    val maxSpeechInputLength: Int
        get() = TextToSpeech.getMaxSpeechInputLength()


    /**
     * Removes paragraph tags, one character entity, underscores, script blocks, HTML comments and
     * opening div tags. It then queues the text in pieces the engine accepts. It does nothing when
     * Utils.isNEW is true for the text or for the id.
     */
    fun readStory(t: String, id: String) {
        if (!Utils.isNEW(t) && !Utils.isNEW(id)) {
            val chunks: MutableList<String> = java.util.ArrayList()
            var str: String = t.replace("<p>", "").replace("</p>", "").replace("&#148;", "")
                .replace("_", "")

            //remove script blocks
            var idx: Int
            var start: Int
            var end: Int
            var removable: String
            while (str.indexOf("<script") > -1) {
                idx = str.indexOf("<script")
                start = idx
                end = str.indexOf("</script>", idx)
                // Each found block is removed everywhere it occurs with replace. This moves the
                // loop on to the next "<script" until none is left.
                removable = str.substring(start, end)
                str = str.replace(removable, "").replace("</script>", "")
            }

            //remove HTML comments
            while (str.indexOf("<!--") > -1) {
                idx = str.indexOf("<!--")
                start = idx
                end = str.indexOf("-->", idx) + 3
                removable = str.substring(start, end)
                str = str.replace(removable, "")
            }

            //remove opening div tags
            while (str.indexOf("<div") > -1) {
                idx = str.indexOf("<div")
                start = idx
                end = str.indexOf(">", idx) + 1
                removable = str.substring(start, end)
                str = str.replace(removable, "")
            }

            //chunk text
            var i = 0
            // Each full chunk has maxSpeechInputLength - 100 characters. For example, with a limit
            // of 4000 and a 9000-character text, chunks start at 0 and 3901, and a last, shorter
            // chunk starts at 7802.
            while (i < str.length) {

                // a full chunk of maxSpeechInputLength - 100 characters still fits
                if ((maxSpeechInputLength + i - 100) <= str.length) {
                    chunks.add(
                        str.substring(
                            i,
                            (maxSpeechInputLength + i - 100)
                        )
                    )
                    i += maxSpeechInputLength - 100 + 1
                } else {
                    //last, shorter chunk
                    chunks.add(str.substring(i, str.length - 1))
                    break
                }
            }

            for (i2 in chunks.indices) {
                // The first chunk flushes anything still queued or speaking; the later ones are
                // queued behind it. Utterance ids are the story id plus "_0", "_1" and so on.
                val flush = if (i2 == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
                speak(chunks[i2], flush, id + "_" + i2)
            }
        }
    }

    private fun speak(content: String, mode: Int, idx: String?) {
        _tts!!.speak(content, mode, null, idx)
    }

    /**
     * Also resets the icon, so it can be called whether or not speech is active.
     */
    fun stopTextToSpeech() {

        if (_tts != null)
            _tts!!.stop()

        view?.findViewById<SmartImageView>(R.id.playbtn)?.setImageResource(R.drawable.playbtn)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
    }


    /**
     * stop runs before shutdown, and the field is cleared so that a later stop call skips the
     * engine.
     */
    fun killTextToSpeech() {
        stopTextToSpeech()
        if (_tts != null) {
            _tts!!.shutdown()
            _tts = null
        }
    }


    /**
     * Forwards to the listener if one is set. onDetach clears it.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun getTrackingName(): GTracker? {
        return null;
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        private const val ARG_POS = "POS"

        @JvmStatic
        fun newInstance(pos: Int): StoryReaderFragment {
            val fragment = StoryReaderFragment()
            val args = Bundle()
            args.putInt(ARG_POS, pos)
            fragment.arguments = args
            return fragment
        }
    }

    // Images

    private inner class StoryImageAdapter(fa: MyNewsFragment) :
        FragmentStateAdapter(fa) {

        /**
         * One page per media item of the current story; none when the story or its media list is
         * null.
         */
        override fun getItemCount(): Int {
            if(_currentStory?.media == null)
                return 0;

            return _currentStory?.media!!.size
        }

        /**
         * Each page gets the story id, or an empty string when the story has none, and its index
         * in the media list.
         */
        override fun createFragment(position: Int): Fragment {

            var id: String = ""
            if(_currentStory?.id != null)
                id = _currentStory?.id!!;
            return StoryImageFragment.newInstance(id, position);
        }
    }

}
