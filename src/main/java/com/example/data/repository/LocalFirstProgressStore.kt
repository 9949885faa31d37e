/*
 * Each public write opens a Room transaction and builds the new local row with a version one above
 * the old one. A missing row counts as version 0. The write then serialises a Moshi payload and
 * hands it to enqueue, so the row and its queue entry commit or roll back together.
 * aggregateTotals reads local rows only, and clearUserData empties all four tables at once.
 */
package com.example.data.repository

import android.content.Context
import androidx.room.withTransaction
import com.example.data.database.SphereLearnDatabase
import com.example.data.model.LocalFlashcardProgress
import com.example.data.model.LocalLearningProgress
import com.example.data.model.LocalQuestionAttempt
import com.example.data.model.PendingProgressMutation
import com.example.util.LocalDataProtector
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.UUID

/**
 * Local-first writer for learning progress. Each change is written to Room first (learning_progress,
 * question_attempts, flashcard_progress) and, in the same transaction, queued in progress_sync_queue
 * as an encrypted payload for LocalFirstProgressSync to push. Answers are kept only as ciphertext.
 */
class LocalFirstProgressStore(
    private val database: SphereLearnDatabase,
    private val protector: LocalDataProtector
) {
    /**
     * This convenience constructor uses the database singleton and a LocalDataProtector built from
     * the same context.
     */
    constructor(context: Context) : this(SphereLearnDatabase.getInstance(context), LocalDataProtector(context))

    /**
     * Both DAOs come from the injected database, so repository writes join the transactions opened
     * with database.withTransaction.
     */
    private val repository = StudyRepository(database.studyDao(), database.searchDao())
    /**
     * addLast puts KotlinJsonAdapterFactory behind any other adapter factories; it serialises the
     * payload classes by reflection.
     */
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val progressAdapter = moshi.adapter(ProgressSnapshotPayload::class.java)
    private val attemptAdapter = moshi.adapter(QuestionAttemptPayload::class.java)
    private val flashcardAdapter = moshi.adapter(FlashcardProgressPayload::class.java)

    /**
     * Stores the attempt with its encrypted answer and adds one answered (and, when correct, one
     * correct) question to the subject/topic progress row, whose version goes up by one. A blank
     * topic counts as "General".
     */
    suspend fun recordQuestionAnswer(
        userId: String,
        questionId: String,
        subject: String,
        topic: String,
        selectedOption: String,
        isCorrect: Boolean
    ) {
        // One timestamp serves the attempt, the progress row and both payloads, so they all agree.
        val now = System.currentTimeMillis()
        // A blank topic such as "" or "  " becomes "General" in the attempt, the progress key and
        // the queued resourceId alike.
        val topicId = topic.ifBlank { "General" }
        database.withTransaction {
            val attempt = LocalQuestionAttempt(
                id = UUID.randomUUID().toString(),
                userId = userId,
                questionId = questionId,
                subjectId = subject,
                topicId = topicId,
                answerCiphertext = protector.encrypt(selectedOption),
                correct = isCorrect,
                attemptedAt = now,
                updatedAt = now
            )
            repository.insertQuestionAttempt(attempt)
            // The JSON carries the selected option in clear text, but enqueue encrypts the whole
            // JSON before it is stored.
            val attemptJson = attemptAdapter.toJson(
                QuestionAttemptPayload(attempt.id, userId, questionId, subject, topicId, selectedOption, isCorrect, now, attempt.version, now)
            )
            // The attempt is new, so it is queued as an insert with base version 0 and the
            // attempt's own version as its local version.
            enqueue(userId, "question_attempt", attempt.id, "insert", attemptJson, 0L, attempt.version)

            val old = repository.getLearningProgressRow(userId, subject, topicId)
            // With no row yet, counting starts from a zero-version row with the model's default
            // counts. For example, a row at version 3 with 10 completed and 7 correct, after a
            // correct answer, becomes 11, 8 and version 4.
            val base = old ?: LocalLearningProgress(userId, subject, topicId, version = 0L)
            val progress = base.copy(
                questionsCompleted = base.questionsCompleted + 1,
                questionsCorrect = base.questionsCorrect + if (isCorrect) 1 else 0,
                lastActivity = now,
                version = base.version + 1,
                updatedAt = now
            )
            repository.upsertLearningProgress(progress)
            val progressJson = progressAdapter.toJson(
                with(progress) {
                    ProgressSnapshotPayload(userId, subjectId, topicId, questionsCompleted, questionsCorrect, xpEarned, streak, lastActivity, version, updatedAt)
                }
            )
            // The resourceId joins subject and topic, e.g. "Biology/General". baseVersion is the
            // version before this change and localVersion the new one, e.g. 3 then 4.
            enqueue(userId, "learning_progress", "$subject/$topicId", "upsert", progressJson, base.version, progress.version)
        }
    }

    /**
     * A mastered card is due again in a day (interval 1); an unmastered one is due now (interval 0).
     */
    suspend fun recordFlashcardState(userId: String, itemId: String, subject: String, isMastered: Boolean) {
        val now = System.currentTimeMillis()
        // The interval is in days and feeds dueAt = now + interval * DAY_MILLIS, so a mastered
        // card is due at now + 86,400,000 ms.
        val interval = if (isMastered) 1 else 0
        writeFlashcard(userId, itemId, "upsert") {
            // Setting deletedAt to null brings back a card that was deleted earlier.
            it.copy(subjectId = subject, interval = interval, dueAt = now + interval * DAY_MILLIS, deletedAt = null, updatedAt = now)
        }
    }

    /**
     * Keeps the row as a tombstone (deletedAt set) so the deletion reaches the server.
     */
    suspend fun recordFlashcardDeleted(userId: String, id: String, subject: String) {
        val now = System.currentTimeMillis()
        writeFlashcard(userId, id, "delete") { it.copy(subjectId = subject, deletedAt = now, updatedAt = now) }
    }

    private suspend fun writeFlashcard(
        userId: String,
        cardId: String,
        operation: String,
        change: (LocalFlashcardProgress) -> LocalFlashcardProgress
    ) {
        database.withTransaction {
            // This loads all of the user's flashcard rows and finds the card in memory; if none
            // matches, the card is treated as fresh.
            val old = repository.getFlashcardProgress(userId).firstOrNull { it.cardId == cardId }
            // subjectId starts empty, but both callers' change lambdas set it.
            val base = old ?: LocalFlashcardProgress(userId, cardId, subjectId = "", version = 0L)
            // The version is set after change runs, so a change lambda cannot alter the version
            // bump.
            val progress = change(base).copy(version = base.version + 1)
            repository.upsertFlashcardProgress(progress)
            val json = flashcardAdapter.toJson(
                with(progress) {
                    FlashcardProgressPayload(userId, cardId, subjectId, topicId, interval, ease, dueAt, deletedAt, version, updatedAt)
                }
            )
            // The operation is whatever the caller passed, "upsert" or "delete", with versions
            // such as base 2 and local 3.
            enqueue(userId, "flashcard_progress", cardId, operation, json, base.version, progress.version)
        }
    }

    /**
     * Questions answered and answered correctly, summed over the user's progress rows.
     */
    suspend fun aggregateTotals(userId: String): Pair<Int, Int> {
        val rows = repository.getLearningProgress(userId)
        // With no rows, the result is (0, 0).
        return rows.sumOf { it.questionsCompleted } to rows.sumOf { it.questionsCorrect }
    }

    /**
     * Removes the user's progress, attempts, flashcard progress and queued mutations together.
     */
    suspend fun clearUserData(userId: String) {
        // A single transaction means a failure leaves all four tables as they were, and no queued
        // mutation outlives the data it described.
        database.withTransaction {
            repository.clearLearningProgress(userId)
            repository.clearQuestionAttempts(userId)
            repository.clearFlashcardProgress(userId)
            repository.clearProgressMutations(userId)
        }
    }

    private suspend fun enqueue(
        userId: String,
        resourceType: String,
        resourceId: String,
        operation: String,
        json: String,
        baseVersion: Long,
        localVersion: Long
    ) {
        // Each mutation gets its own random id, so repeated changes to one resource queue as
        // separate entries. Only the JSON payload is encrypted; the ids, type, operation and
        // versions stay readable.
        repository.enqueueProgressMutation(
            PendingProgressMutation(
                mutationId = UUID.randomUUID().toString(),
                userId = userId,
                resourceType = resourceType,
                resourceId = resourceId,
                operation = operation,
                payloadCiphertext = protector.encrypt(json),
                baseVersion = baseVersion,
                localVersion = localVersion
            )
        )
    }

    companion object {
        /**
         * This is 86,400,000 ms; the L suffix makes the product a Long.
         */
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
    }
}
