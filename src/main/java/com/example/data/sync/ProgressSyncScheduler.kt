/*
 * Queues one network-constrained WorkManager job under a fixed unique name, so enqueue can be
 * called after every local write without piling up runs.
 */
package com.example.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/**
 * Schedules ProgressSyncWorker to push the local progress queue once the device is online. While a
 * request is already waiting, a new one is dropped (KEEP): the waiting run flushes every mutation
 * queued by then.
 */
object ProgressSyncScheduler {
    /**
     * All enqueue calls share this unique name; a different name would let a new request run
     * beside one already waiting.
     */
    private const val WORK_NAME = "progress_sync"

    fun enqueue(context: Context) {
        // The work runs only once a network connection exists and waits until then.
        val request = OneTimeWorkRequestBuilder<ProgressSyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }
}
