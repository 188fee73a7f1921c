/*
 * Builds an EEditionPageViewModel from the values it was given, passing lowMemoryDevice on as the
 * view model's reduceMemoryUsage flag.
 */
package com.quavazo.mynews360.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quavazo.mynews360.api.Page
import com.quavazo.mynews360.logic.Ad

class EEditionPageViewModelFactory(
    private val application: Application,
    private val index: Int,
    private val publicationId: String,
    private val page: Page?,
    private val interstitialAd: Ad?,
    private val lowMemoryDevice: Boolean): ViewModelProvider.Factory {

    /**
     * The requested class is never checked: the same page view model is built and cast for any
     * modelClass.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return EEditionPageViewModel(
            application,
            index,
            publicationId,
            page,
            interstitialAd,
            lowMemoryDevice
        ) as T
    }
}
