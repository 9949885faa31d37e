/*
 * Queues study progress and achievement events in local IndexedDB stores and later pushes them to
 * Supabase through SupabaseAuth. The enqueue methods write one record each and return its key.
 * flush reads pending records through the repository, parses each with Moshi and sends those that
 * belong to the given user. A record is deleted only when the server call returns true. Progress
 * events go before achievements, and the remote achievement keys are read last, after this pass's
 * upserts.
 */
package com.example.data.api

import android.util.Log
import com.example.data.database.IndexedDbUtility
import com.example.data.model.IndexedDbRecord
import com.example.data.repository.StudyRepository
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.UUID

/**
 * Outbound sync for Supabase study progress. Events are queued in the IndexedDB outbox with
 * stable identifiers for retries, and are deleted only after Supabase acknowledges them.
 */
class SupabaseProgressSync(
    private val repository: StudyRepository,
    private val indexedDb: IndexedDbUtility
) {
    companion object {
        private const val TAG = "SupabaseProgressSync"
    }

    /**
     * Adding KotlinJsonAdapterFactory last lets Moshi build reflective adapters for Kotlin
     * classes; both adapters are built once and reused by every parse.
     */
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val progressAdapter = moshi.adapter(AndroidProgressEvent::class.java)
    private val achievementAdapter = moshi.adapter(AndroidAchievementEvent::class.java)

    suspend fun enqueueProgress(
        userId: String, subject: String, examType: String, examYear: Int,
        questionsAttempted: Int, questionsCorrect: Int, xpEarned: Int
    ): String {
        // The eventId is generated once and stored both inside the event and as its record key, so
        // every flush retry sends the same id.
        val event = AndroidProgressEvent(
            userId = userId,
            eventId = UUID.randomUUID().toString(),
            subject = subject,
            examType = examType,
            examYear = examYear,
            questionsAttempted = questionsAttempted,
            questionsCorrect = questionsCorrect,
            xpEarned = xpEarned
        )
        indexedDb.put("supabase_progress_events", event.eventId, event, AndroidProgressEvent::class.java)
        return event.eventId
    }

    suspend fun enqueueAchievement(userId: String, achievementKey: String): String {
        val event = AndroidAchievementEvent(userId, achievementKey)
        // Pairing the key with a fresh UUID means that enqueuing the same achievementKey twice
        // makes two records, each upserted and deleted separately.
        val recordKey = "$achievementKey:${UUID.randomUUID()}"
        indexedDb.put("supabase_achievements", recordKey, event, AndroidAchievementEvent::class.java)
        return recordKey
    }

    suspend fun flush(accessToken: String, userId: String): SupabaseSyncResult {
        // Without a token or a configured client, nothing is read or sent and the default result
        // is returned.
        if (accessToken.isBlank() || !SupabaseAuth.isConfigured()) return SupabaseSyncResult()
        var acknowledged = 0
        var retained = 0

        repository.getPendingSyncRecordsForStore("supabase_progress_events").forEach { record ->
            val event = parseProgress(record)
            // Unparseable or foreign-user records stay in the store and count as retained. For
            // example, with three pending rows, one foreign and two acknowledged, the result is
            // acknowledged 2 and retained 1.
            if (event == null || event.userId != userId) {
                retained++
                return@forEach
            }
            try {
                val isAcknowledged = SupabaseAuth.recordProgressEvent(
                    accessToken, event.eventId, event.subject, event.examType, event.examYear,
                    event.questionsAttempted, event.questionsCorrect, event.xpEarned
                )
                // A false reply and a thrown exception both keep the record for the next flush.
                if (isAcknowledged) {
                    repository.deleteRecord(record.storeName, record.recordKey)
                    acknowledged++
                } else retained++
            } catch (e: Exception) {
                retained++
                Log.w(TAG, "Progress event retained for retry", e)
            }
        }

        repository.getPendingSyncRecordsForStore("supabase_achievements").forEach { record ->
            val event = parseAchievement(record)
            if (event == null || event.userId != userId) {
                retained++
                return@forEach
            }
            try {
                val isAcknowledged = SupabaseAuth.upsertAchievement(accessToken, userId, event.achievementKey)
                if (isAcknowledged) {
                    repository.deleteRecord(record.storeName, record.recordKey)
                    acknowledged++
                } else retained++
            } catch (e: Exception) {
                retained++
                Log.w(TAG, "Achievement retained for retry", e)
            }
        }

        // A failed fetch yields an empty set instead of failing the flush, whose deletions have
        // already happened.
        val remoteAchievements = runCatching {
            SupabaseAuth.getOwnAchievementKeys(accessToken).toSet()
        }.getOrDefault(emptySet())
        return SupabaseSyncResult(acknowledged, retained, remoteAchievements)
    }

    /**
     * A thrown parse error or a null JSON result both become null, which flush treats as a record
     * to keep.
     */
    private fun parseProgress(record: IndexedDbRecord): AndroidProgressEvent? = runCatching {
        progressAdapter.fromJson(record.jsonValue)
    }.getOrNull()

    private fun parseAchievement(record: IndexedDbRecord): AndroidAchievementEvent? = runCatching {
        achievementAdapter.fromJson(record.jsonValue)
    }.getOrNull()
}
