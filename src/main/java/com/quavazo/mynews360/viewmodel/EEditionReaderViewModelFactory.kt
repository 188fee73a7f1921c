package com.quavazo.mynews360.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Factory for creating EEditionReaderViewModel with parameters
 * This allows us to pass custom parameters to the ViewModel
 */
class EEditionReaderViewModelFactory(
    private val application: Application,
    private val publicationId: String,
    private val startPateId: String,
    private val runDate: String
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any requested class gets an EEditionReaderViewModel. The cast is unchecked and only
        // holds when modelClass is that type.
        return EEditionReaderViewModel(application, publicationId, startPateId, runDate) as T
    }
}
