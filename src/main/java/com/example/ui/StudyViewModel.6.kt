package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.PostHogAnalytics
import com.example.data.api.SupabaseAuth
import com.example.data.model.ChatMessage
import com.example.data.model.UserMemory
import com.example.data.model.UserRole
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class StudyViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private val prefs = application.getSharedPreferences(AppConstants.PREF_NAME, 0)
    private var activeSessionId: String? = prefs.getString(AppConstants.PREF_ACTIVE_SESSION_ID, null)

    /**
     * The stored session id when it is non-blank; otherwise the fixed column "anonymous", so a
     * null or blank id never produces a key.
     */
    private val activeSessionColumn: String
        get() = when {
            !activeSessionId.isNullOrBlank() -> activeSessionId!!
            else -> "anonymous"
        }

    /**
     * Computed once at construction from activeSessionColumn, so later changes to activeSessionId
     * do not change which key logout and account deletion remove.
     */
    private val authLastActiveAtKey = authLastActiveAtKey(activeSessionColumn)

    private val _authUserEmail = MutableStateFlow<String?>(prefs.getString("auth_user_email", null))
    private val _authDisplayName = MutableStateFlow<String?>(prefs.getString("auth_display_name", null))
    private val _authUserId = MutableStateFlow<String?>(prefs.getString("auth_user_id", null))
    private val _authAccessToken = MutableStateFlow<String?>(prefs.getString("auth_access_token", null))
    private val _authLoading = MutableStateFlow(false)
    private val _authError = MutableStateFlow<String?>(null)
    private val _referralCodeValidation = MutableStateFlow(ReferralCodeValidationState())
    private val _referralCodeValidationLoading = MutableStateFlow(false)
    private val _passwordRecoveryActive = MutableStateFlow(false)

    private val _failedPasswordAttempts = MutableStateFlow(0)
    private val MAX_PASSWORD_ATTEMPTS = 6

    private val _currentUserRole = MutableStateFlow<UserRole>(UserRole.USER)
    private val _userStatsMap = MutableStateFlow<Map<String, String>>(emptyMap())

    private val _userStreak = MutableStateFlow(prefs.getInt("user_streak", 0))
    private val _chatHistory = MutableStateFlow<List<ChatMessage>>(emptyList())
    private val _relevantMemories = MutableStateFlow<List<UserMemory>>(emptyList())
    private val _chatThreads = MutableStateFlow<List<ChatThread>>(emptyList())
    private val _activeThreadId = MutableStateFlow("default_thread")
    private var nativeConversationThreadId: String? = null


    fun validateReferralCode(code: String, onResult: (Boolean) -> Unit) {
        // Input is trimmed and uppercased, e.g. " ab12 " becomes "AB12". A code that is blank
        // after trimming is rejected without a network call.
        val cleanCode = code.trim().uppercase()
        if (cleanCode.isBlank()) {
            _referralCodeValidation.value = ReferralCodeValidationState(message = "Enter a collaborator code.")
            onResult(false)
            return
        }
        if (!SupabaseAuth.isConfigured()) {
            _referralCodeValidation.value = ReferralCodeValidationState(code = cleanCode, message = "Cloud verification is unavailable right now.")
            onResult(false)
            return
        }
        _referralCodeValidationLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {

            viewModelScope.launch {
                authClient.checkReferralCode(cleanCode) { result ->
                    _referralCodeValidationLoading.value = false
                    result.onSuccess { response ->
                        _referralCodeValidation.value = ReferralCodeValidationState(
                            code = cleanCode,
                            isValid = response.valid,
                            isClaimed = response.isClaimed,
                            holderEmail = response.holderEmail,
                            message = if (response.valid) null else if (response.isClaimed) "That code is already claimed." else "That code was not found."
                        )
                        // Claimed and unknown codes both report false. Only the message tells them
                        // apart.
                        onResult(response.valid)
                    }.onFailure {
                        _referralCodeValidation.value = ReferralCodeValidationState(code = cleanCode, message = "Verification failed. Try again.")
                        onResult(false)
                    }
                }
            }
        }
    }

    fun clearReferralCodeValidation() {
        _referralCodeValidation.value = ReferralCodeValidationState()
        _referralCodeValidationLoading.value = false
    }

    fun loginWithSupabase(email: String, password: String, onResult: (Boolean) -> Unit) {
        // A request already in flight makes this return without ever invoking onResult.
        if (_authLoading.value) return
        // The counter lives for the lifetime of this ViewModel. After 6 caught failures every call
        // fails at once with no network request until a confirmed login resets it.
        if (_failedPasswordAttempts.value >= MAX_PASSWORD_ATTEMPTS) {
            _authError.value = "Rate limit exceeded: Maximum $MAX_PASSWORD_ATTEMPTS password attempts per session reached. Please restart session."
            onResult(false)
            return
        }
        viewModelScope.launch {
            _authLoading.value = true
            _authError.value = null
            PostHogAnalytics.capture("auth_login_initiated", mapOf("email" to email))
            if (!SupabaseAuth.isConfigured()) {
                _authError.value = "Cloud sign-in is not configured. Please contact support."
                _authLoading.value = false
                onResult(false)
                return@launch
            }
            try {
                val response = SupabaseAuth.signInUser(email, password)

                val resolvedEmail = response.user?.email ?: email
                // A missing id or token throws into the catch below, so it counts as a failed
                // password attempt.
                val resolvedId = response.user?.id ?: throw IllegalStateException("Supabase did not return a user id.")
                val resolvedToken = response.accessToken ?: throw IllegalStateException("Supabase did not return an access token.")
                // Confirmed only when emailConfirmedAt is present and non-blank. The unconfirmed
                // path neither increments nor resets the attempt counter.
                val confirmed = response.user?.emailConfirmedAt?.isNotBlank() == true

                if (!confirmed) {
                    markEmailVerificationRequired(resolvedEmail, resolvedId)
                    _authLoading.value = false
                    onResult(false)
                    return@launch
                }
                // Any exception from these steps also lands in the catch and counts as a failed
                // attempt, even after saveSession has stored the session.
                _failedPasswordAttempts.value = 0
                markEmailVerified()
                saveSession(resolvedEmail, resolvedId, resolvedToken, response.refreshToken)
                attributePendingReferral()
                syncSupabaseData()
                PostHogAnalytics.capture(
                    "auth_login_success",
                    mapOf(
                        "email" to resolvedEmail,
                        "user_id" to resolvedId,
                        "is_supabase" to true
                    )
                )
                onResult(true)
            } catch (error: Exception) {
                _failedPasswordAttempts.value += 1
                _authError.value = error.message ?: "Authentication failed. Please check your credentials."
                PostHogAnalytics.capture("auth_login_failed", mapOf("error" to "supabase_request_failed"))
                onResult(false)
            } finally {
                // Runs on every path after the configuration check, including the early return for
                // an unconfirmed email.
                _authLoading.value = false
            }
        }
    }

    fun logout() {
        _passwordRecoveryActive.value = false
        PostHogAnalytics.resetIdentity()
        _authLoading.value = true

        // Captured before the token flow and preferences are cleared below, because the IO
        // coroutine may run after that reset.
        val tokenBeforeLogout = _authAccessToken.value
        viewModelScope.launch(Dispatchers.IO) {
            SupabaseAuth.clearRemoteSession(tokenBeforeLogout)
        }
        PostHogAnalytics.capture("auth_logout")

        // Only auth keys are removed. user_streak stays and is reread at the end.
        prefs.edit().remove("auth_user_email")
            .remove("auth_user_id")
            .remove("auth_access_token")
            .remove("auth_refresh_token")
            .remove("auth_last_login_time")
            .remove(authLastActiveAtKey)
            .remove("auth_display_name")
            .remove("auth_user_role")
            .remove("auth_email_verification_required")
            .apply()
        _authUserEmail.value = null
        _authUserId.value = null
        _authAccessToken.value = null
        _chatHistory.value = emptyList()
        _chatThreads.value = emptyList()
        _activeThreadId.value = "default_thread"
        nativeConversationThreadId = null
        loadChatHistory()
        _currentUserRole.value = UserRole.USER
        _authLoading.value = false
        _authDisplayName.value = null
        _authError.value = null
        _authLoading.value = false
        _userStatsMap.value = emptyMap()
        _relevantMemories.value = emptyList()
        // Reloaded from preferences rather than zeroed, because logout keeps the stored streak.
        _userStreak.value = prefs.getInt("user_streak", 0)
    }

    /**
     * Each step has its own runCatching, so one failing clear does not skip the remaining ones.
     */
    private fun clearLocalRoomData(sessionId: String?) {
        runCatching { _chatHistory.value = emptyList() }
            .onFailure { Log.e("StudyViewModel", "Failed to clear chat history on logout", it) }
        runCatching { repository.clearUserData(sessionId) }
            .onFailure { Log.e("StudyViewModel", "Failed to clear user data on logout", it) }
        runCatching { repository.clearHeavyCacheData(sessionId) }
            .onFailure { Log.e("StudyViewModel", "Failed to clear heavy cached data on logout", it) }
        runCatching { repository.clearMemories(sessionId) }
            .onFailure { Log.e("StudyViewModel", "Failed to clear memories on logout", it) }
    }

    fun deleteUserAccount(onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            _authLoading.value = true
            val accessToken = _authAccessToken.value
            val currentUserId = _authUserId.value
            val currentUserEmail = _authUserEmail.value

            // All three are required. Missing configuration, token or user id aborts before any
            // network call or local removal.
            if (!SupabaseAuth.isConfigured() || accessToken.isNullOrBlank() || currentUserId.isNullOrBlank()) {
                _authError.value = "Connect to the account service before deleting your account. No data was removed."
                _authLoading.value = false
                onResult(false)
                return@launch
            }

            // Local data is touched only after the cloud deletion reports success. On false the
            // method returns with every local key and Room row left in place.
            val deletionConfirmed = SupabaseAuth.deleteCurrentUserAccount(accessToken)
            if (!deletionConfirmed) {
                _authError.value = "The cloud account could not be deleted. Check your connection and try again. No local data was removed."
                _authLoading.value = false
                onResult(false)
                return@launch
            }

            // Room cleanup failures are logged and do not stop the preference and state reset
            // below, so the result is still reported as true.
            try {
                withContext(Dispatchers.IO) {
                    clearLocalRoomData(currentUserId)
                }
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error clearing personal Room data during account deletion", e)
            }

            val sanitizedEmail = currentUserEmail?.lowercase()?.replace(Regex("[^a-zA-Z0-9]"), "_")

            // Clear SharedPreferences
            val editor = prefs.edit()
            editor.remove("auth_user_email")
            editor.remove("auth_user_id")
            editor.remove("auth_access_token")
            editor.remove("auth_refresh_token")
            editor.remove("auth_last_login_time")
            editor.remove(authLastActiveAtKey)
            editor.remove("auth_display_name")
            editor.remove("auth_user_role")
            if (!sanitizedEmail.isNullOrBlank()) {
                editor.remove("user_streak_$sanitizedEmail")
                editor.remove("alerted_achievements_$sanitizedEmail")
                editor.remove("user_stats_${sanitizedEmail}_total_questions_answered")
                editor.remove("user_stats_${sanitizedEmail}_total_correct_answers")
                editor.remove("user_stats_${sanitizedEmail}_total_custom_flashcards")
                editor.remove("user_stats_${sanitizedEmail}_total_guides_generated")
                editor.remove("user_stats_${sanitizedEmail}_scholar_levels_reached")
            }
            editor.apply()

            // Clear progress sync state
            getApplication<Application>().getSharedPreferences("spherelearn_progress_sync", android.content.Context.MODE_PRIVATE).edit().clear().apply()
            PostHogAnalytics.resetIdentity()

            // Reset MutableStateFlows
            _authUserEmail.value = null
            _authUserId.value = null
            _authAccessToken.value = null
            _authDisplayName.value = null
            _authError.value = null
            _authLoading.value = false

            _userStatsMap.value = emptyMap()

            onResult(true)
        }
    }
}
