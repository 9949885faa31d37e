/*
 * Runs the progress sync classes against a SupabaseStandIn server and an in-memory Room database.
 * Before each test a new account is signed up, confirmed and signed in, and its token and user id
 * are kept for every later SupabaseAuth and flush call. LocalFirstProgressSync.flush pushes
 * mutations queued in the database and pulls remote rows into the repository. SupabaseProgressSync
 * is an outbox whose flush sends one user's queued progress and achievements and reports what it
 * acknowledged and retained.
 */
package com.example.data.api

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.database.IndexedDbUtility
import com.example.data.database.SphereLearnDatabase
import com.example.data.repository.LocalFirstProgressStore
import com.example.data.repository.LocalFirstProgressSync
import com.example.data.repository.StudyRepository
import com.example.util.LocalDataProtector
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.supabase.SupabaseStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudProgressSyncTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var standIn: SupabaseStandIn
    private lateinit var db: SphereLearnDatabase
    private lateinit var repository: StudyRepository
    private lateinit var token: String
    private lateinit var userId: String

    @Before
    fun start() = runBlocking {
        AndroidKeyStoreStandIn.register()
        standIn = startCloudStandIn()
        // Called with no token before signing in, so each test starts signed out whatever an
        // earlier test left behind.
        SupabaseAuth.signOut(null)
        val session = standIn.confirmedSession("gil@mail.example")
        token = session.accessToken!!
        userId = session.user!!.id
        // A new in-memory database per test keeps one test's queued mutations and rows out of the
        // next; stop() closes it.
        db = Room.inMemoryDatabaseBuilder(context, SphereLearnDatabase::class.java).build()
        repository = StudyRepository(db.studyDao(), db.searchDao())
    }

    @After
    fun stop() {
        db.close()
        standIn.stop()
    }

    @Test
    fun localFirstFlushPushesQueuedMutationsAndMergesNewerRemoteRows() = runBlocking {
        // Another device already synced this topic at version 5, and a flashcard.
        val otherDeviceTime = System.currentTimeMillis() - 60_000
        // Seeds the server as the other device would: Physics/Waves progress at version 5 with 40
        // questions completed, stamped a minute ago, and card-9 with interval 3.
        SupabaseAuth.syncLearningProgress(token, userId, "Physics", "Waves", 40, 30, 300, 4, otherDeviceTime, 5, otherDeviceTime)
        SupabaseAuth.syncFlashcardProgress(token, userId, "card-9", "Physics", "Waves", 3, 2.2, null, null, 2, otherDeviceTime)

        // One local answer queues the work for the flush below. That flush reports two
        // acknowledged, one conflict and none retained, and it leaves this user's mutation queue
        // empty.
        LocalFirstProgressStore(db, LocalDataProtector(context))
            .recordQuestionAnswer(userId, "q-1", "Physics", "Waves", "B", true)
        val result = LocalFirstProgressSync(context, db, repository).flush(token, userId)

        assertEquals(2, result.acknowledged)
        assertEquals(1, result.conflicts)
        assertEquals(0, result.retained)
        assertEquals(emptyList<Any>(), repository.getAllProgressMutations(userId))
        // The attempt reached the server; the older local progress gave way to the remote row.
        assertEquals("q-1", SupabaseAuth.getOwnQuestionAttemptsSince(token, userId, 0).single()["question_id"])
        // The local row now holds the remote version 5 and 40 completed questions, not the
        // progress built from the one local answer.
        val progress = repository.getLearningProgressRow(userId, "Physics", "Waves")!!
        assertEquals(5L, progress.version)
        assertEquals(40, progress.questionsCompleted)
        assertEquals(3, repository.getFlashcardProgress(userId).single { it.cardId == "card-9" }.interval)
    }

    @Test
    fun anEditAnotherDeviceFlushesLateIsPulledNextTime() = runBlocking {
        val sync = LocalFirstProgressSync(context, db, repository)
        // The first flush pulls nothing. The second still pulls the row, although its edit time is
        // five minutes before that flush. So pulling cannot rest only on edit times later than the
        // previous flush.
        assertEquals(0, sync.flush(token, userId).pulled)
        // The other device made the edit offline five minutes ago and flushes it now.
        val offlineEdit = System.currentTimeMillis() - 300_000
        SupabaseAuth.syncLearningProgress(token, userId, "Physics", "Optics", 5, 4, 40, 1, offlineEdit, 1, offlineEdit)
        assertEquals(1, sync.flush(token, userId).pulled)
        assertEquals(5, repository.getLearningProgressRow(userId, "Physics", "Optics")!!.questionsCompleted)
    }

    @Test
    fun progressOutboxFlushAcknowledgesEventsAndAchievements() = runBlocking {
        val indexedDb = IndexedDbUtility(repository)
        val outbox = SupabaseProgressSync(repository, indexedDb)
        // Queues Physics WAEC 2023 progress with 10 questions attempted. It then queues one
        // achievement for the signed-in user and one for another user id.
        outbox.enqueueProgress(userId, "Physics", "WAEC", 2023, 10, 7, 70)
        outbox.enqueueAchievement(userId, "first_quiz")
        outbox.enqueueAchievement("someone-else", "first_quiz")

        val result = outbox.flush(token, userId)
        assertEquals(2, result.acknowledged)
        // Another user's record stays queued.
        assertEquals(1, result.retained)
        // The server's achievement keys for this user come back in the result.
        assertEquals(setOf("first_quiz"), result.remoteAchievementKeys)
        val row = SupabaseAuth.getOwnProgress(token).single()
        assertEquals(10, (row["questions_attempted"] as Number).toInt())

        // A second flush acknowledges nothing and the server still shows 10 attempted. So sent
        // records leave the queue and are not added to the server's total again.
        assertEquals(0, outbox.flush(token, userId).acknowledged)
        assertEquals(10, (SupabaseAuth.getOwnProgress(token).single()["questions_attempted"] as Number).toInt())
    }
}
