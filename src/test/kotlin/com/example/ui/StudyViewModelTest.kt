package com.example.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.example.data.api.ServiceSettings
import com.example.data.api.SupabaseAuth
import com.example.data.api.confirmedSession
import com.example.data.api.startCloudStandIn
import com.example.data.database.SphereLearnDatabase
import com.example.data.model.QuizQuestion
import com.example.data.repository.StudyRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.supabase.SupabaseStandIn

/** The ViewModel as MainActivity builds it, over the real database and the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudyViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var standIn: SupabaseStandIn
    private lateinit var activity: ActivityController<ComponentActivity>
    private lateinit var vm: StudyViewModel

    @Before
    fun start() {
        AndroidKeyStoreStandIn.register()
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        resetDatabase()
        SphereLearnDatabase.getInstance(app)
        standIn = startCloudStandIn(adminEmails = setOf(ADMIN))
        runBlocking { SupabaseAuth.signOut(null) }
        // The default factory keeps the first Application it was given; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        vm = ViewModelProvider(activity.get())[StudyViewModel::class.java]
    }

    @After
    fun stop() {
        activity.destroy()
        standIn.stop()
        ServiceSettings.supabaseUrl = ""
        resetDatabase()
    }

    /**
     * Drops the app's database singleton: sync work left over from another test may have opened it
     * on that test's files.
     */
    private fun resetDatabase() {
        val instance = SphereLearnDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as SphereLearnDatabase?)?.close()
        instance.set(null, null)
    }

    private fun signIn(email: String, password: String = "first-pass-1"): Boolean? {
        var result: Boolean? = null
        vm.loginWithSupabase(email, password) { result = it }
        awaitUntil("the sign-in of $email") { result != null }
        return result
    }

    /** Runs the main looper and waits (real time, for the IO work) until the condition holds. */
    private fun awaitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun question(text: String, answer: String) = QuizQuestion(
        subject = "Physics", topic = "Electricity", questionText = text,
        optionA = "1 ohm", optionB = "2 ohm", optionC = "3 ohm", optionD = "4 ohm", correctAnswer = answer
    )

    /** First start: no session, and the bundled textbook indexed into its own tutor thread. */
    private fun awaitStartUp() = awaitUntil("start-up") {
        vm.sessionLoaded.value && vm.pipelineStats.value != null && vm.chatThreads.value.size == 2 &&
            vm.shouldNavigateToTutor.value
    }

    @Test
    fun startsOnTheDatabaseAndIndexesTheBundledTextbook() {
        awaitStartUp()
        val titles = vm.chatThreads.value.map { it.title }
        assertTrue(titles.toString(), "General Study Chat" in titles)
        assertTrue(titles.toString(), titles.any { it.startsWith("Tutor: Precalculus") })
        assertTrue(vm.pipelineChunks.value.isNotEmpty())
        assertFalse(vm.isUserLoggedIn())
        assertEquals(600, vm.freeQuestionsRemaining.value)
    }

    @Test
    fun quizStartedAnsweredAndFinishedRecordsAnAttempt() {
        val db = SphereLearnDatabase.getInstance(app)
        runBlocking {
            StudyRepository(db.studyDao(), db.searchDao()).saveQuizQuestions(
                listOf(question("What resistance gives 2 A at 4 V?", "B"), question("What resistance gives 1 A at 3 V?", "C"))
            )
        }
        vm.selectSubject("Physics")
        vm.startQuiz("Physics")
        awaitUntil("the quiz questions") { !vm.quizLoading.value && vm.quizQuestions.value.size == 2 }

        vm.selectQuizAnswer(vm.quizQuestions.value[0].correctAnswer)
        vm.submitQuizAnswer()
        vm.nextQuizQuestion()
        val wrong = listOf("A", "B", "C", "D").first { it != vm.quizQuestions.value[1].correctAnswer }
        vm.selectQuizAnswer(wrong)
        vm.submitQuizAnswer()
        vm.nextQuizQuestion()

        awaitUntil("the recorded attempt") { vm.quizFinishedState.value && vm.allAttempts.value.isNotEmpty() }
        val attempt = vm.allAttempts.value.single()
        assertEquals(1, attempt.score)
        assertEquals(2, attempt.totalQuestions)
        assertEquals("Physics", attempt.subject)
    }

    @Test
    fun noteAndFlashcardAdded() {
        vm.addCustomNote("Physics", "Ohm's law", "V = IR")
        vm.addCustomFlashcard("Physics", "Ohm", "The unit of resistance")
        awaitUntil("the note and the card") {
            vm.allNotes.value.any { it.title == "Ohm's law" && it.isCustom } &&
                vm.allFlashcards.value.any { it.term == "Ohm" && it.isCustom }
        }
    }

    @Test
    fun chatMessageAnsweredOffline() {
        awaitStartUp()
        vm.sendChatMessage("What is Ohm's law?")
        awaitUntil("the tutor's reply") { vm.aiTutorState.value is AiTutorState.Success && vm.chatHistory.value.size >= 3 }
        val reply = vm.chatHistory.value.last()
        assertEquals("tutor", reply.sender)
        assertTrue(reply.text.isNotBlank())
        assertEquals("What is Ohm's law?", vm.chatHistory.value[vm.chatHistory.value.size - 2].text)
    }

    @Test
    fun signInThroughTheStandInSetsTheSignedInState() {
        runBlocking { standIn.confirmedSession("ada@mail.example", "first-pass-1") }
        awaitStartUp()
        assertEquals(true, signIn("ada@mail.example"))
        assertEquals("ada@mail.example", vm.authUserEmail.value)
        assertTrue(vm.isUserLoggedIn())
        assertTrue(vm.authAccessToken.value?.isNotBlank() == true)
    }

    @Test
    fun freeQuestionsRunOutUntilAnAdminGrantsPremiumInTheProfile() {
        val db = SphereLearnDatabase.getInstance(app)
        runBlocking { StudyRepository(db.studyDao(), db.searchDao()).saveQuizQuestions(listOf(question("What resistance gives 2 A at 4 V?", "B"))) }
        val ada = runBlocking { standIn.confirmedSession("ada@mail.example") }
        awaitStartUp()
        assertEquals(true, signIn("ada@mail.example"))
        assertFalse(vm.isPremium().value)
        assertEquals(600, vm.freeQuestionsRemaining.value)

        vm.updateUserStatDirect("total questions answered", "600")
        assertEquals(0, vm.freeQuestionsRemaining.value)
        vm.startQuiz("Physics")
        assertTrue(vm.quizErrorMessage.value.orEmpty().startsWith("Your 600 free questions have been used"))
        assertFalse(vm.isQuizRunning.value)

        // Only an admin's call on the profile grants premium; the app reads it at the next sign-in.
        runBlocking {
            val admin = standIn.confirmedSession(ADMIN)
            assertEquals(null, SupabaseAuth.updateUserPremium(admin.accessToken!!, ada.user!!.id, true, ADMIN).error)
        }
        vm.logout()
        assertEquals(true, signIn("ada@mail.example"))
        awaitUntil("premium from the profile") { vm.isPremium().value }
        assertEquals(null, vm.freeQuestionsRemaining.value)
        vm.startQuiz("Physics")
        awaitUntil("the quiz") { !vm.quizLoading.value && vm.quizQuestions.value.isNotEmpty() }
        assertEquals(null, vm.quizErrorMessage.value)
    }

    @Test
    fun sixWrongPasswordsLockSignInForTheSession() {
        runBlocking { standIn.confirmedSession("ada@mail.example") }
        awaitStartUp()
        repeat(6) { assertEquals(false, signIn("ada@mail.example", "wrong-pass-$it")) }
        assertEquals(6, vm.failedPasswordAttempts.value)
        // The right password is refused too, before any request, until the session restarts.
        assertEquals(false, signIn("ada@mail.example"))
        assertTrue(vm.authError.value.orEmpty().startsWith("Rate limit exceeded"))
        assertFalse(vm.isUserLoggedIn())
    }

    private companion object {
        const val ADMIN = "root@mail.example"
    }
}
