package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.PostHogAnalytics
import com.example.data.api.SupabaseAnalytics
import com.example.data.api.SupabaseAuth
import com.example.util.PremiumEntitlement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("scs_prefs", android.content.Context.MODE_PRIVATE)
    private val _isPremium = MutableStateFlow(prefs.getBoolean("premium_active", false))
    /**
     * Stats are not loaded yet, so this assumes 0 answered. loadUserStats recomputes it.
     */
    private val _freeQuestionsRemaining = MutableStateFlow(PremiumEntitlement.questionsRemaining(_isPremium.value, 0))
    private val _authAccessToken = MutableStateFlow<String?>(null)
    private val _authLoading = MutableStateFlow(false)
    private val _authError = MutableStateFlow<String?>(null)
    private val _passwordRecoveryActive = MutableStateFlow(false)

    // User stats, stored in SharedPreferences under keys derived from the user's email
    private val _userStatsMap = MutableStateFlow<Map<String, String>>(emptyMap())
    val userStatsMap: StateFlow<Map<String, String>> = _userStatsMap

    private val _cloudSyncStatus = MutableStateFlow("Loading cloud stats…")
    val cloudSyncStatus: StateFlow<String> = _cloudSyncStatus

    private val _userStreak = MutableStateFlow(0)

    fun sendPasswordResetEmail(email: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            _authLoading.value = true
            _authError.value = null
            // Sent before the request, so attempts are recorded whatever the outcome.
            PostHogAnalytics.capture(
                "auth_password_reset_requested",
                mapOf("email" to email.trim()),
            )
            val sent = SupabaseAuth.sendPasswordResetEmail(email)
            // Loading is cleared before the callback runs, so the UI sees an idle state when it
            // handles the result.
            _authLoading.value = false
            if (sent) {
                PostHogAnalytics.capture("auth_password_reset_success")
                onResult(true)
            } else {
                _authError.value =
                    "We could not send the reset email. Check your connection and try again."
                onResult(false)
            }
        }
    }

    fun acceptPasswordRecoverySession(accessToken: String, refreshToken: String?): Boolean {
        // A false return happens synchronously. True only means the check was started; the outcome
        // shows up later in _authError or _passwordRecoveryActive.
        if (accessToken.isBlank() || !SupabaseAuth.isConfigured()) return false
        viewModelScope.launch {
            _authLoading.value = true
            val user = SupabaseAuth.getCurrentUser(accessToken)
            if (user != null) {
                _authAccessToken.value = accessToken
                _sessionRefreshToken = refreshToken
                _passwordRecoveryActive.value = true
                prefs.edit()
                    .putString(KEY_AUTH_EMAIL, user.id)
                    .putString(KEY_AUTH_ACCESS_TOKEN, accessToken)
                    .apply()
                // Entitlement and stats are keyed by user.id here, the same value stored under
                // KEY_AUTH_EMAIL.
                refreshPremiumEntitlement(user.id)
                loadUserStats(user.id)
            } else {
                _authError.value = "This reset link is invalid or has expired."
            }
            _authLoading.value = false
        }
        return true
    }

    fun dismissPasswordRecovery() {
        _passwordRecoveryActive.value = false
    }

    fun completePasswordRecovery(newPassword: String, onResult: (Boolean) -> Unit) {
        // The token is read before launching. A null token is sent as an empty string.
        val token = _authAccessToken.value
        viewModelScope.launch {
            _authLoading.value = true
            _authError.value = null
            val updated = SupabaseAuth.updatePassword(token.orEmpty(), newPassword)
            _authLoading.value = false
            if (updated) {
                _passwordRecoveryActive.value = false
                PostHogAnalytics.capture("auth_password_reset_completed")
                onResult(true)
            } else {
                _authError.value = "The new password could not be saved. The link may have expired."
                onResult(false)
            }
        }
    }

    private fun updateFreeQuestionRemaining() {
        val answered = _userStatsMap.value["total questions answered"].toIntOrZero()
        _freeQuestionsRemaining.value = PremiumEntitlement.questionsRemaining(_isPremium.value, answered)
    }

    fun setPremiumState(active: Boolean) {
        _isPremium.value = active
        // Persisted so the next instance starts from the last known state.
        prefs.edit().putBoolean("premium_active", active).apply()
        updateFreeQuestionRemaining()
    }

    private fun refreshPremiumEntitlement(email: String) {
        if (!SupabaseAuth.isConfigured() || email.isBlank()) return
        // Runs on the IO dispatcher, so setPremiumState writes the StateFlows and prefs from that
        // thread.
        viewModelScope.launch(Dispatchers.IO) {
            val active = SupabaseAnalytics.fetchPremiumStatus(email)
            setPremiumState(active)
        }
    }

    /**
     * Loads the user's stats and streak from SharedPreferences, using keys derived
     * from the sanitized email. An empty email selects the shared streak key.
     */
    fun loadUserStats(email: String) {
        val sanitizedEmail = email.lowercase().replace(Regex("[^a-zA-Z0-9]"), "_")

        val initialMap = mutableMapOf(
            "total questions answered" to (prefs.getString("user_stats_${sanitizedEmail}_total_questions_answered", "0") ?: "0"),
            "total correct answers" to (prefs.getString("user_stats_${sanitizedEmail}_total_correct_answers", "0") ?: "0"),
            "total custom flashcards" to (prefs.getString("user_stats_${sanitizedEmail}_total_custom_flashcards", "0") ?: "0"),
            "total guides generated" to (prefs.getString("user_stats_${sanitizedEmail}_total_guides_generated", "0") ?: "0"),
            "scholar levels reached" to (prefs.getString("user_stats_${sanitizedEmail}_scholar_levels_reached", "0") ?: "0")
        )
        _userStatsMap.value = initialMap
        updateFreeQuestionRemaining()
        // An empty email reads the shared streak key, while the stats keys above still use the
        // prefix "user_stats__".
        if (email.isNotEmpty()) {
            _userStreak.value = prefs.getInt("user_streak_$sanitizedEmail", 0)
        } else {
            _userStreak.value = prefs.getInt("user_streak", 0)
        }
    }

    /**
     * Saves each stat to SharedPreferences under a key built from the sanitized email
     * and the stat name, lowercased with spaces turned into underscores.
     */
    fun saveUserStatsToFile(email: String, stats: Map<String, String>) {
        val sanitizedEmail = email.lowercase().replace(Regex("[^a-zA-Z0-9]"), "_")

        val editor = prefs.edit()
        for ((key, value) in stats) {
            // Must produce the same suffixes that loadUserStats reads, e.g. "total questions
            // answered" becomes "total_questions_answered".
            val cleanKey = key.lowercase().trim().replace(" ", "_")
            editor.putString("user_stats_${sanitizedEmail}_$cleanKey", value)
        }
        // All stats go in one batch; apply() writes to disk asynchronously.
        editor.apply()
    }

}
