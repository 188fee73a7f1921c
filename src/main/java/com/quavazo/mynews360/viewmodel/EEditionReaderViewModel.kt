/*
 * Assembles the ordered page list for an e-edition reader. It resolves the run date, then finds
 * the publication already loaded locally for that date or downloads it. Its non-empty sections are
 * flattened into one list, with null entries marking interstitial ad slots. The work starts on a
 * background thread at construction, so results arrive via postValue on pages, noPages and
 * showStoriesButton, and allStories and sectionPageIndices are filled before pages is posted. A
 * map of device and session values is pushed to Crashlytics and, in debug mode, mirrored to
 * debugInfo.
 */
package com.quavazo.mynews360.viewmodel

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.api.MyNewsStory
import com.quavazo.mynews360.api.Page
import com.quavazo.mynews360.api.Publication
import com.quavazo.mynews360.api.Rundates
import com.quavazo.mynews360.api.Section
import com.quavazo.mynews360.logic.AdSettings
import com.quavazo.mynews360.logic.AppConfig
import com.quavazo.mynews360.logic.PostInitUtils
import com.quavazo.mynews360.logic.Utils
import org.jetbrains.anko.doAsync

class EEditionReaderViewModel(
    val app: Application,
    val publicationId: String,
    val startPageId: String,
    rundate: String): AndroidViewModel(app) {
    private val crashlyticsData = mutableMapOf<String, String>()
    var rundate = rundate
    var allStories = mapOf<String, MyNewsStory>()
    /**
     * Maps a section's altName to the reader index of its first page; these indices count inserted
     * ad slots too.
     */
    val sectionPageIndices = mutableMapOf<String, Int>()
    val showStoriesButton: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val pages: MutableLiveData<List<Page?>> by lazy { MutableLiveData<List<Page?>>() }
    val noPages: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val interstitialAd = AdSettings.getEEditionInterstitial(null)
    val debugInfo: MutableLiveData<Map<String, String>> by lazy { MutableLiveData<Map<String, String>>() }
    /**
     * Number of content pages between ad slots; it stays 0 when there is no interstitial ad.
     */
    private var interstitialInterval = 0
    // Low-memory devices with high-density screens load pages lazily
    val reduceMemoryUsage = (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        .memoryClass <= 256 && app.resources.displayMetrics.densityDpi >= 240 ||
            (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .memoryClass <= 192 && app.resources.displayMetrics.densityDpi >= 160

    /**
     * This block must stay below the property initializers above, since setBaseCrashlyticsData
     * reads reduceMemoryUsage and Kotlin runs initializers in declaration order.
     */
    init {

        // Runs before the run date is resolved, so Run_Date records the value passed in, even if
        // it is blank.
        setBaseCrashlyticsData()

        if (interstitialAd != null) {
            interstitialInterval = AdSettings.getPagesPerAdInEEdition()
            if (interstitialInterval == 0) {
                interstitialInterval = 4
            }
        }

        if (rundate.isBlank()) {
            this.rundate = Publication.getActiveRundate(publicationId) ?: ""
        }

        doAsync {
            // If the active-rundate lookup also left it blank, the first entry of the latest
            // downloaded run dates is used.
            if (this@EEditionReaderViewModel.rundate.isBlank()) {
                this@EEditionReaderViewModel.rundate = Rundates.downloadLatest(publicationId)[0]
                if (this@EEditionReaderViewModel.rundate.isBlank()) {
                    noPages.postValue(true)
                    return@doAsync
                }
            }
            var publication: Publication? = null
            val localPublisher = MyNewsApp.getPublisher(true)
            if (localPublisher != null) {
                for (localPub in localPublisher.publications) {
                    if (localPub.id.equals(publicationId, true) &&
                        this@EEditionReaderViewModel.rundate == localPub.loadedRundate) {
                        publication = localPub
                        break
                    }
                }
            }
            if (publication == null) {
                publication = Publication.download(
                    publicationId,
                    this@EEditionReaderViewModel.rundate, null, false)
                if (publication == null) {
                    noPages.postValue(true)
                    return@doAsync
                }
            }
            // A publication with no sections gets one more download attempt before the reader
            // reports no pages.
            if (publication.sections.size == 0) {
                publication = Publication.download(
                    publicationId,
                    this@EEditionReaderViewModel.rundate,
                    null, false)
                if (publication == null ||
                    publication.sections.size == 0) {
                    noPages.postValue(true)
                    return@doAsync
                }
            }

            PostInitUtils.initializeEEditionPreloader(publication!!.id)

            allStories = publication.storyList()

            val sections = mutableListOf<Section>()
            val reader = mutableListOf<Page?>()

            for (i in 0 until publication.sections.size) {
                if (publication.sections[i] != null &&
                    publication.sections[i]!!.pages.size != 0) {
                    sections.add(publication.sections[i]!!)
                }
            }

            if (sections.size == 0) {
                noPages.postValue(true)
                return@doAsync
            }

            if (publication.hasStories()) {
                showStoriesButton.postValue(true)
            }
            var page = 0
            for (section in sections) {
                this@EEditionReaderViewModel.sectionPageIndices[section.altName] = reader.size
                for (sectionPage in section.pages) {
                    reader.add(sectionPage)
                    if (interstitialAd != null) {
                        page += 1
                        // A null entry is an interstitial ad slot
                        if (interstitialInterval in 2..page) {
                            reader.add(null)
                            page = 0
                        }
                    }
                }
            }
            if (reader.size > 0) {
                pages.postValue(reader)
            } else {
                noPages.postValue(true)
            }
        }
    }

    private fun setBaseCrashlyticsData() {
        updateCrashlyticsData(
            "Reduce_Memory_Usage" to reduceMemoryUsage.toString(),
            "Memory_Class" to (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass.toString(),
            "Density_DPI" to app.resources.displayMetrics.densityDpi.toString(),
            "Start_Page_Id" to startPageId,
            "Run_Date" to rundate,
            "Publication_Id" to publicationId
        )
    }

    /**
     * Later pairs overwrite earlier values for the same key, and the whole accumulated map is sent
     * each time; debugInfo is set through value, so this must be called on the main thread.
     */
    fun updateCrashlyticsData(vararg data: Pair<String, String>) {
        for (pair in data) {
            crashlyticsData[pair.first] = pair.second
        }
        Utils.setCrashlyticsCustomData(crashlyticsData)
        if (AppConfig.getInstance(app).enableDebugMode) {
            debugInfo.value = crashlyticsData
        }
    }
}
