/*
 * A WorkManager job that gets the link DAO from the shared database, runs the repository's delete
 * of old links to completion and reports success.
 */
package com.quavazo.mynews360.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavazo.mynews360.data.AppDatabase
import com.quavazo.mynews360.data.repository.LinkRepository
import kotlinx.coroutines.runBlocking

/**
 * Removes stored page links that have not been retrieved for a while.
 */
class CleanupDbWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {

    // Runs on WorkManager's background thread, so blocking on the suspend delete is fine here.
    override fun doWork(): Result {
        val linkDao = AppDatabase.getInstance(applicationContext).linkDao()
        runBlocking {
            LinkRepository.getInstance(linkDao).deleteOldLinks()
        }
        // Success is returned whenever the delete returns; an exception thrown inside runBlocking
        // propagates out of doWork instead.
        return Result.success()
    }
}
