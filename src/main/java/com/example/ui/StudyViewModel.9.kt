package com.example.ui

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.LiteRTModelManager
import com.example.data.api.LiteRTSettings
import com.example.data.api.PostHogAnalytics
import com.example.data.api.SupabaseAuth
import com.example.data.model.UserProfile
import com.example.data.model.UserRole
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudyViewModel(application: Application) : AndroidViewModel(application) {

    // ── Shared preferences and auth / referral states ────────────────────────
    private lateinit var prefs: SharedPreferences
    private val _authUserEmail = MutableStateFlow<String?>(null)
    private val _authAccessToken = MutableStateFlow<String?>(null)
    private val _authLoading = MutableStateFlow(false)
    private val _authError = MutableStateFlow<String?>(null)
    private val _myReferralSummary = MutableStateFlow<ReferralSummaryState?>(null)
    private val _adminReferralRows = MutableStateFlow<List<AdminReferralRowState>>(emptyList())
    private val _collaboratorAccounts = MutableStateFlow<List<CollaboratorAccountCandidate>>(emptyList())
    private val _referralActivity = MutableStateFlow<List<ReferralActivityState>>(emptyList())
    private val _issuedCollaboratorKey = MutableStateFlow<IssuedCollaboratorKeyState?>(null)
    private val _collaboratorManagementError = MutableStateFlow<String?>(null)
    private val _collaboratorManagementLoading = MutableStateFlow(false)
    private val _collaboratorAccountsLoading = MutableStateFlow(false)
    private val _accountVerificationLoading = MutableStateFlow(false)
    private val _accountVerificationError = MutableStateFlow<String?>(null)

    // ── Profile and Permissions States ───────────────────────────────────────
    private val _currentUserRole = MutableStateFlow(UserRole.USER)
    private val _allUserProfiles = MutableStateFlow<List<UserProfile>>(emptyList())

    /**
     * Submits a referral key to the server for attribution.
     */
    fun redeemReferralKey(referralKey: String, onResult: (Boolean, String) -> Unit) {
        val token = _authAccessToken.value
        val key = referralKey.trim()
        // The token is checked before the key, so a signed-out user sees the sign-in message even
        // if the key is blank. Only this case also sets _authError.
        if (token.isNullOrBlank()) {
            _authError.value = "Sign in before redeeming a referral key."
            onResult(false, "Sign in before redeeming a referral key.")
            return
        }
        if (key.isBlank()) {
            onResult(false, "Enter your referral key.")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            _authLoading.value = true
            val redeemed = SupabaseAuth.attributeReferral(token, key, "android")
            _authLoading.value = false
            if (redeemed != null) {
                // Clears the pending key as well, so attributePendingReferral does not resubmit a
                // key that was already redeemed by hand.
                prefs.edit().remove("pending_referral_key").remove("pending_referral_email").apply()
                loadReferralSummary()
                PostHogAnalytics.capture("referral_attribution_succeeded", mapOf("success" to true))
                onResult(true, "Referral key redeemed. Plus access will be activated after verification.")
            } else {
                PostHogAnalytics.capture("referral_attribution_failed", mapOf("reason" to "request_failed"))
                onResult(false, "Referral key could not be redeemed. Check the key and try again.")
            }
        }
    }

    private fun attributePendingReferral() {
        val token = _authAccessToken.value ?: return
        val pendingKey = prefs.getString("pending_referral_key", null)?.trim().orEmpty()
        val pendingEmail = prefs.getString("pending_referral_email", null)?.trim()?.lowercase().orEmpty()
        val currentEmail = _authUserEmail.value?.trim()?.lowercase().orEmpty()
        // Skips when no key is stored, or when the key was saved for a different email than the
        // signed-in one. Both emails are compared trimmed and lowercased. A key stored without an
        // email applies to whichever account is signed in.
        if (pendingKey.isBlank() || (pendingEmail.isNotBlank() && pendingEmail != currentEmail)) {
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            if (SupabaseAuth.attributeReferral(token, pendingKey, "android") != null) {
                // The pending key is removed only after a successful attribution. On failure it
                // stays stored, so a later call submits it again.
                prefs.edit().remove("pending_referral_key").remove("pending_referral_email").apply()
                PostHogAnalytics.capture("referral_attribution_succeeded", mapOf("success" to true))
            } else {
                PostHogAnalytics.capture("referral_attribution_failed", mapOf("reason" to "request_failed"))
            }
        }
    }

    fun loadReferralSummary() {
        val token = _authAccessToken.value
        if (token.isNullOrBlank()) {
            _myReferralSummary.value = null
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            fetchReferralSummary(token)
        }
    }

    fun loadMyReferralActivity() {
        val token = _authAccessToken.value
        if (token.isNullOrBlank()) {
            _referralActivity.value = emptyList()
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            fetchReferralActivity(token)
        }
    }

    fun loadAdminAccountDirectory(query: String = "") {
        if (!_currentUserRole.value.isAdmin()) {
            _collaboratorAccounts.value = emptyList()
            return
        }
        // With no token this returns before the loading flag is set, leaving the previous list in
        // place.
        val token = _authAccessToken.value ?: return
        // The flag is set on the calling thread, so the UI shows loading before the fetch starts.
        _collaboratorAccountsLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            fetchAdminAccountDirectory(token, query)
        }
    }

    fun verifyCollaboratorAccount(userId: String) {
        if (!_currentUserRole.value.isAdmin()) {
            _accountVerificationError.value = "Administrator access is required."
            return
        }
        val token = _authAccessToken.value
        if (token.isNullOrBlank()) {
            _accountVerificationError.value = "Your admin session has expired. Sign in again."
            return
        }
        if (userId.isBlank()) {
            _accountVerificationError.value = "Select a registered account first."
            return
        }
        // Clears the previous error before a new attempt, so a stale message is not shown during
        // the request.
        _accountVerificationLoading.value = true
        _accountVerificationError.value = null
        PostHogAnalytics.capture("collaborator_verification_requested")
        viewModelScope.launch(Dispatchers.IO) {
            verifyCollaborator(token, userId)
        }
    }

    fun loadAdminReferralReport() {
        if (!_currentUserRole.value.isAdmin()) {
            _adminReferralRows.value = emptyList()
            return
        }
        val token = _authAccessToken.value
        if (token.isNullOrBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            fetchAdminReferralReport(token)
        }
    }

    fun createCollaborator(email: String, displayName: String, termEnd: String? = null) {
        if (!_currentUserRole.value.isAdmin()) {
            _collaboratorManagementError.value = "Administrator access is required."
            return
        }
        val token = _authAccessToken.value
        if (token.isNullOrBlank()) {
            _collaboratorManagementError.value = "Your admin session has expired. Sign in again."
            return
        }
        _collaboratorManagementLoading.value = true
        _collaboratorManagementError.value = null
        viewModelScope.launch(Dispatchers.IO) {
            createCollaboratorAccount(token, email, displayName, termEnd)
        }
    }

    fun setCollaboratorStatus(collaboratorId: String, status: String) {
        // Does nothing and sets no error when the caller is not an admin or has no token.
        if (!_currentUserRole.value.isAdmin()) return
        val token = _authAccessToken.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            updateCollaboratorStatus(token, collaboratorId, status)
        }
    }

    fun dismissIssuedCollaboratorKey() {
        _issuedCollaboratorKey.value = null
    }

    fun updateLiteRTSettings(newSettings: LiteRTSettings) {
        val app = getApplication<Application>()
        LiteRTModelManager.updateSettings(app, newSettings)
    }

    // ── Profile / Permissions Integration ────────────────────────────────────
    
    fun resolveAndLoadUserRole(email: String, displayName: String? = null) {
        // This runs on viewModelScope's default Main dispatcher, unlike the loaders above that use
        // Dispatchers.IO.
        viewModelScope.launch {
            resolveUserRole(email)
        }
    }

    fun loadAllUserProfiles() {
        if (!_currentUserRole.value.isAdmin()) {
            _allUserProfiles.value = emptyList()
            return
        }
        viewModelScope.launch {
            val list = mutableListOf<UserProfile>()
            // Attempt to get the remote profile directory
            if (SupabaseAuth.isConfigured()) {
                try {
                    val remote = SupabaseAuth.fetchAllProfiles()
                    if (remote != null) {
                        for (json in remote) {
                            // A remote row without an id gets a random UUID, so its id differs on
                            // each load.
                            val id = json["id"]?.toString() ?: UUID.randomUUID().toString()
                            val email = json["email"]?.toString() ?: ""
                            // Rows without an email are dropped. The display name falls back to
                            // the part of the email before "@".
                            if (email.isNotBlank()) {
                                val dn = json["display_name"]?.toString() ?: email.substringBefore("@")
                                // A missing role is read as "user" before mapping through
                                // UserRole.fromString.
                                val rString = json["role"]?.toString() ?: "user"
                                // Verified when the value is boolean true or prints as "true" in
                                // any case, such as "TRUE". Anything else, including a missing
                                // field, counts as unverified.
                                val isV = json["is_verified"] == true || json["is_verified"].toString().equals("true", ignoreCase = true)
                                list.add(
                                    UserProfile(
                                        id = id,
                                        email = email,
                                        displayName = dn,
                                        role = UserRole.fromString(rString),
                                        is_verified = isV
                                    )
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    // After a failure, the list keeps the profiles parsed before the exception,
                    // and the initial admins are still added.
                    Log.e("StudyViewModel", "Error loading remote profiles list: ${e.message}")
                }
            }
            
            // Add initial admin emails missing from the directory as admin profiles
            for (initEmail in INITIAL_ADMIN_EMAILS) {
                // An initial admin is added only when no profile with that email exists, ignoring
                // case. A remote row for that address keeps its own role and name.
                if (list.none { it.email.equals(initEmail, ignoreCase = true) }) {
                    // A name-based UUID built from the email bytes gives each initial admin the
                    // same id on every load, unlike the random fallback for remote rows.
                    val id = UUID.nameUUIDFromBytes(initEmail.toByteArray()).toString()
                    var display = initEmail.substringBefore("@")
                    if (display.isNotEmpty()) {
                        // Uppercases the first character, so "admin.one@…" becomes "Admin.one".
                        // The empty check covers an address that starts with "@".
                        display = display[0].uppercase() + display.substring(1)
                    }
                    list.add(
                        UserProfile(
                            id = id,
                            email = initEmail,
                            displayName = display,
                            role = UserRole.ADMIN
                        )
                    )
                }
            }
            
            // Sorting uses plain String order, so it is case-sensitive and uppercase names come
            // before lowercase ones.
            _allUserProfiles.value = list.sortedBy { it.displayName }
        }
    }

    companion object {
        val INITIAL_ADMIN_EMAILS = setOf("admin.one@studyapp.example", "admin.two@studyapp.example")
    }
}
