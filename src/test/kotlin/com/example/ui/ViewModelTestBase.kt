/*
 * Builds a StudyViewModel the way MainActivity does, inside a Robolectric ComponentActivity, over
 * a fresh database and a cloud server started with one admin email. Each test gets its own
 * database singleton, server and ViewModel, and all of them are torn down afterwards. The helpers
 * make confirmed accounts, sign in, issue collaborator keys, rebuild the ViewModel on restart, and
 * save questions directly. awaitUntil drains the main looper and polls in real time until
 * background work shows up in the ViewModel's state.
 */
package com.example.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.example.data.api.ServiceSettings
import com.example.data.api.SupabaseAuth
import com.example.data.api.SupabaseSessionResponse
import com.example.data.api.confirmedSession
import com.example.data.api.startCloudStandIn
import com.example.data.database.SphereLearnDatabase
import com.example.data.model.QuizQuestion
import com.example.data.repository.StudyRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.supabase.SupabaseStandIn

/**
 * The cloud server treats this email as an admin through adminEmails.
 */
const val ADMIN = "root@mail.example"

/**
 * The ViewModel as MainActivity builds it, over the real database and the Supabase stand-in.
 * Accounts the stand-in needs are set up before the ViewModel signs in: the app's requests use the
 * session signed in last.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ViewModelTestBase {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var cloud: SupabaseStandIn
    protected lateinit var vm: StudyViewModel
    /**
     * The activities are kept so that restart and teardown can destroy them, which clears the
     * ViewModels they hold.
     */
    private val activities = mutableListOf<ActivityController<ComponentActivity>>()
    /**
     * This is lazy so it opens the database only after setup has reset the singleton; each test
     * instance gets its own.
     */
    protected val repository by lazy { SphereLearnDatabase.getInstance(app).let { StudyRepository(it.studyDao(), it.searchDao()) } }

    @Before
    fun startViewModel() {
        AndroidKeyStoreStandIn.register()
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // The singleton is reset before a fresh instance is opened, so no handle left by earlier
        // background work is reused.
        resetDatabase()
        SphereLearnDatabase.getInstance(app)
        cloud = startCloudStandIn(adminEmails = setOf(ADMIN))
        // Signing out with no token clears any session left in SupabaseAuth, so the ViewModel
        // starts signed out.
        runBlocking { SupabaseAuth.signOut(null) }
        vm = newViewModel()
    }

    @After
    fun stopViewModel() {
        activities.forEach { it.destroy() }
        cloud.stop()
        // Clearing the URL stops later code from reaching the stopped server.
        ServiceSettings.supabaseUrl = ""
        resetDatabase()
    }

    /** The app started again on the same device: the open screen closes, a new one builds its ViewModel. */
    protected fun restart(): StudyViewModel {
        activities.forEach { it.destroy() }
        activities.clear()
        return newViewModel().also { vm = it }
    }

    private fun newViewModel(): StudyViewModel {
        // The default factory keeps the first Application it was given; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // setup() takes the activity through create, start and resume; each new activity has its
        // own store, so it gets a new ViewModel.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activities += activity
        return ViewModelProvider(activity.get())[StudyViewModel::class.java]
    }

    /**
     * Drops the app's database singleton: sync work left over from another test may have opened it
     * on that test's files.
     */
    private fun resetDatabase() {
        // INSTANCE is private, so reflection is used to read it, close it and null it.
        val instance = SphereLearnDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as SphereLearnDatabase?)?.close()
        instance.set(null, null)
    }

    /** A confirmed account on the stand-in (signs it in on SupabaseAuth, so call it before vm signs in). */
    protected fun account(email: String): SupabaseSessionResponse = runBlocking { cloud.confirmedSession(email) }

    /**
     * The first read creates the admin account and signs it in on SupabaseAuth, so it must be read
     * before the learner signs in.
     */
    protected val adminSession by lazy { account(ADMIN) }

    /** A collaborator's account and the key the admin issues it on the stand-in. */
    protected fun collaborator(email: String): Pair<String, SupabaseSessionResponse> {
        val session = account(email)
        val issued = runBlocking {
            // The key expires 30 days from today, given as an ISO date string.
            SupabaseAuth.createCollaborator(adminSession.accessToken!!, email, "Cole", LocalDate.now().plusDays(30).toString())
        }
        // The key is read from the returned map, and the !! requires that the issue succeeded.
        return issued!!["referral_key"].toString() to session
    }

    /**
     * Accounts are created with this same default password, so the default signs them in.
     */
    protected fun signIn(email: String, password: String = "first-pass-1"): Boolean? {
        var result: Boolean? = null
        vm.loginWithSupabase(email, password) { result = it }
        awaitUntil("the sign-in of $email") { result != null }
        return result
    }

    protected fun logout() = vm.logout()

    protected fun signInAsAdmin() {
        adminSession
        check(signIn(ADMIN) == true)
        // The role arrives after sign-in, so the wait holds until it reads as admin.
        awaitUntil("the admin role") { vm.currentUserRole.value.isAdmin() }
    }

    /** Keeps a flow the screen would show collected, so its value follows the database. */
    protected fun <T> watch(flow: Flow<T>) {
        // The collection runs until viewModelScope is cancelled, when the ViewModel is cleared.
        vm.viewModelScope.launch { flow.collect {} }
    }

    /** Runs the main looper and waits (real time, for the IO work) until the condition holds. */
    protected fun awaitUntil(what: String, condition: () -> Boolean) {
        // Each pass runs the main-thread work that has been posted, then checks the condition
        // before the deadline, so a condition met late still passes. The 20 ms sleep gives the IO
        // threads time to finish.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** First start: no session, and the bundled textbook indexed into its own tutor thread. */
    protected fun awaitStartUp() = awaitUntil("start-up") {
        // Start-up is done when the session has loaded, the pipeline stats exist, there are two
        // threads and tutor navigation has been requested.
        vm.sessionLoaded.value && vm.pipelineStats.value != null && vm.chatThreads.value.size == 2 &&
            vm.shouldNavigateToTutor.value
    }

    /**
     * The options are always 1 to 4 ohm, and the answer letter picks which one is correct.
     */
    protected fun question(text: String, answer: String, subject: String = "Physics") = QuizQuestion(
        subject = subject, topic = "Electricity", questionText = text,
        optionA = "1 ohm", optionB = "2 ohm", optionC = "3 ohm", optionD = "4 ohm", correctAnswer = answer
    )

    /**
     * The questions go straight into the repository, bypassing the ViewModel.
     */
    protected fun saveQuestions(vararg questions: QuizQuestion) = runBlocking { repository.saveQuizQuestions(questions.toList()) }
}
