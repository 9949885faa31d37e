package com.example.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.GoogleAuth
import com.example.data.api.PostHogAnalytics
import com.example.data.api.SupabaseAuth
import com.example.data.model.IndexedDbRecord
import com.example.data.model.PaymentTransferRecord
import com.example.data.model.PendingQuestion
import com.example.data.model.StudyQuestion
import com.example.data.model.UserRole
import com.example.data.repository.StudyRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = StudyRepository(application.applicationContext)
    private val prefs: SharedPreferences = application.getSharedPreferences("study_app_prefs", Context.MODE_PRIVATE)

    private val _authError = MutableStateFlow<String?>(null)

    private fun isAdmin() = _currentUserRole.value.isAdmin()

    val authUserEmail: StateFlow<String?> = if (GoogleAuth.isConfigured()) {
        kotlinx.coroutines.flow.combine(
            repository.authSessionEmailFlow,
            GoogleAuth.signedInEmailFlow,
            SupabaseAuth.authSessionEmailFlow
        ) { s, g, sb ->
            val isValidE = { e: String? -> e != null && e.contains("@") && e != "null" && !e.contains("example.com") }
            if (isValidE(s)) s
            else if (isValidE(g)) g
            else if (!isValidE(sb)) {
                if (sb != null && sb != "null" && sb.contains("@") && sb != "attempted_email_example.com") sb else null
            } else sb
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    } else {
        repository.authSessionEmailFlow
    }

    private val _currentUserRole = MutableStateFlow(UserRole.fromKey(prefs.getString("current_user_role", "USER")))
    private val _statusNotificationMessage = MutableStateFlow<String?>(null)

    private val _floatingTutorEnabled = MutableStateFlow(prefs.getBoolean("floating_tutor_enabled", false))
    val floatingTutorEnabled: StateFlow<Boolean> = _floatingTutorEnabled

    private val _isMaintenanceActive = MutableStateFlow(prefs.getBoolean("is_maintenance_active", false))
    val isMaintenanceActive: StateFlow<Boolean> = _isMaintenanceActive

    // Dynamically grab the current compiled package version name
    val currentAppVersion: String = try {
        val pkgInfo = application.packageManager.getPackageInfo(application.packageName, 0)
        pkgInfo.versionName ?: "1.6.0"
    } catch (e: Exception) {
        "1.6.0"
    }

    private val _themeMode = MutableStateFlow<String>(prefs.getString("theme_mode", "SYSTEM") ?: "SYSTEM")
    val themeMode: StateFlow<String> = _themeMode

    val paymentTransfers: StateFlow<List<PaymentTransferRecord>> = MutableStateFlow(emptyList())

    fun approvePendingQuestion(pending: PendingQuestion) {
        if (!isAdmin()){
            _authError.value = "Access Denied: Only Admins can approve questions."
            return
        }
        viewModelScope.launch {
            // Promote to active questions
            repository.saveQuestion(
                StudyQuestion(
                    subject = pending.subject,
                    topic = pending.topic,
                    questionText = pending.questionText,
                    optionA = pending.optionA,
                    optionB = pending.optionB,
                    optionC = pending.optionC,
                    optionD = pending.optionD,
                    correctAnswer = pending.correctAnswer,
                    explanation = pending.explanation,
                    examType = pending.examType,
                    examYear = pending.examYear
                )
            )
            // Remove from pending table
            repository.deletePendingQuestion(pending.id)
            _statusNotificationMessage.value = "Question approved and activated successfully!"
            
            // Reload active subjects
            repository.retryHydrationFromWeb()
        }
    }

    fun editAndApprovePendingQuestion(
        pendingId: Int,
        subject: String,
        topic: String,
        questionText: String,
        optionA: String,
        optionB: String,
        optionC: String,
        optionD: String,
        correctAnswer: String,
        explanation: String,
        examType: String,
        examYear: Int
    ) {
        if (!isAdmin()) {
            _authError.value = "Access Denied: Only Admins can edit & approve questions."
            return
        }
        viewModelScope.launch {
            val pens = repository.getPendingQuestionsFlow().first()
            val target = pens.find { it.id == pendingId }
            if (target != null) {
                repository.saveQuestion(
                    StudyQuestion(
                        subject = subject,
                        topic = topic,
                        questionText = questionText,
                        optionA = optionA,
                        optionB = optionB,
                        optionC = optionC,
                        optionD = optionD,
                        correctAnswer = correctAnswer,
                        explanation = explanation,
                        examType = examType,
                        examYear = examYear
                    )
                )
                // Remove from pending table
                repository.deletePendingQuestion(pendingId)
                _statusNotificationMessage.value = "Question edited & approved successfully!"
                
                // Reload active subjects
                repository.retryHydrationFromWeb()
            }
        }
    }

    fun rejectPendingQuestion(pending: PendingQuestion) {
        if (!isAdmin()){
            _authError.value = "Access Denied: Only Admins can reject questions."
            return
        }
        viewModelScope.launch {
            repository.deletePendingQuestion(pending.id)
            _statusNotificationMessage.value = "Pending question rejected and removed."
        }
    }

    fun setFloatingTutorEnabled(enabled: Boolean) {
        _floatingTutorEnabled.value = enabled
        prefs.edit().putBoolean("floating_tutor_enabled", enabled).apply()
    }

    fun setMaintenanceActive(enabled: Boolean) {
        if (!isAdmin()) {
            Log.w("StudyViewModel", "Security Protection: Non-admin attempted to toggle maintenance mode.")
            _authError.value = "Access Denied: System settings require Admin privileges."
            return
        }
        _isMaintenanceActive.value = enabled
        prefs.edit().putBoolean("is_maintenance_active", enabled).apply()
        
        // Capture PostHog analytics
        PostHogAnalytics.capture(
            event = "maintenance_mode_toggled",
            properties = mapOf("enabled" to enabled)
        )

        // Push flag to Supabase backend (if configured)
        viewModelScope.launch {
            if (SupabaseAuth.isConfigured()) {
                SupabaseAuth.setMaintenanceMode(enabled)
            }
        }
    }

    fun syncRemoteMaintenanceStatus() {
        viewModelScope.launch {
            if (!SupabaseAuth.isConfigured()) return@launch
            val remoteStatus = SupabaseAuth.fetchMaintenanceMode()
            if (remoteStatus != null) {
                _isMaintenanceActive.value = remoteStatus
                prefs.edit().putBoolean("is_maintenance_active", remoteStatus).apply()
            }
        }
    }

    fun setThemeMode(mode: String) {
        _themeMode.value = mode
        prefs.edit().putString("theme_mode", mode).apply()
        
        // Track preference shift
        PostHogAnalytics.capture(
            event = "theme_mode_changed",
            properties = mapOf("theme_mode" to mode)
        )
    }

    fun pingFiftyDauToPostHog(count: Int = 50) {
        PostHogAnalytics.pingFiftyDau(count)
    }

    fun submitPaymentTransfer(
        planName: String,
        amount: String,
        senderName: String,
        referenceCode: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val userEmail = authUserEmail.value ?: "guest_student@studyapp.example"
                val transferId = "PAY-" + System.currentTimeMillis()
                val transferJson = JSONObject().apply {
                    put("id", transferId)
                    put("userEmail", userEmail)
                    put("senderName", if (senderName.isBlank()) "Student User" else senderName)
                    put("accountNumber", "1234567890")
                    put("accountName", "DOE, JANE")
                    put("planName", planName)
                    put("amount", amount)
                    put("referenceCode", if (referenceCode.isBlank()) transferId else referenceCode)
                    put("timestamp", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
                    put("status", "PENDING_VERIFICATION")
                    put("verificationNote", "Submitted. Please send payment verification proof ONLY on WhatsApp to +234 800 000 0001 or +234 8000000002 and wait at least 10 minutes. Note: Transactions outside 6:00 AM to 9:00 PM are verified next business day.")
                }
                val record = IndexedDbRecord(
                    key = "payment_transfers:$transferId",
                    storeName = "payment_transfers",
                    recordKey = transferId,
                    jsonValue = transferJson.toString()
                )
                repository.saveRecord(record)

                PostHogAnalytics.capture(
                    event = "payment_proof_submitted",
                    properties = mapOf(
                        "account_number" to "1234567890",
                        "account_name" to "DOE, JANE",
                        "plan" to planName,
                        "amount" to amount,
                        "reference" to referenceCode
                    )
                )

                onResult(true, "Payment submission received! Send verification proof ONLY on WhatsApp to +234 800 000 0001 or +234 8000000002 and wait at least 10 mins. (Outside 6 AM - 9 PM verified next business day).")
            } catch (e: Exception) {
                onResult(false, "Submission error: ${e.message}")
            }
        }
    }

    fun verifyPaymentTransfer(
        transferId: String,
        targetUserEmail: String,
        approve: Boolean,
        onResult: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val currentRecord = repository.getRecord("payment_transfers", transferId)
                if (currentRecord == null) {
                    onResult(false)
                    return@launch
                }
                val transferJson = JSONObject(currentRecord.jsonValue)
                transferJson.put("status", if (approve) "VERIFIED" else "REJECTED")
                val updatedRecord = currentRecord.copy(jsonValue = transferJson.toString())
                repository.saveRecord(updatedRecord)

                if (approve) {
                    // Manual auto-upgrade of user role to PREMIUM!
                    updateUserRole(targetUserEmail, UserRole.PREMIUM) { }
                }
                onResult(true)
            } catch (e: Exception) {
                onResult(false)
            }
        }
    }

}
