/*
 * Requests a retry only while mutations remain and fewer than five attempts have run.
 */
package com.example.data.sync

object ProgressSyncPolicy {
    fun shouldRetry(
        retainedMutations: Int,
        runAttemptCount: Int,
    ): Boolean = retainedMutations > 0 && runAttemptCount < 5
}
