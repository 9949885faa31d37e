/*
 * Exercises account flows end to end: address checks and sign-up, confirmation through the mailed
 * link, lockout after repeated wrong passwords, resending confirmation, password recovery, session
 * refresh and expiry, account deletion and referral crediting. result turns callback-style methods
 * into plain values. awaitUntil polls state that settles later, so each step sees the outcome of
 * the one before. Mail is read from cloud.mails and its link is opened with followLink, which is
 * what confirms or recovers an account. Order matters, because sign-in succeeds only after that
 * link is followed.
 */
package com.example.ui

import com.example.data.api.SecurePreferences
import com.example.data.api.SupabaseAuth
import com.example.data.api.followLink
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sign-up, sign-in and the account's life, through the ViewModel and the Supabase stand-in. */
class AccountJobsTest : ViewModelTestBase() {
    /**
     * Bridges a callback API to a return value. start is given a callback that stores its
     * argument, then awaitUntil polls until that value is non-null. Null means not answered yet,
     * so a callback that passes null would never satisfy the wait.
     */
    private fun <T> result(what: String, start: ((T) -> Unit) -> Unit): T {
        var value: T? = null
        start { value = it }
        awaitUntil(what) { value != null }
        return value!!
    }

    @Test
    fun signUpChecksTheAddressThenWaitsForTheMailedLink() {
        // An address at a domain with no mail setup is refused, and the reason code is left on
        // emailValidation.
        assertEquals(false, result<Boolean>("the domain check") { vm.validateSignupEmail("fay@nowhere.example", it) })
        assertEquals("no_mail_infrastructure", vm.emailValidation.value.reason)
        // The leading space and mixed case still pass. The mail below goes to the trimmed,
        // lower-cased address.
        assertEquals(true, result<Boolean>("the address check") { vm.validateSignupEmail(" Ada@Mail.example", it) })

        // Sign-up reports false because no session exists yet, not because it failed. The message
        // in authError tells the two cases apart.
        val created = result<Boolean>("the sign-up") {
            vm.registerWithSupabase(" Ada@Mail.example", "first-pass-1", "Ada", "Obi", "+234 803 123 4567", "", it)
        }
        // No session until the address is confirmed.
        assertFalse(created)
        assertTrue(vm.authError.value.orEmpty().contains("We sent a verification link"))
        assertFalse(vm.isUserLoggedIn())
        // single also asserts that sign-up sent exactly one mail.
        val mail = cloud.mails.single()
        assertEquals("ada@mail.example", mail.to)

        // Following the confirmation link is what lets the same password sign in afterwards.
        followLink(mail.link)
        assertEquals(true, signIn("ada@mail.example"))
    }

    @Test
    fun signInAndSixWrongPasswordsLockItForTheSession() {
        account("ada@mail.example")
        assertEquals(true, signIn("ada@mail.example"))
        assertEquals("ada@mail.example", vm.authUserEmail.value)
        assertTrue(vm.isUserLoggedIn())
        assertTrue(vm.authAccessToken.value?.isNotBlank() == true)
        logout()
        assertFalse(vm.isUserLoggedIn())

        // Six wrong passwords in a row, and failedPasswordAttempts counts each one, reaching 6.
        repeat(6) { assertEquals(false, signIn("ada@mail.example", "wrong-pass-$it")) }
        assertEquals(6, vm.failedPasswordAttempts.value)
        // The right password is refused too, before any request, until the session restarts.
        assertEquals(false, signIn("ada@mail.example"))
        // The lock is reported as a rate-limit message, not as a wrong password.
        assertTrue(vm.authError.value.orEmpty().startsWith("Rate limit exceeded"))
        assertFalse(vm.isUserLoggedIn())
    }

    @Test
    fun unconfirmedSignInWaitsForTheResentLinkThenGoesBackToSignIn() {
        // Signs up directly through SupabaseAuth, so the account exists but is unconfirmed and no
        // link has been followed.
        runBlocking { SupabaseAuth.signUpUser("ben@mail.example", "first-pass-1", emptyMap()) }
        // An unconfirmed sign-in fails and raises emailVerificationRequired rather than only
        // setting an error.
        assertEquals(false, signIn("ben@mail.example"))
        assertTrue(vm.emailVerificationRequired.value)

        assertEquals(true, result<Boolean>("the resent mail") { vm.resendEmailVerification(it) })
        // Two confirmation mails exist, the one from sign-up plus the resent one, and the latest
        // link is followed.
        assertEquals(2, cloud.mails.count { it.to == "ben@mail.example" && it.kind == "confirmation" })
        followLink(cloud.mails.last().link)
        // Leaving the verification screen clears both the flag and the remembered address, so the
        // next sign-in starts fresh.
        vm.returnToSignInAfterVerification()
        assertFalse(vm.emailVerificationRequired.value)
        assertNull(vm.authUserEmail.value)
        assertEquals(true, signIn("ben@mail.example"))
        assertFalse(vm.emailVerificationRequired.value)
    }

    @Test
    fun forgottenPasswordIsResetThroughTheRecoveryLink() {
        account("cara@mail.example")
        assertEquals(true, result<Boolean>("the reset mail") { vm.sendPasswordResetEmail("cara@mail.example", it) })
        // The second part of followLink's pair is the redirect location. A recovery link redirects
        // to the app's callback URI with the tokens in the fragment.
        val location = followLink(cloud.mails.single { it.kind == "recovery" }.link).second!!
        assertTrue(location.startsWith("com.aistudio.spherelearn.tzpqwl://auth-callback#"))
        // Parses the fragment after # into a name-to-value map, splitting each pair at its first
        // =. For example, access_token=abc&refresh_token=def gives two entries.
        val tokens = location.substringAfter('#').split('&').associate { it.substringBefore('=') to it.substringAfter('=') }

        // The refresh token may be absent, hence the plain lookup rather than getValue.
        assertTrue(vm.acceptPasswordRecoverySession(tokens.getValue("access_token"), tokens["refresh_token"]))
        // The recovery flag is set asynchronously, so it is awaited before the new password is
        // submitted.
        awaitUntil("the recovery session") { vm.passwordRecoveryActive.value }
        assertEquals(true, result<Boolean>("the new password") { vm.completePasswordRecovery("second-pass-2", it) })
        assertFalse(vm.passwordRecoveryActive.value)

        logout()
        // After the reset the old password no longer signs in.
        assertEquals(false, signIn("cara@mail.example"))
        assertEquals(true, signIn("cara@mail.example", "second-pass-2"))
    }

    @Test
    fun sessionIsRefreshedAtTheNextStartAndEndsAfterThreeWeeksAway() {
        account("dan@mail.example")
        assertEquals(true, signIn("dan@mail.example"))
        val firstToken = vm.authAccessToken.value
        vm.onAppBackgrounded()

        restart()
        awaitUntil("the restored session") { vm.sessionLoaded.value }
        assertEquals("dan@mail.example", vm.authUserEmail.value)
        // A different access token after the restart shows the stored session was refreshed, not
        // just reloaded.
        assertTrue(vm.authAccessToken.value != firstToken)

        // 21 days in milliseconds: 21 × 24 × 60 × 60 × 1000 = 1,814,400,000.
        val threeWeeks = 21 * 24 * 60 * 60 * 1000L
        // Back-dates the stored last-active time so the next foreground sees three weeks away.
        // commit writes synchronously, so the check reads the new value.
        SecurePreferences.get(app).edit().putLong("auth_last_active_at", System.currentTimeMillis() - threeWeeks).commit()
        vm.onAppForegrounded()
        // The session ends at once on foreground, clearing both the login state and the token.
        assertFalse(vm.isUserLoggedIn())
        assertNull(vm.authAccessToken.value)
    }

    @Test
    fun deletingTheAccountRemovesItInTheCloudThenTheLocalData() {
        account("eve@mail.example")
        assertEquals(true, signIn("eve@mail.example"))
        // A custom note gives local data whose removal can be seen after deletion.
        vm.addCustomNote("Biology", "Cells", "Mitosis makes two cells.")
        awaitUntil("the note") { vm.allNotes.value.any { it.isCustom } }

        // The callback confirms the cloud deletion. Local notes are cleared separately, hence
        // their own wait.
        assertEquals(true, result<Boolean>("the deletion") { vm.deleteUserAccount(it) })
        assertFalse(vm.isUserLoggedIn())
        awaitUntil("the local notes cleared") { vm.allNotes.value.none { it.isCustom } }
        // The deleted account can no longer sign in.
        assertEquals(false, signIn("eve@mail.example"))
    }

    @Test
    fun collaboratorCodeIsCheckedAtSignUpAndCreditedAtTheFirstSignIn() {
        // collaborator returns a referral key and a session, whose access token reads the referral
        // activity at the end.
        val (key, cole) = collaborator("cole@mail.example")
        assertEquals(false, result<Boolean>("an unknown code") { vm.validateReferralCode("NOPE-123", it) })
        // Spaces around the key are tolerated.
        assertEquals(true, result<Boolean>("the code") { vm.validateReferralCode(" $key ", it) })

        // The key is given at sign-up, but credit is only checked after confirmation and the first
        // sign-in.
        result<Boolean>("the sign-up") { vm.registerWithSupabase("ada@mail.example", "first-pass-1", "Ada", "", "08031234567", key, it) }
        followLink(cloud.mails.last { it.to == "ada@mail.example" }.link)
        assertEquals(true, signIn("ada@mail.example"))
        // Crediting is not visible when sign-in returns, so the collaborator's activity is polled
        // until the new address appears.
        awaitUntil("the credited sign-up") {
            runBlocking { SupabaseAuth.getMyReferralActivity(cole.accessToken!!) }.orEmpty().any { it["referred_email"] == "ada@mail.example" }
        }
    }
}
