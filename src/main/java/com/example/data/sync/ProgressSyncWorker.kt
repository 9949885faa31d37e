/*
 * Flushes locally queued progress changes to the server in the background, using the session
 * stored in secure preferences. It builds the database, repository and sync helper and flushes
 * once. If anything is retained, it refreshes the session once, stores the new tokens and flushes
 * again. The last flush's retained count then decides between retry and success.
 */
package com.example.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.data.api.SecurePreferences
import com.example.data.api.SupabaseAuth
import com.example.data.database.SphereLearnDatabase
import com.example.data.repository.LocalFirstProgressSync
import com.example.data.repository.StudyRepository

class ProgressSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val prefs = SecurePreferences.get(applicationContext)
        val token = prefs.getString("auth_access_token", null)
            .orEmpty()
        val userId = prefs.getString("auth_user_id", null)
            .orEmpty()
        // Without a stored token and user id there is nothing to send, so the work ends as success
        // rather than retrying.
        if (token.isBlank() || userId.isBlank()) return Result.success()
        val database = SphereLearnDatabase.getInstance(applicationContext)
        val repository = StudyRepository(database.studyDao(), database.searchDao())
        val sync = LocalFirstProgressSync(applicationContext, database, repository)
        val result = sync.flush(token, userId)
        // When mutations were retained, refresh the session once and flush again with the new token.
        val finalResult = if (result.retained > 0) {
            val refreshToken = prefs.getString("auth_refresh_token", null).orEmpty()
            val refreshed = if (refreshToken.isNotBlank()) {
                // A failed refresh becomes null, so the worker keeps the first flush result.
                runCatching { SupabaseAuth.refreshSession(refreshToken) }.getOrNull()
            } else {
                null
            }
            val accessToken = refreshed?.accessToken
            if (refreshed != null && !accessToken.isNullOrBlank()) {
                prefs.edit().putString("auth_access_token", accessToken).apply()
                // The stored refresh token is replaced only when the response carries a non-blank
                // one.
                refreshed.refreshToken?.takeIf { it.isNotBlank() }?.let { replacement ->
                    prefs.edit().putString("auth_refresh_token", replacement).apply()
                }
                sync.flush(accessToken, userId)
            } else {
                result
            }
        } else {
            result
        }
        // With 3 retained, attempt 4 retries, while attempt 5 succeeds and leaves the mutations
        // queued.
        return if (ProgressSyncPolicy.shouldRetry(finalResult.retained, runAttemptCount)) {
            Result.retry()
        } else {
            Result.success()
        }
    }
}
