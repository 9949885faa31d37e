/*
 * Exercises the local data layer against an in-memory Room database under Robolectric. It covers
 * the store-and-key record store with its sync queue and background sync, the encrypted
 * local-first progress store with its versioned mutation queue, and the scheduling of the progress
 * sync worker. Each test builds its own helpers on the db and repository created in open, and
 * close shuts the database after every test.
 */
package com.example.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.database.BackgroundSyncManager
import com.example.data.database.IndexedDbUtility
import com.example.data.database.SphereLearnDatabase
import com.example.data.model.QuizAttempt
import com.example.data.repository.LocalFirstProgressStore
import com.example.data.repository.ProgressSnapshotPayload
import com.example.data.repository.StudyRepository
import com.example.data.sync.ProgressSyncScheduler
import com.example.data.sync.ProgressSyncWorker
import com.example.util.LocalDataProtector
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalStoresTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: SphereLearnDatabase
    private lateinit var repository: StudyRepository

    @Before
    fun open() {
        // Registered in setup so it is in place before any test creates a LocalDataProtector.
        AndroidKeyStoreStandIn.register()
        // In-memory, so each test starts from empty tables and nothing persists after close.
        db = Room.inMemoryDatabaseBuilder(context, SphereLearnDatabase::class.java).build()
        repository = StudyRepository(db.studyDao(), db.searchDao())
    }

    @After
    fun close() = db.close()

    @Test
    fun recordStoreKeepsValuesByStoreAndKeyUntilDeleted() = runBlocking {
        val indexedDb = IndexedDbUtility(repository)
        val attempt = QuizAttempt(subject = "Physics", topic = "Motion", score = 8, totalQuestions = 10, timestamp = 5, userEmail = "ada@example.com")
        // The same key goes into two stores, and each store returns its own value, which shows
        // that keys are scoped by store.
        indexedDb.put(IndexedDbUtility.STORE_QUIZ_RESULTS, "attempt_1", attempt, QuizAttempt::class.java)
        indexedDb.put(IndexedDbUtility.STORE_PROGRESS, "attempt_1", attempt.copy(score = 3), QuizAttempt::class.java)

        assertEquals(attempt, indexedDb.get(IndexedDbUtility.STORE_QUIZ_RESULTS, "attempt_1", QuizAttempt::class.java))
        assertEquals(listOf(3), indexedDb.getAllFlow(IndexedDbUtility.STORE_PROGRESS, QuizAttempt::class.java).first().map { it.score })
        // Each write queues a pending sync record whose composite key is "store:key", here
        // "quiz_results:attempt_1".
        assertEquals(listOf("quiz_results:attempt_1"), repository.getPendingSyncRecordsForStore("quiz_results").map { it.compositeKey })

        indexedDb.delete(IndexedDbUtility.STORE_QUIZ_RESULTS, "attempt_1")
        assertNull(indexedDb.get(IndexedDbUtility.STORE_QUIZ_RESULTS, "attempt_1", QuizAttempt::class.java))
        // After the delete, exactly one pending record remains across all stores.
        assertEquals(1, repository.getPendingSyncRecords().size)
    }

    @Test
    fun forceSyncLeavesTheSupabaseAndPostHogQueuesToTheirUploaders() = runBlocking {
        val indexedDb = IndexedDbUtility(repository)
        indexedDb.put(IndexedDbUtility.STORE_SUPABASE_PROGRESS_EVENTS, "event_1", "{}", String::class.java)
        val manager = BackgroundSyncManager(context, repository)
        // Waits for the manager's first log line and then pauses briefly, so its startup work ends
        // before the flashcard record is written.
        withTimeout(5_000) { while (manager.syncState.value.logs.isEmpty()) delay(20) }
        delay(300)
        indexedDb.put(IndexedDbUtility.STORE_FLASHCARDS, "card_1", "{}", String::class.java)

        // The forced sync is done once lastSyncTime leaves 0. The flashcard record is then marked
        // "synced", while the progress-events record stays pending for its own uploader.
        manager.triggerForceSync()
        withTimeout(10_000) { while (manager.syncState.value.lastSyncTime == 0L) delay(50) }

        assertEquals(listOf("supabase_progress_events"), repository.getPendingSyncRecords().map { it.storeName })
        assertEquals("synced", repository.getRecord("flashcards", "card_1")?.syncStatus)
    }

    @Test
    fun answeringAQuestionStoresItEncryptedAndQueuesItsMutations() = runBlocking {
        val protector = LocalDataProtector(context)
        val store = LocalFirstProgressStore(db, protector)
        // Two answers for the same user, subject and topic: one right, one wrong.
        store.recordQuestionAnswer("user-1", "42", "Physics", "Motion", selectedOption = "B", isCorrect = true)
        store.recordQuestionAnswer("user-1", "43", "Physics", "Motion", selectedOption = "C", isCorrect = false)

        val attempts = repository.getQuestionAttempts("user-1")
        assertEquals(setOf("42", "43"), attempts.map { it.questionId }.toSet())
        val first = attempts.single { it.questionId == "42" }
        // The stored answer is ciphertext with a "v1:" prefix, and it decrypts back to the chosen
        // option.
        assertTrue(first.answerCiphertext.startsWith("v1:"))
        assertEquals("B", protector.decrypt(first.answerCiphertext))

        val progress = repository.getLearningProgressRow("user-1", "Physics", "Motion")!!
        // Each answer bumps the progress row once, which gives 2 completed, 1 correct and version
        // 2.
        assertEquals(listOf(2, 1, 2), listOf(progress.questionsCompleted, progress.questionsCorrect, progress.version.toInt()))
        assertEquals(2 to 1, store.aggregateTotals("user-1"))

        val queued = repository.getReadyProgressMutations("user-1", System.currentTimeMillis())
        // Every answer queues an attempt mutation followed by a progress snapshot, so two answers
        // give four mutations in that order.
        assertEquals(listOf("question_attempt", "learning_progress", "question_attempt", "learning_progress"), queued.map { it.resourceType })
        val lastSnapshot = queued.last()
        // The snapshot payload is encrypted, so the subject name must not appear in plain text;
        // decrypting and parsing it gives back the totals.
        assertFalse(lastSnapshot.payloadCiphertext.contains("Physics"))
        val payload = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
            .adapter(ProgressSnapshotPayload::class.java).fromJson(protector.decrypt(lastSnapshot.payloadCiphertext))!!
        assertEquals(listOf(2, 1), listOf(payload.questionsCompleted, payload.questionsCorrect))
        // The second snapshot records the move from version 1 to version 2.
        assertEquals(1L to 2L, lastSnapshot.baseVersion to lastSnapshot.localVersion)

        // Clearing a user removes both the totals and the queued mutations.
        store.clearUserData("user-1")
        assertEquals(0 to 0, store.aggregateTotals("user-1"))
        assertTrue(repository.getAllProgressMutations("user-1").isEmpty())
    }

    @Test
    fun flashcardStateAndDeletionAreVersionedAndQueued() = runBlocking {
        val store = LocalFirstProgressStore(db, LocalDataProtector(context))
        store.recordFlashcardState("user-1", "7", "Biology", isMastered = true)
        val mastered = repository.getFlashcardProgress("user-1").single()
        // A mastered card gets interval 1 and a due time in the future.
        assertEquals(1, mastered.interval)
        assertTrue(mastered.dueAt!! > System.currentTimeMillis())

        store.recordFlashcardDeleted("user-1", "7", "Biology")
        // Deletion keeps the row as a tombstone: it is still returned, with version 2 and
        // deletedAt set, and a delete is queued after the earlier upsert.
        val deleted = repository.getFlashcardProgress("user-1").single()
        assertEquals(2L, deleted.version)
        assertNotEquals(null, deleted.deletedAt)
        assertEquals(listOf("upsert", "delete"), repository.getAllProgressMutations("user-1").map { it.operation })
    }

    @Test
    fun progressSyncIsScheduledAsOneNetworkBoundWorker() {
        // WorkManager.initialize throws if it is called twice, hence the guard.
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        // Enqueued twice to check that the unique work name keeps a single entry.
        ProgressSyncScheduler.enqueue(context)
        ProgressSyncScheduler.enqueue(context)

        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("progress_sync").get().single()
        // The worker's class name is among the work tags, and the work requires a connected
        // network.
        assertTrue(ProgressSyncWorker::class.java.name in work.tags)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }
}
