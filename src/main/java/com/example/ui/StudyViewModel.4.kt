package com.example.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.LiteRTDiagnostics
import com.example.data.api.LiteRTSettings
import com.example.data.api.PostHogAnalytics
import com.example.data.model.IndexedDbRecord
import com.example.data.model.UserProfile
import com.example.data.model.UserRole
import com.example.data.repository.StudyRepository
import com.example.util.AccountAccessPolicy
import com.example.util.EmailDomainValidator
import com.example.util.EmailValidationResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.system.exitProcess

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = StudyRepository(application)

    // Exposed flows from repository
    val folders = repository.getFoldersFlow().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    // Parsed RAG citations per note id
    val ragCitations: StateFlow<Map<String, List<String>>> = repository.fetchAllRagCitationsFlow()

    private val prefs = application.getSharedPreferences("examply_active_jobs", Context.MODE_PRIVATE)

    // Supabase Auth flows
    private val _authUserEmail = MutableStateFlow(com.example.data.api.SupabaseManager.userEmail)
    val authUserEmail: StateFlow<String?> = _authUserEmail
    /**
     * Each of these holds the SupabaseManager value read when the view model is created. Nothing
     * in this class writes to them afterwards.
     */
    val authDisplayName: StateFlow<String?> = MutableStateFlow(com.example.data.api.SupabaseManager.userDisplayName).asStateFlow()
    val authUserId: StateFlow<String?> = MutableStateFlow(com.example.data.api.SupabaseManager.userId).asStateFlow()
    val authAccessToken: StateFlow<String?> = MutableStateFlow(com.example.data.api.SupabaseManager.accessToken).asStateFlow()
    val isPremium: StateFlow<Boolean> = MutableStateFlow(com.example.data.api.SupabaseManager.isPremium).asStateFlow()
    val freeQuestionsRemaining: StateFlow<Int> = MutableStateFlow(com.example.data.api.SupabaseManager.freeQuestionsRemaining).asStateFlow()
    val emailVerificationRequired: StateFlow<Boolean> = MutableStateFlow(com.example.data.api.SupabaseManager.emailVerificationRequired).asStateFlow()
    private val _authLoading = MutableStateFlow(false)
    val authLoading: StateFlow<Boolean> = _authLoading.asStateFlow()
    private val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError.asStateFlow()
    private val _emailValidation = MutableStateFlow(EmailValidationState())
    val emailValidation: StateFlow<EmailValidationState> = _emailValidation.asStateFlow()
    private val _myReferralSummary = MutableStateFlow(ReferralSummaryState())
    val myReferralSummary: StateFlow<ReferralSummaryState> = _myReferralSummary.asStateFlow()
    private val _adminReferralRows = MutableStateFlow<List<AdminReferralRowState>>(emptyList())
    val adminReferralRows: StateFlow<List<AdminReferralRowState>> = _adminReferralRows.asStateFlow()
    private val _collaboratorAccounts = MutableStateFlow<List<CollaboratorAccountCandidate>>(emptyList())
    val collaboratorAccounts: StateFlow<List<CollaboratorAccountCandidate>> = _collaboratorAccounts.asStateFlow()
    private val _referralActivity = MutableStateFlow<List<ReferralActivityState>>(emptyList())
    val referralActivity: StateFlow<List<ReferralActivityState>> = _referralActivity.asStateFlow()
    private val _referralReportError = MutableStateFlow("")
    val referralReportError: StateFlow<String> = _referralReportError.asStateFlow()
    private val _issuedCollaboratorKey = MutableStateFlow<IssuedCollaboratorKeyState?>(null)
    val issuedCollaboratorKey: StateFlow<IssuedCollaboratorKeyState?> = _issuedCollaboratorKey.asStateFlow()
    private val _collaboratorManagementError = MutableStateFlow("")
    val collaboratorManagementError: StateFlow<String> = _collaboratorManagementError.asStateFlow()
    private val _collaboratorManagementLoading = MutableStateFlow(false)
    val collaboratorManagementLoading: StateFlow<Boolean> = _collaboratorManagementLoading.asStateFlow()
    private val _collaboratorAccountsLoading = MutableStateFlow(false)
    val collaboratorAccountsLoading: StateFlow<Boolean> = _collaboratorAccountsLoading.asStateFlow()
    private val _verifiedCollaboratorAccountIds = MutableStateFlow<Set<String>>(emptySet())
    val verifiedCollaboratorAccountIds: StateFlow<Set<String>> = _verifiedCollaboratorAccountIds.asStateFlow()
    private val _accountVerificationLoading = MutableStateFlow(false)
    val accountVerificationLoading: StateFlow<Boolean> = _accountVerificationLoading.asStateFlow()
    private val _accountVerificationError = MutableStateFlow("")
    val accountVerificationError: StateFlow<String> = _accountVerificationError.asStateFlow()
    private val _referralCodeValidation = MutableStateFlow(ReferralCodeValidationState())
    val referralCodeValidation: StateFlow<ReferralCodeValidationState> = _referralCodeValidation.asStateFlow()
    private val _referralCodeValidationLoading = MutableStateFlow(false)
    val referralCodeValidationLoading: StateFlow<Boolean> = _referralCodeValidationLoading.asStateFlow()
    /**
     * snapshotFlow turns reads of the Compose state into a Flow. The initial value is read
     * directly so subscribers see current settings before collection starts. WhileSubscribed(5000)
     * keeps the upstream alive for 5 seconds after the last subscriber leaves.
     */
    val liteRTSettings: StateFlow<LiteRTSettings> = snapshotFlow { com.example.data.api.LiteRTManager.settings.value }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), com.example.data.api.LiteRTManager.settings.value)

    val liteRTDiagnostics: StateFlow<LiteRTDiagnostics> = snapshotFlow { com.example.data.api.LiteRTManager.diagnostics.value }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), com.example.data.api.LiteRTManager.diagnostics.value)

    /**
     * Stored in the same preferences file as the active-jobs data, under its own key.
     */
    private val _liteRTAdvancedMode = MutableStateFlow(prefs.getBoolean("litert_advanced_mode", false))
    val liteRTAdvancedMode: StateFlow<Boolean> = _liteRTAdvancedMode.asStateFlow()
    private val _analyticsEnabled = MutableStateFlow(PostHogAnalytics.isTrackingEnabled)
    val analyticsEnabled: StateFlow<Boolean> = _analyticsEnabled.asStateFlow()
    /**
     * Seeded from the debug-mode setting at creation. After that it changes only through
     * showLiteRTDebug.
     */
    private val _liteRTDebugVisible = MutableStateFlow(com.example.data.api.LiteRTManager.settings.value.enableDebugMode)
    val liteRTDebugVisible: StateFlow<Boolean> = _liteRTDebugVisible.asStateFlow()
    val passwordRecoveryActive: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()
    val failedPasswordAttempts: StateFlow<Int> = MutableStateFlow(0).asStateFlow()
    val MAX_PASSWORD_ATTEMPTS = 3

    val currentUserRole: StateFlow<UserRole> = MutableStateFlow(com.example.data.api.SupabaseManager.currentUserRole).asStateFlow()
    val allUserProfiles: StateFlow<List<UserProfile>> = MutableStateFlow<List<UserProfile>>(emptyList()).asStateFlow()

    fun setAnalyticsEnabled(enabled: Boolean) {
        PostHogAnalytics.isTrackingEnabled = enabled
        // This reflects whether PostHogAnalytics kept the requested value, not just the argument.
        _analyticsEnabled.value = enabled && PostHogAnalytics.isTrackingEnabled
    }
    
    fun setLiteRTAdvancedMode(enabled: Boolean) {
        _liteRTAdvancedMode.value = enabled
        prefs.edit().putBoolean("litert_advanced_mode", enabled).apply()
    }
    
    fun showLiteRTDebug(visible: Boolean) {
        _liteRTDebugVisible.value = visible
    }

    // Legal agreement state
    private val _hasAgreedToLegalTerms = MutableStateFlow(prefs.getBoolean("agreed_legal_terms_v1", false))
    val hasAgreedToLegalTerms: StateFlow<Boolean> = _hasAgreedToLegalTerms.asStateFlow()

    /**
     * Preferences are written before the flow flips. The telemetry coroutine reads the flow later,
     * so its payload records agreedTerms as true.
     */
    fun acceptLegalTerms() {
        prefs.edit().putBoolean("agreed_legal_terms_v1", true).apply()
        _hasAgreedToLegalTerms.value = true

        // Record agreement audit
        recordGuestSessionTelemetry("terms_accepted")
    }

    /**
     * The telemetry call only launches a coroutine. exitProcess follows right after finish, so the
     * process ends even when the context is not an Activity.
     */
    fun denyLegalTerms(context: Context) {
        // Terminate the application when the agreement is rejected
        recordGuestSessionTelemetry("terms_denied")
        if (context is Activity) {
            context.finish()
        }
        exitProcess(0)
    }

    /**
     * Gathers guest telemetry (guest ID, email, device model and IP), stores it
     * as a local record and sends a PostHog event.
     */
    fun recordGuestSessionTelemetry(action: String = "session_start") {
        // Runs on the IO dispatcher because it makes a network request and writes to the local
        // store.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Get or create persistent Guest ID
                var guestId = prefs.getString("guest_device_id", null)
                // The ID is created once and persisted, so it stays the same across launches. It
                // is "GUEST-" plus the first 8 hex digits of a random UUID, 14 characters in all.
                if (guestId.isNullOrBlank()) {
                    guestId = "GUEST-" + UUID.randomUUID().toString().take(8)
                    prefs.edit().putString("guest_device_id", guestId).apply()
                }

                // User Email
                val userEmail = authUserEmail.value ?: "guest_user@guest.example"

                // Timestamp
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                // Example: "Maker Phone-1 (SDK 34)".
                val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL} (SDK ${Build.VERSION.SDK_INT})"

                // Device IP Address
                val deviceIp = getDeviceIpAddress()

                // Build telemetry JSON obj
                val payloadObj = JSONObject().apply {
                    put("guestId", guestId)
                    put("userEmail", userEmail)
                    put("action", action)
                    put("ipAddress", deviceIp)
                    put("timestamp", timestamp)
                    put("deviceModel", deviceModel)
                    put("agreedTerms", _hasAgreedToLegalTerms.value)
                }

                // Store in the local database under 'guest_audit_logs'
                repository.saveRecord(
                    IndexedDbRecord(
                        id = "guest_audit_logs:${guestId}_${System.currentTimeMillis()}",
                        tableStore = "guest_audit_logs",
                        textContent = "${guestId}_${System.currentTimeMillis()}",
                        jsonSchemaPayload = payloadObj.toString()
                    )
                )

                // Capture PostHog event
                PostHogAnalytics.capture(
                    event = "guest_audit_event",
                    properties = mapOf(
                        "guest_id" to guestId,
                        "email" to userEmail,
                        "action" to action,
                        "ip_address" to deviceIp,
                        "device" to deviceModel
                    )
                )
            } catch (e: Exception) {
                // Prevent exception propagation
                Log.e("StudyViewModel", "Error logging guest telemetry: ${e.message}")
            }
        }
    }

    /**
     * Each of the two timeouts is 3 seconds, so a stalled lookup can take about 6 seconds before
     * falling back. A blank response body also falls back to the local address.
     */
    private fun getDeviceIpAddress(): String {
        return try {
            // Resolve the public IP address via ipify, falling back to the local address
            val url = URL("https://api.ipify.org")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            val reader = connection.inputStream.bufferedReader()
            val publicIp = reader.use { it.readText().trim() }
            if (publicIp.isNotBlank()) {
                publicIp
            } else {
                getLocalIpAddress()
            }
        } catch (e: Exception) {
            getLocalIpAddress()
        }
    }

    private fun getLocalIpAddress(): String {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val addrs = interfaces.nextElement().inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress ?: "127.0.0.1"
                    }
                }
            }
            "127.0.0.1"
        } catch (e: Exception) {
            "Unknown IP"
        }
    }

    /**
     * Evaluated on every read from the current email, so it follows later changes to
     * _authUserEmail.
     */
    val isUserLoggedIn: Boolean get() = AccountAccessPolicy.isRegisteredIdentity(_authUserEmail.value)

    fun clearAuthError() {
        _authError.value = null
    }

    fun clearEmailValidation() {
        _emailValidation.value = EmailValidationState()
    }

    /**
     * Results are reported through both the flows and onResult. Every path that finishes a check
     * calls onResult exactly once.
     */
    fun validateSignupEmail(email: String, onResult: (Boolean) -> Unit = {}) {
        val syntaxValidation = EmailDomainValidator.validateSyntax(email)
        if (!syntaxValidation.isValid) {
            _emailValidation.value = EmailValidationState.fromResult(syntaxValidation)
            _authError.value = syntaxValidation.message
            onResult(false)
            return
        }
        // This guard comes after the synchronous syntax check, so bad syntax is always reported. A
        // call made while the availability check runs returns without invoking onResult.
        if (_authLoading.value) return

        _emailValidation.value = EmailValidationState.checking(syntaxValidation.email)
        viewModelScope.launch {
            var validation = EmailDomainValidator.validateSignup(syntaxValidation.email)
            // The manual-review result is rebuilt with isValid true, so the UI can tell
            // "unverifiable provider" apart from "bad address".
            if (validation.requiresManualReview) {
                val message = "We couldn't verify this provider automatically. Please use Gmail, Outlook, Microsoft 365, or a verified provider."
                _authError.value = message
                _emailValidation.value = EmailValidationState.fromResult(
                    EmailValidationResult(
                        email = syntaxValidation.email,
                        normalizedDomain = validation.normalizedDomain,
                        isValid = true,
                        isKnownProvider = false,
                        isManualReviewDomain = false,
                        requiresManualReview = true,
                        message = message
                    )
                )
                onResult(false)
                return@launch
            } else if (validation.message == "Checking email provider...") {
                val checkedValidation = withContext(Dispatchers.IO) {
                    EmailDomainValidator.validateSignupWithDnsFallback(syntaxValidation.email)
                }
                // A null result means the DNS check could not complete. The address is shown as
                // syntactically valid, but the result is still reported as failure.
                if (checkedValidation != null) {
                    validation = checkedValidation
                } else {
                    val unavailableMessage = "Email provider verification is temporarily unavailable. Please try again shortly."
                    _authError.value = unavailableMessage
                    _emailValidation.value = EmailValidationState.fromResult(
                        EmailValidationResult(
                            email = syntaxValidation.email,
                            normalizedDomain = validation.normalizedDomain,
                            isValid = true,
                            isKnownProvider = false,
                            isManualReviewDomain = false,
                            requiresManualReview = false,
                            message = unavailableMessage
                        )
                    )
                    onResult(false)
                    return@launch
                }
            }
            if (!validation.isValid) {
                _authError.value = validation.message
                _emailValidation.value = EmailValidationState.fromResult(validation)
                onResult(false)
                return@launch
            }
            // Loading is true only around the account-availability call, so the guard above blocks
            // new calls only during that window, not during the DNS lookup.
            _authLoading.value = true
            _authError.value = null
            val emailAvailable = withContext(Dispatchers.IO) {
                com.example.data.api.SupabaseManager.isEmailAvailable(syntaxValidation.email)
            }
            _authLoading.value = false

            // Three outcomes: true means the address is free, false means an account exists, and
            // null means availability could not be determined. Only true reports success through
            // onResult.
            when (emailAvailable) {
                true -> {
                    _emailValidation.value = EmailValidationState.fromResult(validation)
                    onResult(true)
                }
                false -> {
                    val message = "An account already exists with this email. Please sign in instead."
                    _authError.value = message
                    // A taken address is marked invalid and flagged for manual review, and
                    // known-provider status is cleared.
                    _emailValidation.value = EmailValidationState.fromResult(
                        validation.copy(
                            isValid = false,
                            requiresManualReview = true,
                            message = message,
                            isKnownProvider = false,
                            isManualReviewDomain = false
                        )
                    )
                    onResult(false)
                }
                null -> {
                    val message = "Account availability is temporarily unavailable. Please try again shortly."
                    _authError.value = message
                    _emailValidation.value = EmailValidationState.fromResult(
                        EmailValidationResult(
                            email = syntaxValidation.email,
                            normalizedDomain = validation.normalizedDomain,
                            isValid = true,
                            isKnownProvider = false,
                            isManualReviewDomain = false,
                            requiresManualReview = false,
                            message = message
                        )
                    )
                    onResult(false)
                }
            }
        }
    }

}

data class CollaboratorAccountCandidate(
    val userId: String,
    val email: String,
    val displayName: String,
    val accessTier: String
)

data class AdminReferralRowState(
    val ownerUserId: String,
    val referralCode: String,
    val email: String,
    val displayName: String,
    val invitedCount: Int,
    val optInCount: Int,
    val summaryStatus: String,
    val canManageStatus: Boolean,
    val referrals: List<ReferralActivityState>
)

data class IssuedCollaboratorKeyState(
    val collaboratorKey: String,
    val label: String?,
    val grantedToEmail: String?,
    val expiresAt: String?,
    val createdAt: String?,
    val capabilities: List<String>?
)

data class ReferralCodeValidationState(
    val code: String? = null,
    val ownerLabel: String = "",
    val expiresAtMonthYear: String? = null,
    val error: String? = null
) {
    /**
     * Both a non-blank code and a non-blank owner label are required. A code alone does not count
     * as verified.
     */
    val isVerified: Boolean get() = !code.isNullOrBlank() && ownerLabel.isNotBlank()
}

data class ReferralActivityState(
    val codeUsed: String,
    val accountName: String,
    val accountEmail: String,
    val referredAccountId: String,
    val status: String,
    val bonusAwarded: Boolean,
    val bonusAmount: Int,
    val summaryStatus: String,
    val isRead: Boolean,
    val createdAt: String,
    val mature: Boolean
)
