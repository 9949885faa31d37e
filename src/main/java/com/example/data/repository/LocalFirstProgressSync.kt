/*
 * Pushes this user's queued progress mutations to Supabase, then pulls remote rows changed since a
 * stored cursor and merges them into Room. In flush, each queued payload is decrypted, parsed by
 * resource type and sent with its version and updated_at. An accepted push or a conflict removes
 * the mutation, and any other failure defers it for a later retry. A conflict can carry the
 * server's copy, which overwrites the local row. The pull then merges the three remote tables in
 * one transaction and moves the cursor forward in shared preferences.
 */
package com.example.data.repository

import android.content.Context
import androidx.room.withTransaction
import com.example.data.api.SupabaseAuth
import com.example.data.database.SphereLearnDatabase
import com.example.data.model.LocalFlashcardProgress
import com.example.data.model.LocalLearningProgress
import com.example.data.model.LocalQuestionAttempt
import com.example.util.LocalDataProtector
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reconciles Room progress with Supabase without replacing the local database.
 * Pull runs inside one Room transaction and only overwrites rows when the remote
 * (version, updated_at) pair is newer than the local one.
 */
class LocalFirstProgressSync(
    context: Context,
    private val database: SphereLearnDatabase,
    private val repository: StudyRepository = StudyRepository(database.studyDao(), database.searchDao())
) {
    /**
     * These preferences hold only the pull cursor, which flush reads and writes and resetCursor
     * clears.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Decrypts queued payloads before they are sent and encrypts answer text from pulled attempts
     * before it is stored.
     */
    private val protector = LocalDataProtector(context)
    /**
     * The Kotlin reflection factory is added last, so Moshi's built-in adapters are tried before
     * it.
     */
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val progressAdapter = moshi.adapter(ProgressSnapshotPayload::class.java)
    private val attemptAdapter = moshi.adapter(QuestionAttemptPayload::class.java)
    private val flashcardAdapter = moshi.adapter(FlashcardProgressPayload::class.java)

    /**
     * Pushes before it pulls, so local edits reach the server before remote rows are compared
     * against local ones. It returns counts of acknowledged, retained, conflicting and pulled
     * rows.
     */
    suspend fun flush(accessToken: String, userId: String): LocalSyncResult = withContext(Dispatchers.IO) {
        // A blank token, a blank user id or an unconfigured client returns an all-default result,
        // leaving the queue and the cursor untouched.
        if (accessToken.isBlank() || userId.isBlank() || !SupabaseAuth.isConfigured()) {
            return@withContext LocalSyncResult()
        }
        var acknowledged = 0
        var retained = 0
        var conflicts = 0
        // Each run handles at most MAX_BATCH (100) mutations, looked up with the current time, so
        // a larger queue drains over several flushes.
        val readyMutations = repository.getReadyProgressMutations(
            userId = userId,
            now = System.currentTimeMillis(),
            limit = MAX_BATCH
        )

        for (mutation in readyMutations) {
            // Any decryption exception becomes null, so one unreadable payload is deferred instead
            // of aborting the whole batch.
            val json = runCatching { protector.decrypt(mutation.payloadCiphertext) }.getOrNull()
            if (json == null) {
                // The attempt count grows by one per failure, and the retry time is derived from
                // the new count. A mutation at 2 attempts is rescheduled from attempt 3.
                val attempts = mutation.attempts + 1
                repository.deferProgressMutation(mutation.mutationId, attempts, nextAttemptAt(attempts), "local_payload_unreadable")
                retained += 1
                continue
            }

            // The result is null when the JSON does not parse, when the resource type is unknown,
            // when the remote call throws, or when it returns null. All of these defer the
            // mutation under "remote_sync_failed".
            val result = runCatching {
                when (mutation.resourceType) {
                    "learning_progress" -> progressAdapter.fromJson(json)?.let { s ->
                        SupabaseAuth.syncLearningProgress(
                            accessToken, s.userId, s.subjectId, s.topicId,
                            s.questionsCompleted, s.questionsCorrect, s.xpEarned, s.streak,
                            s.lastActivity, s.version, s.updatedAt
                        )
                    }
                    "question_attempt" -> attemptAdapter.fromJson(json)?.let { a ->
                        SupabaseAuth.recordQuestionAttempt(
                            accessToken, a.id, a.userId, a.questionId, a.subjectId, a.topicId,
                            a.answer, a.correct, a.attemptedAt, a.version, a.updatedAt
                        )
                    }
                    "flashcard_progress" -> flashcardAdapter.fromJson(json)?.let { f ->
                        SupabaseAuth.syncFlashcardProgress(
                            accessToken, f.userId, f.cardId, f.subjectId, f.topicId,
                            f.interval, f.ease, f.dueAt, f.deletedAt, f.version, f.updatedAt
                        )
                    }
                    else -> null
                }
            }.getOrNull()

            if (result == null) {
                val attempts = mutation.attempts + 1
                repository.deferProgressMutation(mutation.mutationId, attempts, nextAttemptAt(attempts), "remote_sync_failed")
                retained += 1
            } else {
                // A response without an "accepted" key counts as accepted. A string value counts
                // as true only if it equals "true", ignoring case.
                val accepted = (result["accepted"]?.let(::asBoolean)) ?: true
                if (!accepted) {
                    conflicts += 1
                    // On a conflict, the server's copy under "remote" is rekeyed by string and
                    // written locally. Conflicts for question_attempt change nothing locally,
                    // because mergeRemoteConflict has no branch for that type.
                    val remote = (result["remote"] as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }
                    if (remote != null) mergeRemoteConflict(mutation.resourceType, remote, userId)
                }
                // Accepted and conflicting mutations are both removed, so a rejected mutation is
                // never resent and the remote copy wins.
                repository.deleteProgressMutation(mutation.mutationId)
                acknowledged += 1
            }
        }

        // With no stored cursor the value is 0, so the first flush pulls all of the user's rows.
        val cursor = prefs.getLong(SYNC_CURSOR_KEY, 0L)
        val remoteProgress = SupabaseAuth.getOwnLearningProgressSince(accessToken, userId, cursor)
        val remoteAttempts = SupabaseAuth.getOwnQuestionAttemptsSince(accessToken, userId, cursor)
        val remoteFlashcards = SupabaseAuth.getOwnFlashcardProgressSince(accessToken, userId, cursor)
        // The rows are merged before the cursor advances. If the merge throws, the cursor stays
        // where it was and the same rows are fetched again.
        val pulled = mergeRemoteRows(userId, remoteProgress, remoteAttempts, remoteFlashcards)
        // The newest updated_at across all three tables sets the cursor. A row whose updated_at
        // cannot be parsed contributes 0.
        val cursorMillis = (remoteProgress + remoteAttempts + remoteFlashcards)
            .mapNotNull { it["updated_at"]?.toEpochMillis() }
            .maxOrNull() ?: 0L
        // The cursor never moves backwards, and it trails the newest pulled row by two minutes, so
        // a row another device flushes late with a slightly older updated_at is still pulled. With
        // nothing pulled it stays put. With cursor 1_000 and newest row 200_000, the next cursor
        // is max(1_000, 200_000 - 120_000) = 80_000.
        val nextCursor = maxOf(cursor, cursorMillis - CLOCK_SKEW_WINDOW)
        // apply writes asynchronously, so a crash right after flush can lose the advance, and the
        // next pull then repeats rows.
        prefs.edit().putLong(SYNC_CURSOR_KEY, nextCursor).apply()
        LocalSyncResult(acknowledged, retained, conflicts, pulled)
    }

    /**
     * The next flush pulls everything from 0 again. Version checks in mergeRemoteRows keep newer
     * local rows, and attempt ids that already exist are skipped.
     */
    fun resetCursor() {
        prefs.edit().remove(SYNC_CURSOR_KEY).apply()
    }

    /**
     * Runs in its own transaction and writes only a server copy whose user_id matches the current
     * user. Any other resource type is ignored.
     */
    private suspend fun mergeRemoteConflict(resourceType: String, remote: Map<String, Any?>, userId: String) {
        database.withTransaction {
            when (resourceType) {
                "learning_progress" -> toLocalProgress(remote)
                    ?.takeIf { it.userId == userId }
                    ?.let { repository.upsertLearningProgress(it) }
                "flashcard_progress" -> toLocalFlashcard(remote)
                    ?.takeIf { it.userId == userId }
                    ?.let { repository.upsertFlashcardProgress(it) }
            }
        }
    }

    /**
     * All three lists are merged in one Room transaction, so a failure rolls back every write from
     * this pull. The return value counts only rows actually written.
     */
    private suspend fun mergeRemoteRows(
        userId: String,
        progressRows: List<Map<String, Any?>>,
        attemptRows: List<Map<String, Any?>>,
        flashcardRows: List<Map<String, Any?>>
    ): Int {
        var merged = 0
        database.withTransaction {
            progressRows.forEach { row ->
                if (row["user_id"].toString() != userId) return@forEach
                val remote = toLocalProgress(row) ?: return@forEach
                // A progress row is keyed by user, subject and topic, and the remote row replaces
                // the local one only if it is newer.
                val local = repository.getLearningProgressRow(userId, remote.subjectId, remote.topicId)
                // The ordering of (version, updated_at) pairs comes entirely from
                // ProgressConflictPolicy.isRemoteNewer.
                if (local == null || isNewer(remote.version, remote.updatedAt, local.version, local.updatedAt)) {
                    repository.upsertLearningProgress(remote)
                    merged++
                }
            }
            attemptRows.forEach { row ->
                if (row["user_id"].toString() != userId) return@forEach
                val id = row["id"]?.toString().orEmpty()
                if (id.isBlank()) return@forEach
                // Attempts are matched by id; a remote attempt is only inserted
                // when no local attempt carries the same id.
                val exists = repository.getQuestionAttempts(userId).any { it.id == id }
                if (!exists) {
                    // The plaintext answer from the server is encrypted here, matching how local
                    // attempts store answerCiphertext.
                    repository.insertQuestionAttempt(row.toLocalAttempt(userId, protector))
                    merged++
                }
            }
            flashcardRows.forEach { row ->
                if (row["user_id"].toString() != userId) return@forEach
                val remote = toLocalFlashcard(row) ?: return@forEach
                // Flashcard progress is matched by cardId among all of the user's rows, not by a
                // single-row lookup.
                val local = repository.getFlashcardProgress(userId).firstOrNull { it.cardId == remote.cardId }
                if (local == null || isNewer(remote.version, remote.updatedAt, local.version, local.updatedAt)) {
                    repository.upsertFlashcardProgress(remote)
                    merged++
                }
            }
        }
        return merged
    }
    /**
     * The retry delay for a given attempt count comes from ProgressConflictPolicy, starting from
     * the current wall-clock time.
     */
    private fun nextAttemptAt(attempts: Int): Long =
        ProgressConflictPolicy.nextAttemptAt(System.currentTimeMillis(), attempts)

    private fun isNewer(remoteVersion: Long, remoteUpdatedAt: Long, localVersion: Long, localUpdatedAt: Long): Boolean =
        ProgressConflictPolicy.isRemoteNewer(remoteVersion, remoteUpdatedAt, localVersion, localUpdatedAt)

    /**
     * Returns null when subject or topic is blank, because those make up the row's key. Missing
     * counts default to 0, and missing timestamps become 0.
     */
    private fun toLocalProgress(map: Map<String, Any?>): LocalLearningProgress? {
        val subject = map["subject_id"]?.toString().orEmpty()
        val topic = map["topic_id"]?.toString().orEmpty()
        if (subject.isBlank() || topic.isBlank()) return null
        return LocalLearningProgress(
            userId = map["user_id"]?.toString().orEmpty(),
            subjectId = subject,
            topicId = topic,
            questionsCompleted = map["questions_completed"].asInt(),
            questionsCorrect = map["questions_correct"].asInt(),
            xpEarned = map["xp_earned"].asInt(),
            streak = map["streak"].asInt(),
            lastActivity = map["last_activity"].toEpochMillis(),
            version = map["version"].asLong(),
            updatedAt = map["updated_at"].toEpochMillis()
        )
    }

    /**
     * The user id is taken from the caller, not from the row. A missing or zero version becomes 1,
     * so stored attempts always have version 1 or higher.
     */
    private fun Map<String, Any?>.toLocalAttempt(userId: String, protector: LocalDataProtector) = LocalQuestionAttempt(
        id = this["id"]?.toString().orEmpty(),
        userId = userId,
        questionId = this["question_id"]?.toString().orEmpty(),
        subjectId = this["subject_id"]?.toString().orEmpty(),
        topicId = this["topic_id"]?.toString().orEmpty(),
        answerCiphertext = protector.encrypt(this["answer"]?.toString().orEmpty()),
        correct = asBoolean(this["correct"]),
        attemptedAt = this["attempted_at"].toEpochMillis(),
        version = this["version"].asLong().coerceAtLeast(1L),
        updatedAt = this["updated_at"].toEpochMillis()
    )

    /**
     * Returns null without a card id. A blank or missing topic becomes "General". Ease is clamped
     * to 1.3–3.0, so 4.0 becomes 3.0, and a missing ease defaults to 2.5.
     */
    private fun toLocalFlashcard(map: Map<String, Any?>): LocalFlashcardProgress? {
        val card = map["card_id"]?.toString().orEmpty()
        if (card.isBlank()) return null
        return LocalFlashcardProgress(
            userId = map["user_id"]?.toString().orEmpty(),
            cardId = card,
            subjectId = map["subject_id"]?.toString().orEmpty(),
            topicId = (map["topic_id"]?.toString()?.ifBlank { "General" }) ?: "General",
            interval = map["interval"].asInt(),
            ease = map["ease"].asDouble().coerceIn(1.3, 3.0),
            dueAt = map["due_at"].toEpochMillisOrNull(),
            deletedAt = map["deleted_at"].toEpochMillisOrNull(),
            version = map["version"].asLong().coerceAtLeast(1L),
            updatedAt = map["updated_at"].toEpochMillis()
        )
    }

    /**
     * Numbers are truncated, so 3.9 becomes 3. Anything else is parsed from its string form, and
     * null (read as "null") falls back to 0.
     */
    private fun Any?.asInt(): Int = if (this is Number) toInt() else toString().toIntOrNull() ?: 0
    private fun Any?.asLong(): Long = if (this is Number) toLong() else toString().toLongOrNull() ?: 0L
    private fun Any?.asDouble(): Double = if (this is Number) toDouble() else toString().toDoubleOrNull() ?: 2.5
    /**
     * Anything other than a Boolean is true only if its string form equals "true", ignoring case.
     */
    private fun asBoolean(value: Any?): Boolean = if (value is Boolean) value else value.toString().equals("true", true)
    /**
     * A numeric string is taken as epoch millis as-is. Otherwise the string is parsed as an
     * ISO-8601 instant, and 0 is returned on failure.
     */
    private fun Any?.toEpochMillis(): Long {
        val raw = toString()
        return raw.toLongOrNull() ?: runCatching { Instant.parse(raw).toEpochMilli() }.getOrDefault(0L)
    }

    // Missing, "null" or non-positive timestamps map to null.
    private fun Any?.toEpochMillisOrNull(): Long? {
        // The "null" string check covers values that were already turned into text before they got
        // here.
        if (this == null || toString() == "null") return null
        return toEpochMillis().takeIf { it > 0L }
    }

    /**
     * CLOCK_SKEW_WINDOW is two minutes in millis, and MAX_BATCH caps the mutations handled per
     * flush.
     */
    companion object {
        private const val TAG = "LocalFirstProgressSync"
        private const val PREFS = "spherelearn_progress_sync"
        private const val SYNC_CURSOR_KEY = "updated_at_cursor"
        private const val MAX_BATCH = 100
        private const val CLOCK_SKEW_WINDOW = 120_000L
        private const val RETRY_BASE_MILLIS = 15_000L
        private const val RETRY_MAX_MILLIS = 6 * 60 * 60_000L
    }
}
