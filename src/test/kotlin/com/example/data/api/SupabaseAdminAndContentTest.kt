package com.example.data.api

import android.app.Application
import com.example.util.PremiumEntitlement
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
}
