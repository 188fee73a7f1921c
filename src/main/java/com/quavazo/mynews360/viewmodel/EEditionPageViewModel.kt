/*
 * Holds the state for one e-edition reader page: either a banner ad view for an ad slot, or the
 * page's PDF file, plus the page's links from the link repository. Page content is delivered
 * through LiveData. A cached PDF is published at once; otherwise a background task downloads and
 * caches it, then publishes either the file or a flag telling the view to use JPEG instead. With
 * reduced memory use nothing loads on construction, so the owner must call loadPage itself, and
 * clearing the view model cancels any running download.
 */
package com.quavazo.mynews360.viewmodel

import android.app.Application
import android.graphics.PointF
import android.os.AsyncTask
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.quavazo.mynews360.api.Link
import com.quavazo.mynews360.api.Page
import com.quavazo.mynews360.data.AppDatabase
import com.quavazo.mynews360.data.repository.LinkRepository
import com.quavazo.mynews360.logic.Ad
import com.quavazo.mynews360.logic.Download
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.Utils
import java.io.File

class EEditionPageViewModel(
    val app: Application,
    val index: Int,
    val publicationId: String,
    val page: Page?,
    private val interstitialAd: Ad?,
    reduceMemoryUsage: Boolean): AndroidViewModel(app) {
    private val appDb = AppDatabase.getInstance(app.applicationContext)
    private val linkRepository = LinkRepository.getInstance(appDb.linkDao())
    /**
     * Set only when loadPage has to start a download, so onCleared can cancel it.
     */
    private var pdfLoadTask: PdfLoadTask?
    var center: PointF? = null
    val pdf: MutableLiveData<File> by lazy { MutableLiveData<File>() }
    val useJpeg: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val pageLinks: LiveData<List<Link>>
    val ad: MutableLiveData<PublisherAdView> by lazy { MutableLiveData<PublisherAdView>() }
    var scale = 0f

    override fun onCleared() {
        super.onCleared()
        pdfLoadTask?.cancel(true)
    }

    private fun loadAd() {
        val adView = PublisherAdView(app)
        adView.adUnitId = interstitialAd?.unitId
        adView.setAdSizes(interstitialAd?.size)
        adView.loadAd(interstitialAd?.request)
        adView.adListener = object : AdListener() {}
        ad.value = adView
    }

    init {
        pageLinks = linkRepository.getLinksForPage(page?.id ?: "")
        pdfLoadTask = null
        // A missing page marks an interstitial ad slot
        if (page == null && interstitialAd != null) {
            loadAd()
        } else if (!reduceMemoryUsage) {
            loadPage()
        }
    }

    fun loadPage() {
        if (page != null) {
            // A file already cached under this publication and page name is published directly,
            // with no task started.
            val file = Download.getFile(Utils.createEEditionPdfFilename(publicationId, page.id))
            if (file != null) {
                pdf.value = file
            } else {
                pdfLoadTask =
                    PdfLoadTask(
                        pdf,
                        publicationId,
                        page.id,
                        useJpeg
                    )
                pdfLoadTask?.execute()
            }
        }
    }

    class PdfLoadTask(
        private val pdf: MutableLiveData<File>,
        private val publicationId: String,
        private val pageId: String,
        private var useJpeg: MutableLiveData<Boolean>): AsyncTask<Void, Void, File>() {

        override fun doInBackground(vararg params: Void?): File? {
            // Try the disc cache first, then fall back to a regular download
            var data = Page.downloadPDFImage(pageId, publicationId, DownloadOptions.discOnly())
            if (data == null || data.isEmpty()) {
                data = Page.downloadPDFImage(pageId, publicationId, null)
            }
            if (data != null && data.isNotEmpty()) {
                val filename = Utils.createEEditionPdfFilename(publicationId, pageId)
                // The bytes are written to the cache and the file is fetched back by name, so a
                // later loadPage finds it without downloading.
                Download.cacheFile(data, filename)
                return Download.getFile(filename)
            }
            return null
        }

        override fun onPostExecute(result: File?) {
            if (result != null) {
                pdf.value = result
            } else {
                // A failed or empty download sets useJpeg instead of pdf, so observers of pdf get
                // no value for this page.
                useJpeg.value = true
            }
        }
    }
}
