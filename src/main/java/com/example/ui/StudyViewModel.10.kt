package com.example.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.AdaptiveLanguageLearner
import com.example.data.api.SupabaseAuth
import com.example.data.database.BackgroundSyncManager
import com.example.data.database.IndexedDbUtility
import com.example.data.model.Flashcard
import com.example.data.model.IndexedDbRecord
import com.example.data.model.PendingQuestion
import com.example.data.model.QuizAttempt
import com.example.data.model.QuizQuestionSummary
import com.example.data.model.SavedAnswer
import com.example.data.model.StudyNote
import com.example.data.model.UserProfile
import com.example.data.model.UserRole
import com.example.data.repository.StudyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val _myReferralSummary = MutableStateFlow<ReferralSummaryState?>(null)

    private val _adminReferralRows = MutableStateFlow<List<AdminReferralRowState>>(emptyList())

    private val _collaboratorAccounts = MutableStateFlow<List<CollaboratorAccountCandidate>>(emptyList())

    private val _referralActivity = MutableStateFlow<List<ReferralActivityState>>(emptyList())

    private val repository: StudyRepository

    val languageLearner: AdaptiveLanguageLearner

    private var sessionRefreshInProgress = false

    // IndexedDB & Sync Manager
    val indexedDb: IndexedDbUtility
    val syncManager: BackgroundSyncManager

    val allIndexedDbRecords: StateFlow<List<IndexedDbRecord>>
    val savedAnswers: StateFlow<List<SavedAnswer>>

    private val _learnedFeatures = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val learnedFeatures: StateFlow<List<Pair<String, String>>>

    private val _currentUserRole = MutableStateFlow(UserRole.USER)
    private val _authUserEmail = MutableStateFlow<String?>(null)

    private val _authDisplayName = MutableStateFlow<String?>(null)

    private val _authUserId = MutableStateFlow<String?>(null)

    private val _emailVerificationRequired = MutableStateFlow(false)

    private val _authAccessToken = MutableStateFlow<String?>(null)

    fun setUserPremium(userId: String, active: Boolean, onResult: (Boolean) -> Unit) {
        if (!_currentUserRole.value.isAdmin()) {
            _authError.value = "Access Denied: Only admins can grant or revoke Premium."
            onResult(false)
            return
        }
        val token = _authAccessToken.value
        // The signed-in email is what gets sent as adminUserId.
        val adminUserId = _authUserEmail.value.orEmpty()
        if (token.isNullOrBlank()) {
            _authError.value = "Your admin session has expired. Sign in again."
            onResult(false)
            return
        }

        // The network call runs on IO. State updates and onResult are switched back to Main.
        viewModelScope.launch(Dispatchers.IO) {
            val success = SupabaseAuth.setUserPremium(token, userId, active, adminUserId)
            withContext(Dispatchers.Main) {
                if (!success) {
                    _authError.value = "Could not update Premium. Please try again."
                }
                onResult(success)
            }
        }
    }

    fun setUserVerified(user: UserProfile, verified: Boolean) {
        if (!_currentUserRole.value.isAdmin()) {
            _authError.value = "Access Denied: Only admins can verify users."
            return
        }

        val token = _authAccessToken.value
        // A blank token returns silently, with no error message and no state change.
        if (token.isNullOrBlank()) return

        viewModelScope.launch(Dispatchers.IO) {
            // The local user list changes only after the database update succeeds. Users are
            // matched by email, ignoring case.
            if (!verifyUserInDb(token, user.email, verified)) {
                _authError.value = "Could not update verification. Sign in again."
                return@launch
            }

            val updatedUsers = _allUsers.value.map { candidate ->
                if (candidate.email.equals(user.email, ignoreCase = true)) {
                    candidate.copy(verifiedStatus = verified)
                } else {
                    candidate
                }
            }
            _allUsers.value = updatedUsers
        }
    }

    fun updateUserRole(targetEmail: String, newRole: UserRole, onResult: (Boolean) -> Unit) {
        if (!_currentUserRole.value.isAdmin()) {
            _authError.value = "Access Denied: Only Admins can assign or revoke user roles."
            onResult(false)
            return
        }
        viewModelScope.launch {
            // A null result from the repository counts as failure. The dashboard is refreshed
            // before onResult, so callers see the new role already loaded.
            val success = repository.updateUserRole(targetEmail, newRole) != null
            if (success) refreshAdminDashboard()
            onResult(success)
        }
    }

    private val prefs: SharedPreferences

    private val sessionInactivityLimitMillis: Long

    private val authLastActiveAtKey: String

    private val _authLoading = MutableStateFlow(false)

    private val _authError = MutableStateFlow<String?>(null)

    private fun checkSessionLongevity() {
        val savedEmail = prefs.getString("auth_user_email", null)
        if (savedEmail.isNullOrBlank()) return

        val now = System.currentTimeMillis()
        // Falls back to the login time when no activity time has been stored yet. If neither key
        // is present, the result is 0.
        val lastActiveAt = prefs.getLong(authLastActiveAtKey, prefs.getLong("auth_last_login_time", 0L))
        // With no stored time there is nothing to measure, so the clock starts now instead of
        // expiring the session.
        if (lastActiveAt <= 0L) {
            prefs.edit().putLong(authLastActiveAtKey, now).apply()
            return
        }

        // A clock set back before the last activity also ends the session.
        val elapsed = now - lastActiveAt
        // The limit is inclusive: an elapsed time equal to sessionInactivityLimitMillis already
        // expires the session.
        if (now < lastActiveAt || elapsed >= sessionInactivityLimitMillis) {
            clearExpiredLocalSession()
        }
    }

    fun onAppForegrounded() {
        // Expiry is checked before the activity timestamp is refreshed. Stamping first would make
        // the elapsed time zero, so an expired session would never end.
        checkSessionLongevity()
        val email = _authUserEmail.value
        val token = _authAccessToken.value
        if (!email.isNullOrBlank() && !token.isNullOrBlank()) {
            // The timestamp is written and a refresh attempted only when both email and access
            // token are present.
            prefs.edit().putLong(authLastActiveAtKey, System.currentTimeMillis()).apply()
            restoreSupabaseSession()
        }
    }

    fun onAppBackgrounded() {
        if (!_authUserEmail.value.isNullOrBlank()) {
            prefs.edit().putLong(authLastActiveAtKey, System.currentTimeMillis()).apply()
        }
    }

    private fun markEmailVerificationRequired(email: String, userId: String) {
        // The email is trimmed and lowercased the same way in prefs and in memory. Tokens are
        // removed so no authenticated call can be made until verification is done.
        prefs.edit()
            .putString("auth_user_email", email.trim().lowercase())
            .putString("auth_user_id", userId)
            .remove("auth_access_token")
            .remove("auth_refresh_token")
            .putBoolean("auth_email_verification_required", true)
            .apply()
        _authUserEmail.value = email.trim().lowercase()
        _authUserId.value = userId
        _authAccessToken.value = null
        _emailVerificationRequired.value = true
        _authError.value = "Please verify your email before continuing."
    }

    private fun markEmailVerified() {
        prefs.edit().putBoolean("auth_email_verification_required", false).apply()
        _emailVerificationRequired.value = false
    }

    fun resendEmailVerification(onResult: (Boolean) -> Unit) {
        // Uses the remembered sign-in email. If it is blank, the call fails at once without
        // touching the loading flag.
        val email = _authUserEmail.value?.trim().orEmpty()
        if (email.isBlank()) {
            onResult(false)
            return
        }
        viewModelScope.launch {
            _authLoading.value = true
            val success = SupabaseAuth.resendConfirmationEmail(email)
            _authLoading.value = false
            // _authError carries the success text as well as the failure text.
            _authError.value = if (success) {
                "Verification email sent. Check your inbox and spam folder."
            } else {
                "Could not resend the verification email. Please try again."
            }
            onResult(success)
        }
    }

    fun returnToSignInAfterVerification() {
        // Going back to sign-in after verification is a full logout.
        logout()
    }

    /**
     * Removes every auth key, including the older login-time key. It also resets the in-memory
     * role to USER and clears referral state, so nothing from the previous account stays visible.
     */
    private fun clearExpiredLocalSession() {
        prefs.edit()
            .remove("auth_user_email")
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
        _authDisplayName.value = null
        _emailVerificationRequired.value = false
        _currentUserRole.value = UserRole.USER
        _myReferralSummary.value = null
        _adminReferralRows.value = emptyList()
        _collaboratorAccounts.value = emptyList()
        _referralActivity.value = emptyList()
    }

    private fun restoreSupabaseSession() {
        if (!SupabaseAuth.isConfigured() || sessionRefreshInProgress) return
        val refreshToken = prefs.getString("auth_refresh_token", null)
        if (refreshToken.isNullOrBlank()) return
        // The flag is set before the coroutine starts. A second call made before the first refresh
        // finishes returns early at the guard above.
        sessionRefreshInProgress = true
        viewModelScope.launch {
            try {
                val session = SupabaseAuth.refreshSessionAsync(refreshToken)
                applyLocalSignInState(session)
            } catch (error: Exception) {
                // Only the tokens are dropped. The stored email and user id stay, so the account
                // is still known but needs a new sign-in.
                prefs.edit()
                    .remove("auth_access_token")
                    .remove("auth_refresh_token")
                    .apply()
                _authAccessToken.value = null
                _authError.value = error.message ?: "Your session expired. Please sign in again."
            } finally {
                // Cleared in finally, so a failed refresh does not block later refresh attempts.
                sessionRefreshInProgress = false
            }
        }
    }

    fun updateLearnedFeatures() {
        _learnedFeatures.value = languageLearner.getSummaryFeaturesList()
    }

    fun resetLanguageLearner() {
        languageLearner.resetLearnedModel()
        updateLearnedFeatures()
    }

    private fun isInternetAvailable(): Boolean {
        return try {
            val connectivityManager =
                getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val network = connectivityManager?.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            // Any Wi-Fi, cellular or Ethernet transport counts as online, as does the INTERNET
            // capability. Connectivity is not confirmed to be validated. Any exception is reported
            // as offline.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            false
        }
    }

    val currentScreen: StateFlow<String>
    val selectedSubject: StateFlow<String>

    val allNotes: StateFlow<List<StudyNote>>

    /**
     * The upstream is kept alive for 5 seconds after the last collector leaves, so a short
     * unsubscribe such as a rotation does not restart it. Collectors see an empty list until the
     * first emission.
     */
    private fun StudyRepository.allItemsState(): StateFlow<List<StudyNote>> =
        getAllNotes().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allFlashcards: StateFlow<List<Flashcard>>

    private fun StudyRepository.allFlashcardsState(): StateFlow<List<Flashcard>> =
        getAllFlashcards().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allAttempts: StateFlow<List<QuizAttempt>>
    val allQuizQuestions: StateFlow<List<QuizQuestionSummary>>
    val allPendingQuestions: StateFlow<List<PendingQuestion>>
    val mathMethods: StateFlow<List<com.example.data.model.MathMethod>>

    private val _statusNotificationMessage = MutableStateFlow<String?>(null)
    val statusNotificationMessage: StateFlow<String?> = _statusNotificationMessage.asStateFlow()

    fun clearStatusNotificationMessage() {
        _statusNotificationMessage.value = null
    }

    fun suggestQuestion(
        subject: String,
        topic: String = "General",
        questionText: String,
        optionA: String,
        optionB: String,
        optionC: String,
        optionD: String,
        correctOption: String,
        solutionExplanation: String = "",
        examType: String = "WAEC",
        examYear: Int = 2026
    ) {
        viewModelScope.launch {
            // Signed-out submissions are attributed to a fixed guest address, with the current
            // role stored by name.
            val email = _authUserEmail.value ?: "guest@studyapp.example"
            val role = _currentUserRole.value.name
            repository.savePendingQuestion(
                PendingQuestion(
                    subject = subject,
                    topic = topic,
                    questionText = questionText,
                    textOptionA = optionA,
                    textOptionB = optionB,
                    textOptionC = optionC,
                    textOptionD = optionD,
                    explanation = solutionExplanation,
                    suggestedCorrectOption = correctOption,
                    suggestedBy = email,
                    suggestedByRole = role,
                    examType = examType,
                    examYear = examYear
                )
            )
            // The message is set only after savePendingQuestion returns.
            _statusNotificationMessage.value = "Question submitted! An Admin will review and approve it."
        }
    }

}
