package com.example.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.PostHogAnalytics
import com.example.data.api.SupabaseAuth
import com.example.util.EmailDomainValidator
import com.example.util.PhoneNumberValidator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * This holds auth, session and member state, seeded from the "school_study_prefs" preferences
 * file, and exposes each value read-only through a StateFlow.
 */
class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val authLock = Any()

    internal val prefs: SharedPreferences = application.getSharedPreferences("school_study_prefs", Context.MODE_PRIVATE)

    // Authentication States
    internal val _authEmail = MutableStateFlow(prefs.getString("auth_email", null))
    val authEmail: StateFlow<String?> = _authEmail

    internal val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError

    private val _authLoading = MutableStateFlow(false)
    val authLoading: StateFlow<Boolean> = _authLoading

    /**
     * Profile display name, seeded from the saved preferences; `null` until known.
     */
    internal val _userDisplayName = MutableStateFlow<String?>(
        prefs.getString("user_profile_display_name", null)
    )
    val userDisplayName: StateFlow<String?> = _userDisplayName
    
    internal val _sessionLoaded = MutableStateFlow(false)
    val sessionLoaded: StateFlow<Boolean> = _sessionLoaded
    internal val _awaitingEmailVerification = MutableStateFlow<String?>(null)
    val awaitingEmailVerification: StateFlow<String?> = _awaitingEmailVerification
    internal val _emailValidation = MutableStateFlow(EmailValidationState())
    val emailValidation: StateFlow<EmailValidationState> = _emailValidation
    internal val _referralCodeValidation = MutableStateFlow(ReferralCodeValidationState())
    val referralCodeValidation: StateFlow<ReferralCodeValidationState> = _referralCodeValidation

    /**
     * This falls back to "USER" when the key is absent or stored as null.
     */
    internal val _currentUserRole = MutableStateFlow(prefs.getString("current_user_role", "USER") ?: "USER")
    val currentUserRole: StateFlow<String> = _currentUserRole

    internal val _currentUserPhoneNumber = MutableStateFlow(prefs.getString("current_user_phone_number", null))
    val currentUserPhoneNumber: StateFlow<String?> = _currentUserPhoneNumber

    internal val _lastSessionError = MutableStateFlow<String?>(null)
    val lastSessionError: StateFlow<String?> = _lastSessionError

    init {
        // Report connectivity changes to PostHog.
        viewModelScope.launch {
            MoreNavigationState.connectivity.collect { isOnline ->
                PostHogAnalytics.captureTriggered(
                    source = "connectivity_monitor",
                    triggerName = "connectivity_changed",
                    properties = mapOf("status" to if (isOnline) "online" else "offline")
                )
            }
        }

        // Log out when the session expires.
        viewModelScope.launch {
            SessionExpiryNotifier.sessionExpired.collect {
                // The event is captured before forceLogout, so it carries the email held when
                // expiry was reported.
                PostHogAnalytics.captureTriggered(
                    source = "supabase_interceptor",
                    triggerName = "session_expired",
                    userId = _authEmail.value
                )
                forceLogout("expired")
            }
        }

        // Restore a saved session; mark the session as loaded either way.
        viewModelScope.launch {
            // The finally marks loading done even if restoring throws, so observers waiting on
            // sessionLoaded are always released.
            try {
                restoreSupabaseSessionInternal()
            } finally {
                _sessionLoaded.value = true
            }
        }
    }

    // Members focus & chat exchange states
    internal val _members = MutableStateFlow(prefs.getString("members_focus_members", null)?.split(",")?.filter { it.isNotBlank() } ?: listOf())
    val members: StateFlow<List<String>> = _members

    internal val _pairedPhone = MutableStateFlow(prefs.getString("members_focus_paired_phone", null))
    val pairedPhone: StateFlow<String?> = _pairedPhone
    
    // Exchanged member entries, stored comma-separated
    internal val _exchanged = MutableStateFlow<List<String>>(prefs.getString("members_focus_exchanged", null)?.split(",")?.filter { it.isNotBlank() } ?: listOf())
    val exchanged: StateFlow<List<String>> = _exchanged

    fun registerWithSupabase(
        email: String, password: String, firstName: String, surname: String, phoneNumber: String, referralKey: String, onResult: (Boolean) -> Unit
    ) {
        // A second call while a registration is running returns at once and never invokes
        // onResult.
        if (_authLoading.value) {
            return
        }
        viewModelScope.launch {
            _authLoading.value = true
            _authError.value = null

            // The normalized number is the one validated and sent in the sign-up metadata.
            val cleanPhone = PhoneNumberValidator.normalize(phoneNumber)
            if (!PhoneNumberValidator.isValid(cleanPhone)) {
                _authError.value = "Enter a valid phone number with country code, for example +2348012345678."
                _authLoading.value = false
                onResult(false)
                return@launch
            }
            
            // The syntax check must pass first because it yields the cleaned email that the domain
            // check and sign-up use.
            val syntaxResult = EmailDomainValidator.validateSyntax(email)
            if (!syntaxResult.isValid) {
                _emailValidation.value = EmailValidationState.fromResult(syntaxResult)
                _authError.value = syntaxResult.message
                _authLoading.value = false
                onResult(false)
                return@launch
            }

            val cleanEmail = syntaxResult.email
            val emailVerification = EmailDomainValidator.validate(cleanEmail)
            _emailValidation.value = EmailValidationState.fromResult(emailVerification)
            if (!emailVerification.isValid) {
                _authError.value = emailVerification.message
                PostHogAnalytics.capture("auth_signup_failed", mapOf("error" to emailVerification.reason))
                _authLoading.value = false
                onResult(false)
                return@launch
            }

            // The key is trimmed and uppercased, so " ab12 " is sent as "AB12". A blank key skips
            // referral validation entirely.
            val cleanReferralKey = referralKey.trim().uppercase()
            if (cleanReferralKey.isNotBlank()) {
                val validation = ReferralCodeValidationState.fromResponse(
                    code = cleanReferralKey,
                    response = SupabaseAuth.validateReferralKey(cleanReferralKey)
                )
                val referralValidationSuccessful = validation.isValid
                if (!referralValidationSuccessful) {
                    _referralCodeValidation.value = validation
                    PostHogAnalytics.capture(
                        event = "referral_code_verification_failed",
                        properties = mapOf("reason" to "invalid_or_inactive")
                    )
                    _authError.value = validation.message
                    _authLoading.value = false
                    onResult(false)
                    return@launch
                }
                // The key and email are saved before sign-up so that attributePendingReferral can
                // read them once the session is stored.
                prefs.edit()
                    .putString("pending_referral_key", cleanReferralKey)
                    .putString("pending_referral_email", cleanEmail)
                    .apply()
                _referralCodeValidation.value = validation.copy(isVerifying = true, isVerified = true)
                PostHogAnalytics.capture(
                    event = "referral_code_verified",
                    properties = mapOf("success" to true)
                )
            }
            
            PostHogAnalytics.capture(
                "auth_signup_initiated",
                mapOf("email" to email, "first_name" to firstName, "surname" to surname)
            )

            // Trimming drops the separator when a part is empty: "Ada" and "" give "Ada".
            val fullName = "$firstName $surname".trim()
            if (!SupabaseAuth.isConfigured()) {
                _authError.value = "Cloud sign-in is not configured. Please contact support."
                _authLoading.value = false
                onResult(false)
                return@launch
            }

            try {
                val metadata = mapOf(
                    "email" to cleanEmail,
                    "display_name" to fullName,
                    "first_name" to firstName.trim(),
                    "surname" to surname.trim(),
                    "phone_number" to cleanPhone
                )
                val loginRes = SupabaseAuth.signUpUser(cleanEmail, password, metadata)
                // The server's email is preferred, trimmed and lowercased. If it is absent or
                // blank, the validated input email is used.
                val supabaseUserEmail = loginRes.user?.email?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: cleanEmail
                val supabaseUserId = loginRes.user?.id ?: throw IllegalStateException("Supabase did not return a user id.")
                val supabaseToken = loginRes.accessToken
                // An account exists but there is no session yet. The pending referral entries stay
                // stored because only the catch removes them.
                if (supabaseToken.isNullOrBlank()) {
                    _authError.value = "Welcome to Testwise by Northbeam! Your account was created. We sent a verification link to your email. Confirm it before signing in."
                    onResult(false)
                    return@launch
                }
                // A null or blank confirmation time means the email is unconfirmed. The method
                // then returns before saveSession, so no session is stored.
                val verificationRequired = loginRes.user?.emailConfirmedAt.isNullOrBlank()
                if (verificationRequired) {
                    markEmailVerificationRequired(supabaseUserEmail, supabaseUserId)
                    _authLoading.value = false
                    onResult(false)
                    return@launch
                } else {
                    markEmailVerified()
                }
                saveSession(
                    email = supabaseUserEmail,
                    userId = supabaseUserId,
                    token = supabaseToken,
                    refreshToken = loginRes.refreshToken,
                    displayName = fullName
                )
                attributePendingReferral()
                PostHogAnalytics.capture(
                    event = "auth_signup_success",
                    properties = mapOf("email" to supabaseUserEmail, "user_id" to supabaseUserId, "is_supabase" to true)
                )
                onResult(true)
            } catch (e: Exception) {
                // This undoes the pending referral saved before sign-up, so a failed attempt
                // leaves no key tied to that email. It also covers a missing user id, which
                // throws.
                if (cleanReferralKey.isNotBlank()) {
                    prefs.edit()
                        .remove("pending_referral_key")
                        .remove("pending_referral_email")
                        .apply()
                }
                val rawMsg = e.message ?: "Authentication failed."
                // A duplicate account is detected only from the error text. That case shows a
                // fixed message and sends no failure event.
                val isAlreadyExists = rawMsg.contains("already registered", ignoreCase = true) ||
                    rawMsg.contains("already exists", ignoreCase = true) ||
                    rawMsg.contains("conflict", ignoreCase = true)

                if (isAlreadyExists) {
                    _authError.value = "An account with this email already exists."
                    onResult(false)
                } else {
                    _authError.value = rawMsg
                    PostHogAnalytics.capture(
                        "auth_signup_failed",
                        mapOf("error" to "supabase_request_failed")
                    )
                    onResult(false)
                }
            } finally {
                // This also runs on every return@launch inside the try, so the loading flag is
                // cleared on the blank-token path, which does not reset it itself.
                _authLoading.value = false
            }
        }
    }

    /**
     * The stored entries are removed only when the result says to consume them. Any result message
     * replaces the current auth error, even after a successful sign-up.
     */
    private fun attributePendingReferral() {
        val key = prefs.getString("pending_referral_key", null)
        val pendingEmail = prefs.getString("pending_referral_email", null)
        val result = com.example.data.api.ReferralAttribution.attributeIfPending(key, pendingEmail)
        if (result.consumeLocally) {
            prefs.edit()
                .remove("pending_referral_key")
                .remove("pending_referral_email")
                .apply()
        }
        if (result.message != null) {
            _authError.value = result.message
        }
    }

companion object {
    val INITIAL_ADMIN_EMAILS = setOf(
        "admin-one@mail.example",
        "admin-two@mail.example"
    )
}

}
