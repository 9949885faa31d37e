package com.example.data.api

import android.app.Application
import com.example.util.PremiumEntitlement
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.supabase.SupabaseStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupabaseAdminAndContentTest {
    private val adminEmail = "founder@acmestudy.example"
    private lateinit var standIn: SupabaseStandIn
    private lateinit var admin: SupabaseSessionResponse
    private lateinit var student: SupabaseSessionResponse

    @Before
    fun start() = runBlocking {
        standIn = startCloudStandIn(adminEmails = setOf(adminEmail))
        SupabaseAuth.signOut(null)
        admin = standIn.confirmedSession(adminEmail)
        student = standIn.confirmedSession("sam@mail.example")
    }

    @After
    fun stop() = standIn.stop()

    /** What the app does after a sign-in: the session becomes the one later calls use. */
    private suspend fun actAs(session: SupabaseSessionResponse) {
        val user = session.user!!
        assertTrue(SupabaseAuth.ensureUserProfile(session.accessToken!!, user.id, user.email!!, null))
    }

    private suspend fun premiumOf(email: String): Boolean {
        val profile = SupabaseAuth.fetchProfileByEmail(email)
        return PremiumEntitlement.isPremium(profile?.get("learning_preferences")) ||
            PremiumEntitlement.isPremium(profile?.get("is_premium"))
    }

    @Test
    fun adminSetsAnotherUsersPremiumVerificationAndRole() = runBlocking {
        val studentId = student.user!!.id
        actAs(student)
        assertEquals("user", SupabaseAuth.getOwnRole(student.accessToken!!, studentId))
        assertFalse(premiumOf("sam@mail.example"))

        assertEquals("admin", SupabaseAuth.getOwnRole(admin.accessToken!!, admin.user!!.id))
        assertNull(SupabaseAuth.updateUserPremium(admin.accessToken!!, studentId, true, adminEmail).error)
        assertNotNull(SupabaseAuth.setUserVerificationResult(admin.accessToken!!, studentId, true).data)
        actAs(admin)
        assertTrue(SupabaseAuth.updateUserRoleRemote("sam@mail.example", "moderator"))
        val row = SupabaseAuth.getAdminAccountDirectory(admin.accessToken!!, "sam")!!.single()
        assertEquals(true, row["is_verified"])

        actAs(student)
        assertTrue(premiumOf("sam@mail.example"))
        assertEquals("moderator", SupabaseAuth.getOwnRole(student.accessToken!!, studentId))
    }

    @Test
    fun aStudentsAdminCallsAreRefused() = runBlocking {
        val studentId = student.user!!.id
        assertNotNull(SupabaseAuth.updateUserPremium(student.accessToken!!, studentId, true, "sam@mail.example").error)
        assertNull(SupabaseAuth.setUserVerificationResult(student.accessToken!!, studentId, true).data)
        actAs(student)
        assertFalse(SupabaseAuth.updateUserRoleRemote("sam@mail.example", "admin"))
        assertNull(SupabaseAuth.getAdminAccountDirectory(student.accessToken!!, ""))
        assertFalse(premiumOf("sam@mail.example"))
        assertEquals("user", SupabaseAuth.getOwnRole(student.accessToken!!, studentId))
    }

    @Test
    fun maintenanceModeIsSetByAnAdminAndReadByEveryone() = runBlocking {
        actAs(admin)
        assertTrue(SupabaseAuth.setMaintenanceMode(true))
        actAs(student)
        assertEquals(true, SupabaseAuth.fetchMaintenanceMode())
        assertFalse(SupabaseAuth.setMaintenanceMode(false))
        SupabaseAuth.signOut(null)
        assertEquals(true, SupabaseAuth.fetchMaintenanceMode())
    }

    @Test
    fun collaboratorKeyIsValidatedAttributedAndPaused() = runBlocking {
        val collaborator = standIn.confirmedSession("cole@mail.example")
        val termEnd = LocalDate.now().plusDays(30).toString()
        val issued = SupabaseAuth.createCollaborator(admin.accessToken!!, "cole@mail.example", "Cole", termEnd)!!
        val key = issued["referral_key"].toString()
        assertEquals(true, SupabaseAuth.createCollaborator(admin.accessToken!!, "cole@mail.example", "Cole", termEnd)!!["already_collaborator"])

        assertEquals(true, SupabaseAuth.validateReferralKey(key)!!["valid"])
        assertNotNull(SupabaseAuth.attributeReferral(student.accessToken!!, key, "android"))
        // One attribution per account, and never to the collaborator's own account.
        assertNull(SupabaseAuth.attributeReferral(student.accessToken!!, key, "android"))
        assertNull(SupabaseAuth.attributeReferral(collaborator.accessToken!!, key, "android"))
        val summary = SupabaseAuth.getMyReferralSummary(collaborator.accessToken!!)!!
        assertEquals(1, (summary["total_signups"] as Number).toInt())
        assertEquals("sam@mail.example", SupabaseAuth.getMyReferralActivity(collaborator.accessToken!!)!!.single()["referred_email"])
        assertEquals(1, (SupabaseAuth.getAdminReferralReport(admin.accessToken!!)!!.single()["total_signups"] as Number).toInt())

        val collaboratorId = issued["collaborator_id"].toString()
        assertNull(SupabaseAuth.setCollaboratorStatus(student.accessToken!!, collaboratorId, "paused"))
        assertNotNull(SupabaseAuth.setCollaboratorStatus(admin.accessToken!!, collaboratorId, "paused"))
        assertEquals(false, SupabaseAuth.validateReferralKey(key)!!["valid"])
    }

    @Test
    fun quizQuestionIsInsertedUpdatedAndDeleted() = runBlocking {
        val question = mapOf(
            "subject" to "Physics", "topic" to "Waves", "question_text" to "What carries energy in a wave?",
            "option_a" to "Matter", "option_b" to "Energy", "option_c" to "Charge", "option_d" to "Mass",
            "correct_answer" to "B", "explanation" to "Waves move energy.", "exam_type" to "WAEC", "exam_year" to 2023
        )
        actAs(student)
        assertFalse(SupabaseAuth.insertQuizQuestionRemote(question))

        actAs(admin)
        assertTrue(SupabaseAuth.insertQuizQuestionRemote(question))
        val stored = SupabaseAuth.fetchQuizQuestions()!!.single()
        val id = (stored["id"] as Number).toInt()
        assertEquals(2023, (stored["exam_year"] as Number).toInt())

        assertTrue(SupabaseAuth.updateQuizQuestionRemote(questionId = id, updatedData = mapOf("correct_answer" to "A")))
        assertEquals("A", SupabaseAuth.fetchQuizQuestions()!!.single()["correct_answer"])
        assertTrue(SupabaseAuth.deleteQuizQuestionRemote(id))
        assertTrue(SupabaseAuth.fetchQuizQuestions()!!.isEmpty())
    }
}
