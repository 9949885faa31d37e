/*
 * Checks SupabaseAuth account flows against a SupabaseStandIn server: refresh-token rotation, the
 * server's refusal reasons for a wrong password and a duplicate sign-up, and how a session ended
 * on the server is reported through SessionExpiryNotifier. Each test starts a new server and signs
 * out locally first, so no session carries over between tests.
 */
package com.example.data.api

import android.app.Application
import java.net.HttpURLConnection
import java.net.URL
import com.example.ui.SessionExpiryNotifier
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.supabase.SupabaseStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupabaseAuthAccountTest {
    private lateinit var standIn: SupabaseStandIn

    @Before
    fun start() {
        standIn = startCloudStandIn()
        runBlocking { SupabaseAuth.signOut(null) }
    }

    @After
    fun stop() = standIn.stop()

    /**
     * Runs a suspending call and returns the message of any exception it throws, or null when it
     * succeeds. This lets tests compare the server's reason text directly.
     */
    private fun refusalMessage(block: suspend () -> Unit): String? = runBlocking {
        try {
            block()
            null
        } catch (e: Exception) {
            e.message
        }
    }

    @Test
    fun aUsedRefreshTokenIsRefusedWithAClientStatus() = runBlocking {
        val session = standIn.confirmedSession("ada@mail.example")
        // The first refresh succeeds, and its new access token resolves to the same account.
        assertEquals("ada@mail.example", SupabaseAuth.getCurrentUser(SupabaseAuth.refreshSession(session.refreshToken!!).accessToken!!)?.email)
        // A used refresh token is rejected with a 4xx, which the app takes as a signed-out session.
        try {
            // Reusing the original token after that rotation must throw
            // SupabaseSessionRefreshException with status 400. Any other exception type fails the
            // test.
            SupabaseAuth.refreshSession(session.refreshToken!!)
            fail("a rotated refresh token was accepted")
        } catch (e: SupabaseSessionRefreshException) {
            assertEquals(400, e.statusCode)
        }
    }

    @Test
    fun wrongPasswordAndDuplicateSignUpAreRefusedWithTheServersReason() = runBlocking {
        standIn.confirmedSession("ben@mail.example")
        assertEquals("Invalid login credentials", refusalMessage { SupabaseAuth.signInUser("ben@mail.example", "wrong-pass") })
        val duplicate = refusalMessage { SupabaseAuth.signUpUser("ben@mail.example", "other-pass", emptyMap()) }
        // Only the phrase "already registered" is checked, in any case, not the whole message.
        assertTrue(duplicate.orEmpty().contains("already registered", ignoreCase = true))
    }

    @Test
    fun aSessionEndedOnTheServerIsReportedAsExpiredButALateRefusalOfAnEndedOneIsNot() = runBlocking {
        val old = standIn.confirmedSession("hal@mail.example").accessToken!!
        // The first account's token now belongs to a session already ended on the server.
        assertTrue(SupabaseAuth.signOut(old))
        val token = standIn.confirmedSession("gus@mail.example").accessToken!!
        // UNDISPATCHED starts collecting at once, so the notifier cannot emit before the test is
        // listening. withTimeout bounds the wait to five seconds.
        val expired = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(5_000) { SessionExpiryNotifier.sessionExpired.first() }
        }
        // The signed-out account's late request is refused without ending the new session.
        assertNull(SupabaseAuth.getCurrentUser(old))
        // Still incomplete, so the refusal of the old account's token did not raise a
        // session-expired event.
        assertFalse(expired.isCompleted)
        // The server ends the current session (as when it is signed out elsewhere).
        val logout = URL(ServiceSettings.supabaseUrl.trimEnd('/') + "/auth/v1/logout").openConnection() as HttpURLConnection
        logout.requestMethod = "POST"
        logout.setRequestProperty("apikey", ServiceSettings.supabaseAnonKey)
        logout.setRequestProperty("Authorization", "Bearer $token")
        assertTrue(logout.responseCode in 200..299)
        assertNull(SupabaseAuth.getCurrentUser(token))
        // Returns only once the refusal above has raised the event; otherwise the timeout fails
        // the test.
        expired.await()
    }
}
