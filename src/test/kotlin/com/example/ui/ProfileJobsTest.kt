/*
 * Runs the profile features of StudyViewModel end to end on the base class's real database and
 * cloud server. It covers quiz stats that are backed up to and restored from the cloud, the streak
 * and its achievement alert, and a collaborator's referral summary. It also covers preferences
 * that must survive a restart, analytics opt-out and sending, and closing an open note. Each test
 * calls the ViewModel's public methods, then uses awaitUntil to wait for the work those calls
 * launch. restart() rebuilds the ViewModel on the same device, which proves that a value was
 * stored and not only held in memory.
 */
package com.example.ui

import android.content.Context
import android.os.Looper
import com.example.data.api.PostHogAnalytics
import com.example.data.api.ServiceSettings
import com.example.data.api.SupabaseAuth
import com.example.data.model.StudyNote
import com.posthog.PostHog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.posthog.PostHogStandIn

/** The profile: stats and cloud backup, streak and achievements, referrals, settings. */
class ProfileJobsTest : ViewModelTestBase() {
    @Test
    fun answeredQuestionsAreCountedBackedUpAndRestoredFromTheCloud() {
        // One saved question gives a one-question quiz, which is why single() holds below.
        saveQuestions(question("What resistance gives 2 A at 4 V?", "B"))
        account("gil@mail.example")
        assertEquals(true, signIn("gil@mail.example"))
        // The user id exists only after a successful sign-in; the attempt lookup, the backup and
        // the cloud query all key on it.
        val userId = vm.authUserId.value!!
        vm.startQuiz("Physics")
        awaitUntil("the quiz") { !vm.quizLoading.value && vm.quizQuestions.value.isNotEmpty() }
        vm.selectQuizAnswer(vm.quizQuestions.value.single().correctAnswer)
        vm.submitQuizAnswer()
        // The stats map holds strings, so one correct answer makes both counters "1", not the
        // number 1.
        assertEquals(listOf("1", "1"), listOf("total questions answered", "total correct answers").map { vm.userStatsMap.value[it] })
        // The backup waits until the attempt is in the local database, so that it has a row to
        // upload.
        awaitUntil("the recorded answer") { runBlocking { repository.getQuestionAttempts(userId) }.isNotEmpty() }

        var backedUp: Boolean? = null
        vm.backupProgressToCloud { backedUp = it }
        awaitUntil("the backup") { backedUp != null }
        assertEquals(true to "Synced", backedUp to vm.cloudSyncStatus.value)
        val token = vm.authAccessToken.value!!
        // A since value of 0 asks for every attempt the server holds for this user, so exactly the
        // one answer above is expected.
        assertEquals(1, runBlocking { SupabaseAuth.getOwnQuestionAttemptsSince(token, userId, 0) }.size)

        // Another device synced 40 chemistry answers; restoring brings them into the stats.
        val now = System.currentTimeMillis()
        // The 40 attempted and 30 correct in this row add to the local 1 and 1, giving the 41 and
        // 31 asserted after the restore.
        runBlocking { SupabaseAuth.syncLearningProgress(token, userId, "Chemistry", "Acids", 40, 30, 300, 4, now, 5, now) }
        var restored: Boolean? = null
        vm.restoreProgressFromCloud("gil@mail.example") { restored = it }
        awaitUntil("the restore") { restored != null }
        assertEquals(true, restored)
        assertEquals(listOf("41", "31"), listOf("total questions answered", "total correct answers").map { vm.userStatsMap.value[it] })
    }

    @Test
    fun threeDayStreakUnlocksItsAchievementWithAnAlert() {
        awaitUntil("the achievements") { vm.achievements.value.isNotEmpty() }
        // Idling the main looper lets any unlock posted during start-up run first, so the locked
        // state checked next is the settled one.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(vm.achievements.value.single { it.id == "streak_3" }.isUnlocked)

        // Three increments reach the streak that the streak_3 achievement requires, and the unlock
        // is then raised as newlyUnlockedAchievement.
        repeat(3) { vm.incrementStreak() }
        assertEquals(3, vm.userStreak.value)
        awaitUntil("the alert") { vm.newlyUnlockedAchievement.value?.id == "streak_3" }
        assertEquals("High Flyer", vm.newlyUnlockedAchievement.value!!.title)
        // The streak still reads 3 after the rebuild, so it was stored and not only held by the
        // old ViewModel.
        restart()
        assertEquals(3, vm.userStreak.value)
    }

    @Test
    fun collaboratorSeesTheirReferralSummaryAndReferredAccounts() {
        val (key, _) = collaborator("cole@mail.example")
        val ada = account("ada@mail.example")
        // The referred account attributes the collaborator's key with its own token, before the
        // collaborator signs in and becomes the last session.
        assertTrue(runBlocking { SupabaseAuth.attributeReferral(ada.accessToken!!, key, "android") } != null)
        assertEquals(true, signIn("cole@mail.example"))
        // The summary and the activity list load separately after sign-in, so the wait covers
        // both.
        awaitUntil("the summary") { vm.myReferralSummary.value?.totalSignups == 1 && vm.referralActivity.value.isNotEmpty() }
        assertTrue(vm.myReferralSummary.value!!.isCollaborator)
        assertEquals("ada@mail.example", vm.referralActivity.value.single().referredEmail)
    }

    @Test
    fun themeTutorBubbleAndAnalyticsChoicesAreKept() {
        vm.setThemeMode("dark")
        vm.setFloatingTutorEnabled(false)
        vm.setAnalyticsEnabled(false)

        restart()
        assertEquals("dark", vm.themeMode.value)
        assertFalse(vm.floatingTutorEnabled.value)
        // The opt-out is read from the analytics preferences file, which shows that the choice was
        // written where it outlives the ViewModel.
        assertTrue(app.getSharedPreferences("posthog_analytics_preferences", Context.MODE_PRIVATE).getBoolean("opted_out", false))
    }

    @Test
    fun analyticsIsSwitchedOnAndOffAndSendsOnlyWhileOn() {
        // The event receiver is started and the settings are pointed at it before init; the
        // finally block undoes both.
        val posthog = PostHogStandIn().start().pointSettings()
        try {
            // StudyApplication's start, now that the settings name a PostHog host.
            PostHogAnalytics.init(app)
            vm.setAnalyticsEnabled(false)
            assertFalse(vm.analyticsEnabled.value)
            // This change happens while analytics is off, so its event must never arrive.
            vm.setThemeMode("dark")
            vm.setAnalyticsEnabled(true)
            assertTrue(vm.analyticsEnabled.value)
            vm.setThemeMode("light")
            val themes = { posthog.events.filter { it["event"] == "theme_mode_changed" }.map { (it["properties"] as Map<*, *>)["theme_mode"] } }
            awaitUntil("the event sent while on") { "light" in themes() }
            // Only "light" is expected, which proves the "dark" change made while opted out was
            // not sent.
            assertEquals(listOf("light"), themes())
        } finally {
            PostHog.close()
            posthog.stop()
            // Clearing the key keeps later tests from starting analytics against a stopped
            // receiver.
            ServiceSettings.postHogApiKey = ""
        }
    }

    @Test
    fun leavingForAnotherScreenClosesTheOpenNote() {
        // Viewing a note sets activeNoteSpec, and any screen change is expected to clear it.
        vm.viewNoteDetail(StudyNote(subject = "Physics", title = "Ohm's law", content = "V = IR"))
        vm.setScreen("library")
        assertNull(vm.activeNoteSpec.value)
    }
}
