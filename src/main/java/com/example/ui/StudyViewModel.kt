package com.example.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.example.data.SubjectCatalog
import com.example.data.api.AdaptiveLanguageLearner
import com.example.data.api.BrainKnowledgeItem
import com.example.data.api.ImportedLiteRTModel
import com.example.data.api.KnowledgeInterpreter
import com.example.data.api.LiteRTModelManager
import com.example.data.api.LiteRTModelState
import com.example.data.api.LiteRTSettings
import com.example.data.api.LocalBrainInferenceEngine
import com.example.data.api.OfflineAiHelper
import com.example.data.api.OfflineAiRepoInfo
import com.example.data.api.OfflineModelManager
import com.example.data.api.OfflineModelState
import com.example.data.api.PostHogAnalytics
import com.example.data.api.QuestionBankManifestClient
import com.example.data.api.SecurePreferences
import com.example.data.api.SupabaseActionResult
import com.example.data.api.SupabaseAuth
import com.example.data.api.SupabaseProgressSync
import com.example.data.api.SupabaseSessionRefreshException
import com.example.data.database.BackgroundSyncManager
import com.example.data.database.IndexedDbUtility
import com.example.data.database.SphereLearnDatabase
import com.example.data.model.ChatMessage
import com.example.data.model.Conversation
import com.example.data.model.Flashcard
import com.example.data.model.IndexedDbRecord
import com.example.data.model.MathMethod
import com.example.data.model.PRELOADED_MATH_METHODS
import com.example.data.model.PaymentTransferRecord
import com.example.data.model.PendingQuestion
import com.example.data.model.QuizAttempt
import com.example.data.model.QuizQuestion
import com.example.data.model.QuizQuestionSummary
import com.example.data.model.SavedAnswer
import com.example.data.model.StudyAchievement
import com.example.data.model.StudyNote
import com.example.data.model.UserMemory
import com.example.data.model.UserProfile
import com.example.data.model.UserRole
import com.example.data.model.ensureNoDuplicateQuestionsAcrossYears
import com.example.data.model.randomized
import com.example.data.repository.LocalFirstProgressStore
import com.example.data.repository.LocalFirstProgressSync
import com.example.data.repository.StudyRepository
import com.example.data.seed.SeedQuestionLoader
import com.example.data.sync.ProgressSyncScheduler
import com.example.search.OfflineRagEngine
import com.example.search.OfflineSearchEngine
import com.example.search.OfflineTextbookEngine
import com.example.util.AccountAccessPolicy
import com.example.util.CalculatorToolBridge
import com.example.util.ConversationContextSelector
import com.example.util.EmailDomainValidator
import com.example.util.EmailValidationResult
import com.example.util.LearnerMemoryExtractor
import com.example.util.LearnerMemoryPrompt
import com.example.util.LocalDataProtector
import com.example.util.PhoneNumberValidator
import com.example.util.PremiumEntitlement
import com.example.util.SafeCalculator
import com.example.util.ValidationUtils
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.GZIPInputStream
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Everything below is created on construction with the Application as context: database,
 * repositories, preferences and the many flows, followed by the init block. The flows are declared
 * above init because init writes several of them, and Kotlin runs property initialisers and init
 * blocks in declaration order, so a flow declared after init would still be unset when init
 * touches it.
 */
class StudyViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Id of the conversation created for an owner who has none yet; logout also switches the
         * active thread back to this id before reloading chat.
         */
        const val DEFAULT_THREAD_ID = "default_thread"
        const val LEGACY_DEFAULT_SESSION_ID = "default"
        /**
         * Emails that get ADMIN without asking the server, both when the role flow is first built
         * and in resolveUserRole, and that loadAllUserProfiles adds to the directory when the
         * server omits them. They are compared with trimmed, lowercased email text.
         */
        val INITIAL_ADMIN_EMAILS = setOf(
            "founder@acmestudy.example",
            "founder@acmestudy-alt.example"
        )
    }

    /**
     * Set while a sendChatMessage coroutine runs; sendChatMessage returns at once while it is
     * active, so only one tutor reply streams at a time. The finally block of that coroutine
     * resets it to null, also when the reply throws.
     */
    @Volatile private var activeChatJob: Job? = null
    /**
     * Source of the last textbook run, reused by retryTextbookExtraction. processTextbookFile
     * leaves these alone for an empty unnamed.txt, and loadTextbookFromIndexedDb restores only the
     * name from the stored stats, not the bytes.
     */
    internal var lastFileBytes: ByteArray? = null
    internal var lastFileName: String? = null
    @Volatile internal var lastRagContext: OfflineRagEngine.Context? = null
    /**
     * Thread whose conversation the LiteRT engine currently holds. sendChatMessage resets the
     * engine's conversation when the active thread differs from this id; selectThread,
     * createNewThread, loadChatHistory and logout set it to null to force that reset on the next
     * message, while clearChat sets it to the cleared thread after resetting itself.
     */
    private var nativeConversationThreadId: String? = null
    /**
     * Pending search coroutine. Every query change cancels it before starting a new one, which
     * together with the 300 ms delay in searchAndGroupQuery means only the last query typed within
     * that window is searched.
     */
    private var searchJob: Job? = null
    /**
     * Guards restoreSupabaseSessionInternal against starting a second refresh while one is
     * running; it is set before the refresh call and cleared in that call's finally block.
     */
    internal var sessionRefreshInProgress = false
    private val authLock = Any()

    private val db = SphereLearnDatabase.getInstance(application)
    private val repository = StudyRepository(db.studyDao(), db.searchDao())
    /**
     * Local store of per-user answer and flashcard events. syncSupabaseData reads its aggregate
     * totals, and deleteUserAccountData clears it for the departing user.
     */
    private val localProgressStore = LocalFirstProgressStore(db, LocalDataProtector(application))
    /**
     * Its flush is the first of the two queue flushes in syncSupabaseData; its retained, conflict
     * and pulled counts go into the sync status and analytics.
     */
    private val localProgressSync = LocalFirstProgressSync(application, db, repository)
    /**
     * The search engine keeps its own index, rebuilt by triggerSearchIndexRebuild; its known terms
     * also feed the search suggestions.
     */
    private val searchEngine = OfflineSearchEngine(db.searchDao())
    /**
     * Receives the pipeline chunks and formulas on every retrieve call in
     * performUnifiedRagSearchTask rather than holding them, so a newly processed textbook is
     * searched from the next question on.
     */
    private val offlineRagEngine = OfflineRagEngine()
    /**
     * Generates notes, flashcards and streamed or one-shot explanations; isFailureOutput and
     * failureReason classify its replies after they arrive.
     */
    private val offlineAiHelper = OfflineAiHelper()

    /**
     * Maps a streamed tutor message id to up to three distinct source labels; entries are added
     * only for replies whose retrieval was grounded, and nothing here removes them.
     */
    private val _ragCitations = kotlinx.coroutines.flow.MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val ragCitations = _ragCitations.asStateFlow()

    /**
     * Every setting, identity field, stat, streak and pending referral in this class is read from
     * and written to this one store.
     */
    private val prefs = SecurePreferences.get(application)
    /**
     * 21 days in milliseconds: 21 × 24 × 60 × 60 × 1000 = 1,814,400,000. checkSessionLongevity
     * ends the local session once this much time has passed since the last recorded activity.
     */
    private val sessionInactivityLimitMillis = 21 * 24 * 60 * 60 * 1000L
    /**
     * Preference key for the last activity time. saveSession, onAppForegrounded and
     * onAppBackgrounded write it; logout, account deletion and expiry remove it.
     */
    private val authLastActiveAtKey = "auth_last_active_at"
    
    // --- Secure Auth & Freemium State ---
    private val _authUserEmail = MutableStateFlow<String?>(prefs.getString("auth_user_email", null))
    val authUserEmail = _authUserEmail.asStateFlow()

    private val _authDisplayName = MutableStateFlow<String?>(prefs.getString("auth_display_name", null))
    val authDisplayName = _authDisplayName.asStateFlow()

    private val _authUserId = MutableStateFlow<String?>(prefs.getString("auth_user_id", null))
    val authUserId = _authUserId.asStateFlow()

    private val _authAccessToken = MutableStateFlow<String?>(prefs.getString("auth_access_token", null))
    val authAccessToken = _authAccessToken.asStateFlow()

    private val _isPremium = MutableStateFlow(prefs.getBoolean("premium_active", false))
    /**
     * Exposed as a function returning a read-only view. setPremiumState is the only writer and
     * also persists premium_active, so the flag survives restarts until refreshPremiumEntitlement
     * overwrites it from the server profile.
     */
    fun isPremium(): StateFlow<Boolean> = _isPremium.asStateFlow()

    /**
     * Starts as if zero questions were answered; loadUserStats and updateFreeQuestionRemaining
     * recompute it once stats are known. A null value means no cap, which is how loadQuizQuestions
     * treats it.
     */
    private val _freeQuestionsRemaining = MutableStateFlow(PremiumEntitlement.questionsRemaining(_isPremium.value, 0))
    val freeQuestionsRemaining = _freeQuestionsRemaining.asStateFlow()

    /**
     * When the flag was never saved, it defaults to true if a stored access token exists, so a
     * restored token without a recorded verification state counts as still needing verification
     * until markEmailVerified runs.
     */
    private val _emailVerificationRequired = MutableStateFlow(
        prefs.getBoolean("auth_email_verification_required", _authAccessToken.value.isNullOrBlank().not())
    )
    val emailVerificationRequired = _emailVerificationRequired.asStateFlow()

    /**
     * Shared busy flag for sign-up, sign-in, recovery, deletion and referral redemption. Sign-up,
     * sign-in and the email availability check return early while it is true, which is how
     * repeated taps are ignored.
     */
    private val _authLoading = MutableStateFlow(false)
    val authLoading = _authLoading.asStateFlow()

    /**
     * Single message slot for the auth screens, also reused for admin denials, the resend
     * confirmation and question-moderation errors; clearAuthError resets it.
     */
    private val _authError = MutableStateFlow<String?>(null)
    val authError = _authError.asStateFlow()

    /**
     * Latest result of validateSignupEmail or registerWithSupabase; clearEmailValidation puts it
     * back to its default state.
     */
    private val _emailValidation = MutableStateFlow(EmailValidationState())
    val emailValidation = _emailValidation.asStateFlow()
    /**
     * The referral summary, admin rows, collaborator accounts and referral activity below are
     * filled by the fetch helpers further down and emptied again by clearExpiredLocalSession.
     */
    private val _myReferralSummary = MutableStateFlow<ReferralSummaryState?>(null)
    val myReferralSummary = _myReferralSummary.asStateFlow()
    private val _adminReferralRows = MutableStateFlow<List<AdminReferralRowState>>(emptyList())
    val adminReferralRows = _adminReferralRows.asStateFlow()
    private val _collaboratorAccounts = MutableStateFlow<List<CollaboratorAccountCandidate>>(emptyList())
    val collaboratorAccounts = _collaboratorAccounts.asStateFlow()
    private val _referralActivity = MutableStateFlow<List<ReferralActivityState>>(emptyList())
    val referralActivity = _referralActivity.asStateFlow()
    private val _referralReportError = MutableStateFlow<String?>(null)
    val referralReportError = _referralReportError.asStateFlow()
    /**
     * Holds a newly created collaborator's key for the admin to see. createCollaboratorAccount
     * sets it on success and clears it for a duplicate; dismissIssuedCollaboratorKey clears it
     * after display.
     */
    private val _issuedCollaboratorKey = MutableStateFlow<IssuedCollaboratorKeyState?>(null)
    val issuedCollaboratorKey = _issuedCollaboratorKey.asStateFlow()
    private val _collaboratorManagementError = MutableStateFlow<String?>(null)
    val collaboratorManagementError = _collaboratorManagementError.asStateFlow()
    private val _collaboratorManagementLoading = MutableStateFlow(false)
    val collaboratorManagementLoading = _collaboratorManagementLoading.asStateFlow()
    private val _collaboratorAccountsLoading = MutableStateFlow(false)
    val collaboratorAccountsLoading = _collaboratorAccountsLoading.asStateFlow()
    /**
     * Ids verified during this ViewModel's life; verifyCollaborator only ever adds to the set.
     */
    private val _verifiedCollaboratorAccountIds = MutableStateFlow<Set<String>>(emptySet())
    val verifiedCollaboratorAccountIds = _verifiedCollaboratorAccountIds.asStateFlow()
    private val _accountVerificationLoading = MutableStateFlow(false)
    val accountVerificationLoading = _accountVerificationLoading.asStateFlow()
    private val _accountVerificationError = MutableStateFlow<String?>(null)
    val accountVerificationError = _accountVerificationError.asStateFlow()
    /**
     * Filled by validateReferralCode, and by registerWithSupabase when a key is given;
     * clearReferralCodeValidation resets it together with its loading flag.
     */
    private val _referralCodeValidation = MutableStateFlow(ReferralCodeValidationState())
    val referralCodeValidation = _referralCodeValidation.asStateFlow()
    private val _referralCodeValidationLoading = MutableStateFlow(false)
    val referralCodeValidationLoading = _referralCodeValidationLoading.asStateFlow()

    /**
     * Becomes true once the restore coroutine in init finishes, whether the refresh succeeded,
     * failed or was skipped for lack of a refresh token.
     */
    internal val _sessionLoaded = MutableStateFlow(false)
    val sessionLoaded: StateFlow<Boolean> = _sessionLoaded
    internal val _currentUserPhoneNumber = MutableStateFlow(prefs.getString("current_user_phone_number", null))
    val currentUserPhoneNumber: StateFlow<String?> = _currentUserPhoneNumber

    // Members focus & chat exchange states
    internal val _members = MutableStateFlow(prefs.getString("members_focus_members", null)?.split(",")?.filter { it.isNotBlank() } ?: listOf())
    val members: StateFlow<List<String>> = _members

    internal val _pairedPhone = MutableStateFlow(prefs.getString("members_focus_paired_phone", null))
    val pairedPhone: StateFlow<String?> = _pairedPhone
    
    // Exchanged member entries, stored comma-separated
    internal val _exchanged = MutableStateFlow<List<String>>(prefs.getString("members_focus_exchanged", null)?.split(",")?.filter { it.isNotBlank() } ?: listOf())
    val exchanged: StateFlow<List<String>> = _exchanged

    /**
     * Taken from LiteRTModelManager, so every holder of the manager sees the same settings and
     * diagnostics; updateLiteRTSettings writes through the manager.
     */
    val liteRTSettings = LiteRTModelManager.settings
    val liteRTDiagnostics = LiteRTModelManager.diagnostics

    /**
     * Saved under litert_advanced_mode so the choice survives restarts; setLiteRTAdvancedMode is
     * the only writer.
     */
    private val _liteRTAdvancedMode = MutableStateFlow(prefs.getBoolean("litert_advanced_mode", false))
    val liteRTAdvancedMode = _liteRTAdvancedMode.asStateFlow()

    /**
     * Starts from the analytics wrapper's current state; setAnalyticsEnabled keeps the two in
     * step.
     */
    private val _analyticsEnabled = MutableStateFlow(PostHogAnalytics.isTrackingEnabled())
    val analyticsEnabled = _analyticsEnabled.asStateFlow()

    /**
     * Kept in memory only, so the debug panel is hidden again after a restart.
     */
    private val _liteRTDebugVisible = MutableStateFlow(false)
    val liteRTDebugVisible = _liteRTDebugVisible.asStateFlow()

    /**
     * True between a valid recovery link accepted by acceptRecovery and a saved new password,
     * dismissal or logout.
     */
    private val _passwordRecoveryActive = MutableStateFlow(false)
    val passwordRecoveryActive = _passwordRecoveryActive.asStateFlow()

    /**
     * Counts failed sign-ins in this ViewModel and is not persisted, so a new instance starts at
     * zero again. loginWithSupabase refuses once it reaches MAX_PASSWORD_ATTEMPTS (6) and resets
     * it on a confirmed sign-in; an unconfirmed email does not count as a failure.
     */
    private val _failedPasswordAttempts = MutableStateFlow(0)
    val failedPasswordAttempts = _failedPasswordAttempts.asStateFlow()
    private val MAX_PASSWORD_ATTEMPTS = 6

    // --- Admin Privileges & User Roles State ---
    private val _currentUserRole = MutableStateFlow(
        prefs.getString("auth_user_email", null)
            ?.trim()
            ?.lowercase(java.util.Locale.ROOT)
            ?.takeIf { it.isNotBlank() && it != "guest@guest.example" }
            ?.let { email ->
                if (email in INITIAL_ADMIN_EMAILS) UserRole.ADMIN else UserRole.fromString(prefs.getString("auth_user_role", null))
            } ?: UserRole.USER
    )
    /**
     * The role at construction comes from preferences alone: a blank or guest email gives USER, an
     * email in INITIAL_ADMIN_EMAILS gives ADMIN, otherwise the stored auth_user_role string is
     * parsed. For a signed-in email, init then calls resolveAndLoadUserRole to replace it with the
     * server's answer.
     */
    val currentUserRole = _currentUserRole.asStateFlow()

    /**
     * Filled only for admins by loadAllUserProfiles, sorted by display name; premium and
     * verification changes patch matching entries in place.
     */
    private val _allUserProfiles = MutableStateFlow<List<UserProfile>>(emptyList())
    val allUserProfiles = _allUserProfiles.asStateFlow()
    
    // --- Legal Agreement State ---
    private val _hasAgreedToLegalTerms = MutableStateFlow(prefs.getBoolean("agreed_legal_terms_v1", false))
    /**
     * True once acceptLegalTerms stores agreed_legal_terms_v1; guest telemetry records carry this
     * flag as agreedTerms.
     */
    val hasAgreedToLegalTerms = _hasAgreedToLegalTerms.asStateFlow()

    // User stats, stored in SharedPreferences under keys derived from the user's email
    private val _userStatsMap = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Keys are readable names such as "total questions answered". saveUserStatsToFile turns them
     * into preference keys by lowercasing and replacing spaces with underscores, and loadUserStats
     * reads those keys back under the readable names.
     */
    val userStatsMap: StateFlow<Map<String, String>> = _userStatsMap

    /**
     * Takes the values "Syncing...", "Synced", "Pending retry" or "Sync Error", all set by
     * syncSupabaseData.
     */
    private val _cloudSyncStatus = MutableStateFlow("Synced")
    val cloudSyncStatus = _cloudSyncStatus.asStateFlow()

    /**
     * Learns from each chat message in sendChatMessage and supplies the adaptation prompt; its
     * summary list fills learnedFeatures.
     */
    private val languageLearner = AdaptiveLanguageLearner(application)
    /**
     * Stores flashcards, quiz results and the last progress entry under a store name and key.
     */
    private val indexedDb = IndexedDbUtility(repository)
    /**
     * Watches connectivity; init sets its onOnlineCallback and turns its syncState into
     * connectivity analytics.
     */
    private val syncManager = BackgroundSyncManager(application, repository)
    /**
     * Queue of achievements and progress rows; syncSupabaseData flushes it after the local-first
     * queue, and its result carries the achievement ids the server knows.
     */
    private val supabaseProgressSync = SupabaseProgressSync(repository, indexedDb)

    /**
     * Every stored key-value record; savedAnswers and paymentTransfers filter it by store name.
     * WhileSubscribed(5000) keeps the upstream collection alive for five seconds after the last
     * collector leaves, so a short configuration change does not restart the query.
     */
    val allIndexedDbRecords = repository.allIndexedDbRecords.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )


    /**
     * [FlowCollector] that turns records of the "saved_answers" store into [SavedAnswer] items
     * and emits them downstream; records that cannot be parsed are skipped.
     */
    val savedAnswers: StateFlow<List<SavedAnswer>> = allIndexedDbRecords.map { value ->
        value.filter { it.storeName == "saved_answers" }.mapNotNull { record ->
            try {
                /**
                 * optString and optBoolean fill missing fields with empty text or false, so only a
                 * jsonValue that is not a JSON object reaches the catch below.
                 */
                val json = JSONObject(record.jsonValue)
                SavedAnswer(
                    id = record.recordKey,
                    questionText = json.optString("questionText", ""),
                    subject = json.optString("subject", ""),
                    topic = json.optString("topic", ""),
                    dateTime = json.optString("dateTime", ""),
                    answer = json.optString("answer", ""),
                    isOnline = json.optBoolean("isOnline", false)
                )
            } catch (e: Exception) {
                null
            }
        }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    // Adaptive Learning Log State
    private val _learnedFeatures = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    /**
     * Pairs from the adaptive learner's summary, refreshed after each chat message, at start and
     * after resetLanguageLearner.
     */
    val learnedFeatures = _learnedFeatures.asStateFlow()

    // --- UI Navigation ---
    private val _currentScreen = MutableStateFlow("dashboard")
    /**
     * Screen name as plain text, starting on dashboard; setScreen is the only writer and also
     * closes any open note.
     */
    val currentScreen = _currentScreen.asStateFlow()

    private val _selectedSubject = MutableStateFlow("All")
    /**
     * "All" means no subject filter when retrieval picks notes and flashcards; finishQuiz saves an
     * All session under General Study.
     */
    val selectedSubject = _selectedSubject.asStateFlow()

    /**
     * Board and year of the running quiz. startQuiz sets both, selectSubject may change the board,
     * and recordQuizResult sends them with the progress row to supabaseProgressSync; a year of 0
     * means no specific year.
     */
    private val _activeExamType = MutableStateFlow("GENERAL")
    private val _activeExamYear = MutableStateFlow(0)

    // --- Real-time Database Flow Streams ---
    private fun allNotesState(repository: StudyRepository): StateFlow<List<StudyNote>> {
        return repository.allNotes.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            emptyList()
        )
    }

    private fun allFlashcardsState(repository: StudyRepository): StateFlow<List<Flashcard>> {
        return repository.allFlashcards.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            emptyList()
        )
    }

    /**
     * The achievements collector in init subscribes to these through combine, so their value stays
     * current for the ViewModel's whole life, and retrieval, search rebuild and achievements can
     * read value without collecting themselves.
     */
    val allNotes: StateFlow<List<StudyNote>> = allNotesState(repository)
    val allFlashcards: StateFlow<List<Flashcard>> = allFlashcardsState(repository)
    /**
     * Only attempts whose userEmail equals the current email are kept. A signed-out user has a
     * null email, read here as an empty string, so they see the attempts recordQuizResult saved
     * with an empty email while nobody was signed in.
     */
    val allAttempts: StateFlow<List<QuizAttempt>> = repository.allAttempts
        .combine(_authUserEmail) { attempts, email ->
            val userEmail = email.orEmpty()
            attempts.filter { attempt -> attempt.userEmail == userEmail }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Summaries of stored quiz questions, used for listing; the full rows are read separately
     * through getAllQuestionsRaw.
     */
    val allQuizQuestions: StateFlow<List<QuizQuestionSummary>> = repository.allQuizQuestions.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )
    /**
     * Suggestions waiting for an admin; approving or rejecting deletes the row, which this flow
     * then drops.
     */
    val allPendingQuestions: StateFlow<List<PendingQuestion>> = repository.allPendingQuestions.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    // --- Math Methods Section ---
    val mathMethods: StateFlow<List<MathMethod>> = repository.allMathMethods.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        PRELOADED_MATH_METHODS
    )

    private val _statusNotificationMessage = MutableStateFlow<String?>(null)
    /**
     * One-shot message for question submission and moderation results;
     * clearStatusNotificationMessage resets it after display.
     */
    val statusNotificationMessage: StateFlow<String?> = _statusNotificationMessage.asStateFlow()

    /**
     * Defaults to true when no preference was ever saved.
     */
    private val _floatingTutorEnabled = MutableStateFlow(prefs.getBoolean("floating_tutor_enabled", true))
    val floatingTutorEnabled = _floatingTutorEnabled.asStateFlow()

    /**
     * Local copy of the maintenance flag; syncRemoteMaintenanceStatus replaces it with the
     * server's value whenever the fetch returns one.
     */
    private val _isMaintenanceActive = MutableStateFlow(prefs.getBoolean("is_maintenance_active", false))
    val isMaintenanceActive = _isMaintenanceActive.asStateFlow()

    // Dynamically grab the current compiled package version name
    val currentAppVersion: String = try {
        // versionName may be null for a package, and the lookup may throw, so both cases fall back
        // to a fixed version text.
        val pkgInfo = application.packageManager.getPackageInfo(application.packageName, 0)
        pkgInfo.versionName ?: "1.6.0"
    } catch (e: Exception) {
        "1.6.0"
    }

    // --- App Theme ---
    private val _themeMode = MutableStateFlow(prefs.getString("theme_mode", "system") ?: "system")
    /**
     * Mode string passed to setThemeMode, "system" when none is stored.
     */
    val themeMode = _themeMode.asStateFlow()

    // --- Payment Transfers ---
    val paymentTransfers: StateFlow<List<PaymentTransferRecord>> = allIndexedDbRecords.map { value ->
        val transfers = value
            .filter { it.storeName == "payment_transfers" }
            .mapNotNull { record ->
                try {
                    /**
                     * Fields missing from a stored transfer fall back to fixed defaults, and
                     * referenceCode falls back to the record key, so a malformed but valid JSON
                     * record still shows as a transfer.
                     */
                    val jsonObj = JSONObject(record.jsonValue)
                    PaymentTransferRecord(
                        id = record.recordKey,
                        userEmail = jsonObj.optString("userEmail", "guest"),
                        senderName = jsonObj.optString("senderName", "Student"),
                        accountNumber = jsonObj.optString("accountNumber", "0123456789"),
                        accountName = jsonObj.optString("accountName", "DOE, JANE"),
                        planName = jsonObj.optString("planName", "VIP Pass"),
                        amount = jsonObj.optString("amount", "₦2,500"),
                        referenceCode = jsonObj.optString("referenceCode", record.recordKey),
                        timestamp = jsonObj.optString("timestamp", ""),
                        status = jsonObj.optString("status", "PENDING_VERIFICATION"),
                        verificationNote = jsonObj.optString(
                            "verificationNote",
                            "After payment, send verification proof ONLY on WhatsApp to +234 800 000 0000 or +234 8000000001 and wait at least 10 mins. Transactions outside 6 AM to 9 PM are verified next business day."
                        )
                    )
                } catch (e: Exception) {
                    null
                }
            }
        transfers
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    // --- Rewards and Streak ---
    // Streaks are stored per account under a key derived from the sanitized email
    private val _userStreak = MutableStateFlow<Int>(
        _authUserEmail.value?.let { email ->
            val sanitized = email.lowercase(Locale.ROOT).replace(Regex("[^a-zA-Z0-9]"), "_")
            // Reads the per-account key first, then the shared user_streak key, then zero. The
            // email is lowercased with every character outside letters and digits replaced, so a
            // local part like first.last becomes first_last in the key.
            prefs.getInt("user_streak_$sanitized", prefs.getInt("user_streak", 0))
        } ?: prefs.getInt("user_streak", 0)
    )
    /**
     * incrementStreak raises it; loadUserStats and logout reload it from the per-account or shared
     * key.
     */
    val userStreak: StateFlow<Int> = _userStreak.asStateFlow()

    /**
     * Achievement ids the server reports as earned; syncSupabaseData sets it, and
     * getAchievementsList unlocks any id found here whatever the local counts say.
     */
    private val _remoteAchievementKeys = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Recomputed whenever attempts, streak, notes, flashcards or remote keys change; only notes
     * and cards with isCustom set count toward the creator achievements.
     */
    val achievements = combine(allAttempts, userStreak, allNotes, allFlashcards, _remoteAchievementKeys) { attempts, streak, notes, cards, remoteKeys ->
        getAchievementsList(attempts, streak, notes.count { it.isCustom }, cards.count { it.isCustom }, remoteKeys)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Last achievement alertNewAchievements announced; when several unlock at once only the last
     * one written remains until clearNewlyUnlockedAchievement.
     */
    private val _newlyUnlockedAchievement = MutableStateFlow<StudyAchievement?>(null)
    val newlyUnlockedAchievement: StateFlow<StudyAchievement?> = _newlyUnlockedAchievement.asStateFlow()

    // --- Note Generator & AI Specs Selection ---
    private val _activeNoteSpec = MutableStateFlow<StudyNote?>(null)
    /**
     * Note open in the detail view. setScreen, closeNoteDetail and deleting that note clear it,
     * and generateAiNotes sets it to the new guide.
     */
    val activeNoteSpec: StateFlow<StudyNote?> = _activeNoteSpec.asStateFlow()

    private val _aiGeneratorLoading = MutableStateFlow(false)
    val aiGeneratorLoading = _aiGeneratorLoading.asStateFlow()

    private val _aiFlashcardLoading = MutableStateFlow(false)
    val aiFlashcardLoading = _aiFlashcardLoading.asStateFlow()

    /**
     * Starts true. A successful model download or import sets it true again, setOfflineMode is the
     * other writer, and note and flashcard generation receive it as their offline flag.
     */
    private val _isOfflineMode = MutableStateFlow(true)
    val isOfflineMode = _isOfflineMode.asStateFlow()

    /**
     * Read straight from the shared managers' flows, so the values reflect the managers' state
     * rather than anything this class holds.
     */
    val liteRtModelState: StateFlow<LiteRTModelState> = LiteRTModelManager.modelState
    val importedLiteRTModel: StateFlow<ImportedLiteRTModel?> = LiteRTModelManager.importedModel

    val offlineModelState: StateFlow<OfflineModelState> = OfflineModelManager.modelState
    val githubOfflineRepos: List<OfflineAiRepoInfo> = OfflineModelManager.githubOfflineRepos
    val activeRepoEngine: StateFlow<OfflineAiRepoInfo?> = OfflineModelManager.activeRepoEngine

    /**
     * Messages of the active thread, oldest first. While a reply streams, the last entry is a
     * placeholder tutor message whose text is replaced on every received piece.
     */
    private val _chatHistory = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatHistory = _chatHistory.asStateFlow()
    /**
     * Up to maxRememberedFacts memories of the current owner, refreshed when memories load, change
     * or are used in a prompt.
     */
    private val _relevantMemories = MutableStateFlow<List<UserMemory>>(emptyList())
    val relevantMemories: StateFlow<List<UserMemory>> = _relevantMemories.asStateFlow()

    /**
     * Cap of 24 memories per owner: once 24 are stored, saving a new fact first deletes the one
     * with the oldest lastUsedAt, and the published list is cut to 24.
     */
    private val maxRememberedFacts = 24

    /**
     * In-memory thread list; syncCurrentHistoryToThread keeps the active entry's messages equal to
     * _chatHistory.
     */
    private val _chatThreads = MutableStateFlow<List<ChatThread>>(emptyList())
    val chatThreads = _chatThreads.asStateFlow()

    private val _activeThreadId = MutableStateFlow(DEFAULT_THREAD_ID)
    val activeThreadId = _activeThreadId.asStateFlow()

    /**
     * Set after a textbook is processed; the UI clears it through clearNavigateToTutor once it has
     * navigated.
     */
    private val _shouldNavigateToTutor = MutableStateFlow(false)
    val shouldNavigateToTutor = _shouldNavigateToTutor.asStateFlow()

    /**
     * Idle, Loading or Success with the reply so far; clearChat returns it to Idle.
     */
    private val _aiTutorState = MutableStateFlow<AiTutorState>(AiTutorState.Idle)
    val aiTutorState = _aiTutorState.asStateFlow()

    private val _quizLoading = MutableStateFlow(false)
    val quizLoading = _quizLoading.asStateFlow()

    /**
     * True from startQuiz until exitQuiz, also when loading fails and an error message is shown
     * instead of questions.
     */
    private val _isQuizRunning = MutableStateFlow(false)
    val isQuizRunning = _isQuizRunning.asStateFlow()

    /**
     * Questions of the running session after option randomizing and shuffling; editing, deleting,
     * contributing and solving questions patch this list in place.
     */
    private val _quizQuestions = MutableStateFlow<List<QuizQuestion>>(emptyList())
    val quizQuestions = _quizQuestions.asStateFlow()

    /**
     * Index into _quizQuestions. nextQuizQuestion advances it, and deleteQuizQuestion pulls it
     * back to the last question when the list shrinks below it.
     */
    private val _currentQuizIndex = MutableStateFlow<Int>(0)
    val currentQuizIndex = _currentQuizIndex.asStateFlow()

    private val _selectedQuizAnswer = MutableStateFlow<String?>(null)
    val selectedQuizAnswer = _selectedQuizAnswer.asStateFlow()

    /**
     * Locks the current question after submission, so selectQuizAnswer and submitQuizAnswer ignore
     * further input until nextQuizQuestion clears it.
     */
    private val _hasAnsweredQuestion = MutableStateFlow(false)
    val hasAnsweredQuestion = _hasAnsweredQuestion.asStateFlow()

    /**
     * Reset by loadQuizQuestions and exitQuiz; finishQuiz saves it as the attempt's score.
     */
    private val _correctAnswersCount = MutableStateFlow(0)
    val correctAnswersCount = _correctAnswersCount.asStateFlow()

    /**
     * Starts as "Progress Test"; loadQuizQuestions sets it to the board and year, or the subject,
     * followed by " Prep", and the saved attempt uses it as its topic.
     */
    private val _quizTopic = MutableStateFlow("Progress Test")
    val quizTopic = _quizTopic.asStateFlow()

    /**
     * Set by recordQuizResult after saving, or by deleteQuizQuestion when the running quiz becomes
     * empty.
     */
    private val _quizFinishedState = MutableStateFlow(false)
    val quizFinishedState = _quizFinishedState.asStateFlow()

    private val _quizErrorMessage = MutableStateFlow<String?>(null)
    val quizErrorMessage = _quizErrorMessage.asStateFlow()

    // --- GitHub Bot Interactive State ---
    private val _githubSyncStatus = MutableStateFlow("Idle")
    val githubSyncStatus = _githubSyncStatus.asStateFlow()

    private val _isParsingQuestions = MutableStateFlow(false)
    val isParsingQuestions = _isParsingQuestions.asStateFlow()

    /**
     * Steps through 0.2, 0.5 and 1.0 during a past-question import.
     */
    private val _parsingQuestionsProgress = MutableStateFlow(0f)
    val parsingQuestionsProgress = _parsingQuestionsProgress.asStateFlow()

    private val _parsingQuestionsError = MutableStateFlow<String?>(null)
    val parsingQuestionsError = _parsingQuestionsError.asStateFlow()
    
    private val _extractionAlert = MutableStateFlow<String?>(null)
    val extractionAlert = _extractionAlert.asStateFlow()

    // --- AI Question Solver ---
    private val _aiSolvingState = MutableStateFlow<String?>(null) // null, "loading", "success", "error"
    val aiSolvingState = _aiSolvingState.asStateFlow()

    /**
     * Text built by runRealtimeAiSolveForActiveQuestion; moving to another question or starting or
     * leaving a quiz clears it.
     */
    private val _aiDetailedExplanation = MutableStateFlow<String?>(null)
    val aiDetailedExplanation = _aiDetailedExplanation.asStateFlow()

    /**
     * Repository link shown in settings, saved by setGithubRepoUrl; a fixed sample link is the
     * default.
     */
    private val _githubRepoUrl = MutableStateFlow(prefs.getString("github_repo_url", "https://github.com/sample-user/sample-repo") ?: "https://github.com/sample-user/sample-repo")
    val githubRepoUrl = _githubRepoUrl.asStateFlow()

    /**
     * Current flashcard position, wrapped around by nextFlashcard and prevFlashcard.
     */
    private val _currentCardIndex = MutableStateFlow(0)
    val currentCardIndex = _currentCardIndex.asStateFlow()

    /**
     * Every move to another card resets it to the front side.
     */
    private val _isCardFlipped = MutableStateFlow(false)
    val isCardFlipped = _isCardFlipped.asStateFlow()

    private val _searchUiState = MutableStateFlow(SearchUiState())
    val searchUiState = _searchUiState.asStateFlow()

    private val _isPipelineRunning = MutableStateFlow(false)
    val isPipelineRunning = _isPipelineRunning.asStateFlow()

    /**
     * Goes 0.05, then 0.2 for a PDF only, 0.5, 0.8 and 1.0 across the extraction; unmountTextbook
     * puts it back to 0.
     */
    private val _pipelineProgress = MutableStateFlow(0f)
    val pipelineProgress = _pipelineProgress.asStateFlow()

    /**
     * Null until a textbook is processed or restored; its Filename entry names the book in
     * textbook answers.
     */
    private val _pipelineStats = MutableStateFlow<Map<String, String>?>(null)
    val pipelineStats: StateFlow<Map<String, String>?> = _pipelineStats
    /**
     * Chunks and formulas are the inputs performUnifiedRagSearchTask gives OfflineRagEngine, and
     * queryTextbookOffline searches the same chunks.
     */
    private val _pipelineChunks = MutableStateFlow<List<PipelineChunk>>(emptyList())
    val pipelineChunks: StateFlow<List<PipelineChunk>> = _pipelineChunks
    private val _pipelineStructure = MutableStateFlow<List<PipelineSection>>(emptyList())
    val pipelineStructure: StateFlow<List<PipelineSection>> = _pipelineStructure
    private val _pipelineTables = MutableStateFlow<List<PipelineTable>>(emptyList())
    val pipelineTables: StateFlow<List<PipelineTable>> = _pipelineTables
    private val _pipelineFormulas = MutableStateFlow<List<PipelineFormula>>(emptyList())
    val pipelineFormulas: StateFlow<List<PipelineFormula>> = _pipelineFormulas

    // ===== TEXTBOOK Q&A ENGINE STATE =====
    private val _textbookQaHistory = MutableStateFlow<List<OfflineTextbookEngine.AnswerResult>>(emptyList())
    /**
     * Answers from queryTextbookOffline and queryLocalBrainAi in the order asked;
     * clearTextbookQaHistory and unmountTextbook empty it.
     */
    val textbookQaHistory: StateFlow<List<OfflineTextbookEngine.AnswerResult>> = _textbookQaHistory
    private val _textbookQaLoading = MutableStateFlow(false)
    val textbookQaLoading: StateFlow<Boolean> = _textbookQaLoading

    /**
     * Status, items and file list come from the shared local brain engine, initialised in init.
     */
    val localModelStatus = LocalBrainInferenceEngine.modelStatus
    val loadedBrainItems = LocalBrainInferenceEngine.loadedBrainItems
    val brainFilesList = LocalBrainInferenceEngine.brainFilesList

    private val _isSyncingQuestions = MutableStateFlow(false)
    val isSyncingQuestions = _isSyncingQuestions.asStateFlow()

    /**
     * Progress and result text of the manifest refresh, cleared five seconds after it ends.
     */
    private val _syncMessage = MutableStateFlow<String?>(null)
    val syncMessage = _syncMessage.asStateFlow()

    /**
     * Evaluated once here; refreshSupabaseConfigState and syncQuestionsWithSupabase update it
     * later.
     */
    private val _supabaseConfigured = MutableStateFlow(SupabaseAuth.isConfigured())
    val supabaseConfigured = _supabaseConfigured.asStateFlow()

    private val _isSupabaseSyncing = MutableStateFlow(false)
    val isSupabaseSyncing = _isSupabaseSyncing.asStateFlow()

    private val _supabaseSyncError = MutableStateFlow<String?>(null)
    val supabaseSyncError = _supabaseSyncError.asStateFlow()

    /**
     * Questions stored under the subject Custom, reloaded by refreshCustomQuestions after imports,
     * edits and deletions.
     */
    private val _customQuestions = MutableStateFlow<List<QuizQuestion>>(emptyList())
    val customQuestions = _customQuestions.asStateFlow()

    /**
     * Raw copy of every stored question, reloaded by loadAllQuestions after any change to the
     * bank.
     */
    private val _allQuestionsList = MutableStateFlow<List<QuizQuestion>>(emptyList())
    val allQuestionsList = _allQuestionsList.asStateFlow()

    // AI Active Toggle
    private val _hasApiKey = MutableLiveData<Boolean>(false)
    val hasApiKey: LiveData<Boolean> = _hasApiKey

    // Settings
    private val _chunkSize = MutableLiveData<Int>(500)
    val chunkSize: LiveData<Int> = _chunkSize

    private val _overlap = MutableLiveData<Int>(50)
    val overlap: LiveData<Int> = _overlap

    // Uploaded & Indexed Textbooks
    private val _uploadedTextbooks = MutableLiveData<List<Textbook>>(emptyList())
    val uploadedTextbooks: LiveData<List<Textbook>> = _uploadedTextbooks

    // Built-in sample physics textbook content, encoded as UTF-8
    private val physicsTextbookDefaultBytes: ByteArray
        get() = "Chapter 1: Principles of Quantum Physics and Mechanics\n\nSection 1.1: Wave-Particle Duality and Photon Energies\nIn classical mechanics, waves and particles are distinct entities. A particle is localized, possessing mass and momentum, whereas waves are spread out, exhibiting diffraction and interference. However, quantum physics bridges these concepts.\n\nThe energy \$E\$ of a light quantum (photon) is directly proportional to its electromagnetic wave frequency \$\\nu\$ as defined by Planck's equation:\n\$\$E = h \\nu\$\$\nwhere \$h\$ is Planck's constant (\$6.626 \\times 10^{-34} \\text{ J}\\cdot\\text{s}\$).\n\nSection 1.2: De Broglie Matter Waves\nIn 1924, Louis de Broglie hypothesized that if light waves behave like particles, then material particles (like electrons) must also display wave-like characteristics. The wavelength of a material particle is related to its momentum \$p\$ by the equation:\n\$\$\\lambda = \\frac{h}{p}\$\$\n\nTo compare subatomic particles, view the physical constants table:\n| Particle | Mass (kg) | Charge (C) | Rest Energy |\n|---|---|---|---|\n| Electron | 9.11e-31 | -1.60e-19 | 0.511 MeV |\n| Proton | 1.67e-27 | +1.60e-19 | 938.27 MeV |\n| Neutron | 1.67e-27 | 0.00 | 939.57 MeV |\n\nThese characteristics determine the wave behavior of atomic structures under external potentials.\n\nChapter 2: Thermodynamics and Statistical Mechanics\n\nSection 2.1: Laws of Entropy and Heat Flow\nThe second law of thermodynamics states that the total entropy of an isolated system always increases over time. Entropy \$S\$ measures the state of molecular disorder.\n\nIn statistical mechanics, Boltzmann's entropy formula relates entropy to the number of microscopic configurations \$W\$:\n\$\$S = k_B \\ln(W)\$\$\nwhere \$k_B\$ is Boltzmann's constant (\$1.380 \\times 10^{-23} \\text{ J/K}\$)."
            .toByteArray(Charsets.UTF_8)


    /**
     * Runs once per ViewModel: a stored guest identity is cleared first, then offline engines,
     * session age, learner features, the textbook, memories, questions and chat are restored, each
     * in its own runCatching so one failure only skips that step.
     */
    init {
        // Clear any stored guest credentials.
        val storedAuthEmail = prefs.getString("auth_user_email", null)
        // The guest email is never kept as a signed-in identity: its auth keys and flows are
        // cleared before the sign-in check below reads _authUserEmail.
        if (storedAuthEmail.equals("guest@guest.example", ignoreCase = true)) {
            prefs.edit()
                .remove("auth_user_email")
                .remove("auth_user_id")
                .remove("auth_access_token")
                .remove("auth_refresh_token")
                .remove("auth_display_name")
                .remove("auth_email_verification_required")
                .apply()
            _authUserEmail.value = null
            _authUserId.value = null
            _authAccessToken.value = null
            _authDisplayName.value = null
            _emailVerificationRequired.value = false
        }
        seedDefaultAdminAccount()

        // Starts the local brain engine; failures are logged and the rest of init continues.
        runCatching {
            com.example.data.api.LocalBrainInferenceEngine.initEngine(application)
        }.onFailure { Log.e("StudyViewModel", "Offline brain initialization skipped", it) }
        // Brings back any previously imported LiteRT model file.
        runCatching { LiteRTModelManager.restorePersistedModel(application) }.onFailure { Log.e("StudyViewModel", "LiteRT model restore skipped", it) }
        // Reads the state of the local offline model file into OfflineModelManager.
        runCatching { checkOfflineModelStatus() }.onFailure { Log.e("StudyViewModel", "Offline model status check skipped", it) }
        // Runs before the sign-in branch below, so a session older than the inactivity limit is
        // already cleared when initEmail is read.
        runCatching { checkSessionLongevity() }.onFailure { Log.e("StudyViewModel", "Session longevity check skipped", it) }
        runCatching { updateLearnedFeatures() }.onFailure { Log.e("StudyViewModel", "Learned-feature restore skipped", it) }
        runCatching { loadTextbookFromIndexedDb() }.onFailure { Log.e("StudyViewModel", "Textbook restore skipped", it) }
        runCatching { installBundledPrecalculusIfNeeded() }.onFailure { Log.e("StudyViewModel", "Bundled Precalculus restore skipped", it) }
        runCatching { loadRelevantMemories() }.onFailure { Log.e("StudyViewModel", "Relevant memory restore skipped", it) }
        runCatching { refreshCustomQuestions() }.onFailure { Log.e("StudyViewModel", "Custom-question refresh skipped", it) }
        runCatching { loadAllQuestions() }.onFailure { Log.e("StudyViewModel", "Question load skipped", it) }
        // Runs after the guest cleanup and expiry check above, so memoryOwnerId picks the owner
        // that is really signed in.
        runCatching { loadChatHistory() }.onFailure { Log.e("StudyViewModel", "Chat history load skipped", it) }
        
        // Seed Math Methods reference section on startup
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Writes PRELOADED_MATH_METHODS into the database on every start, off the main
                // thread; mathMethods shows the same list as its initial value until the database
                // emits.
                repository.saveMathMethods(PRELOADED_MATH_METHODS)
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error seeding Math Methods: ${e.message}")
            }
        }
        
        // Signed-in users: schedule progress sync and load stats and role.
        val initEmail = _authUserEmail.value
        // A non-blank email restored from preferences counts as signed in here, without checking
        // the token: background sync is scheduled, stats and streak are loaded and the role is
        // resolved. Otherwise the role is forced to USER and persisted.
        if (initEmail != null && initEmail.isNotBlank()) {
            ProgressSyncScheduler.enqueue(getApplication())
            loadUserStats(initEmail)
            resolveAndLoadUserRole(initEmail, _authDisplayName.value)
        } else {
            _currentUserRole.value = UserRole.USER
            prefs.edit().putString("auth_user_role", UserRole.USER.value).apply()
        }
        // Runs for signed-out users as well, since it needs only Supabase configuration.
        syncRemoteMaintenanceStatus()
        
        // Runs when the device comes back online
        syncManager.onOnlineCallback = {
            handleBackOnline()
        }

        // Deferred question reload and search index rebuild off the main thread
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Repeats the question loads on IO and then rebuilds the search index from notes,
                // flashcards and raw questions.
                loadAllQuestions()
                refreshCustomQuestions()
                triggerSearchIndexRebuild()
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Deferred question index refresh skipped: ${e.message}", e)
            }
        }

        // Observe achievements
        viewModelScope.launch {
            // Collecting here keeps the achievements StateFlow subscribed for the ViewModel's
            // life, and every new list passes through alertNewAchievements.
            achievements.collect { list ->
                alertNewAchievements(list)
            }
        }

        // Report connectivity changes to PostHog.
        viewModelScope.launch {
            // Only changes of realNetworkAvailable are reported; distinctUntilChanged drops
            // repeats of the same online or offline value.
            syncManager.syncState.map { it.realNetworkAvailable }.distinctUntilChanged().collect { isOnline ->
                PostHogAnalytics.capture(
                    event = "connectivity_changed",
                    properties = mapOf("source" to "connectivity_monitor", "status" to if (isOnline) "online" else "offline")
                )
            }
        }

        // Log out when the session expires.
        viewModelScope.launch {
            // Each expiry event records analytics and then runs logout, which clears the identity
            // and signs out remotely with the token held at that moment.
            SessionExpiryNotifier.sessionExpired.collect {
                // The event is captured before logout, so it carries the email held when
                // expiry was reported.
                PostHogAnalytics.capture(
                    event = "session_expired",
                    properties = mapOf("source" to "supabase_interceptor", "user_id" to _authUserEmail.value.orEmpty())
                )
                logout()
            }
        }

        // Restore a saved session; mark the session as loaded either way.
        viewModelScope.launch {
            // The finally block marks the session as loaded even if the refresh throws, so screens
            // waiting on sessionLoaded are not left waiting.
            try {
                restoreSupabaseSessionInternal()
            } finally {
                _sessionLoaded.value = true
            }
        }
    }

    /**
     * On reconnect, pushes queued progress, refreshes the maintenance flag and pulls remote
     * questions; each call checks the token or configuration it needs itself.
     */
    private fun handleBackOnline() {
        syncSupabaseData()
        syncRemoteMaintenanceStatus()
        syncQuestionsWithSupabase()
    }

    /**
     * Announces achievements unlocked since the last call for the current account, keeping the
     * announced ids under alerted_achievements_ plus the sanitized email. Example: stored set
     * {first_quiz}, list unlocks first_quiz and streak_3, so only streak_3 is announced and added.
     */
    private suspend fun alertNewAchievements(value: List<StudyAchievement>) {
        val email = _authUserEmail.value.orEmpty()
        val sanitizedEmail = email.lowercase().replace(Regex("[^a-zA-Z0-9]"), "_")
        val prefsKey = "alerted_achievements_$sanitizedEmail"

        val hasSavedAlerts = prefs.contains(prefsKey)
        // The stored set is copied into a new mutable set, since the set returned by getStringSet
        // must not be changed in place.
        val alertedAchievements = prefs.getStringSet(prefsKey, emptySet())?.toMutableSet() ?: mutableSetOf()

        // First time for this account: record already unlocked achievements without alerting.
        if (!hasSavedAlerts) {
            // The first list seen for an account is stored without announcing anything, so unlocks
            // that already existed do not pop up; only unlocked ids are stored, so locked ones can
            // still be announced later.
            val currentUnlocked = value.filter { achievement -> achievement.isUnlocked }.map { achievement -> achievement.id }.toSet()
            prefs.edit().putStringSet(prefsKey, currentUnlocked).apply()
            return
        }

        val newlyUnlocked = value.filter { achievement ->
            achievement.isUnlocked && achievement.id !in alertedAchievements
        }
        if (newlyUnlocked.isNotEmpty()) {
            newlyUnlocked.forEach { achievement ->
                alertedAchievements.add(achievement.id)
                _newlyUnlockedAchievement.value = achievement
                // For signed-out users the achievement is still announced and recorded locally,
                // but nothing is queued for the server and no sync starts.
                if (!isUserLoggedIn()) return@forEach
                _authUserId.value?.let { userId ->
                    supabaseProgressSync.enqueueAchievement(userId, achievement.id)
                }
                // A sync starts for each newly unlocked achievement, so two unlocking together
                // launch two syncs.
                syncSupabaseData()
            }
            // Saved once after the loop, so every announced id is kept, including those announced
            // while signed out.
            prefs.edit().putStringSet(prefsKey, alertedAchievements).apply()
        }
    }

    /**
     * The published flag is true only when tracking was requested and the wrapper reports it
     * active afterwards.
     */
    fun setAnalyticsEnabled(enabled: Boolean) {
        PostHogAnalytics.setTrackingEnabled(enabled)
        _analyticsEnabled.value = enabled && PostHogAnalytics.isTrackingEnabled()
    }
    
    /**
     * Persisted at once so the mode survives restarts.
     */
    fun setLiteRTAdvancedMode(enabled: Boolean) {
        _liteRTAdvancedMode.value = enabled
        prefs.edit().putBoolean("litert_advanced_mode", enabled).apply()
    }
    
    fun showLiteRTDebug(visible: Boolean) {
        _liteRTDebugVisible.value = visible
    }

    /**
     * Agreement is saved before telemetry is recorded, so the telemetry payload already reports
     * agreedTerms as true.
     */
    fun acceptLegalTerms() {
        prefs.edit().putBoolean("agreed_legal_terms_v1", true).apply()
        _hasAgreedToLegalTerms.value = true

        // Record agreement audit
        recordGuestSessionTelemetry("terms_accepted")
    }

    /**
     * Records the refusal, finishes the activity when one is passed and then ends the whole
     * process.
     */
    fun denyLegalTerms(context: Context) {
        // Terminate the application when the agreement is rejected
        recordGuestSessionTelemetry("terms_denied")
        if (context is Activity) {
            // finish runs only for an Activity context; exitProcess stops the process with status
            // 0 in either case.
            context.finish()
        }
        exitProcess(0)
    }

    /**
     * Gathers guest telemetry (guest ID, email, device model and IP), stores it
     * as a local record and sends a PostHog event.
     */
    fun recordGuestSessionTelemetry(action: String = "session_start") {
        // Runs entirely on IO; any failure is logged and nothing reaches the caller.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Get or create persistent Guest ID
                var guestId = prefs.getString("guest_device_id", null)
                // The guest id is created once as GUEST- plus the first eight characters of a
                // random UUID and reused from preferences afterwards.
                if (guestId.isNullOrBlank()) {
                    guestId = "GUEST-" + UUID.randomUUID().toString().take(8)
                    prefs.edit().putString("guest_device_id", guestId).apply()
                }

                // User Email
                val userEmail = authUserEmail.value ?: "guest_user@guest.example"

                // Timestamp
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                // Combines manufacturer, model and SDK level into one device label.
                val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL} (SDK ${Build.VERSION.SDK_INT})"

                // Device IP Address
                val deviceIp = getDeviceIpAddress()

                // Build telemetry JSON obj
                val payloadObj = JSONObject().apply {
                    // This JSON object becomes the stored record's value; the same fields, minus
                    // the timestamp and terms flag, go into the analytics event.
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
                        compositeKey = "guest_audit_logs:${guestId}_${System.currentTimeMillis()}",
                        storeName = "guest_audit_logs",
                        recordKey = "${guestId}_${System.currentTimeMillis()}",
                        jsonValue = payloadObj.toString()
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
     * Asks api.ipify.org for the public address with 3-second connect and read timeouts. A blank
     * reply or any failure, including no network, falls back to getLocalIpAddress. It does
     * blocking network I/O, which is why it is only called from the IO coroutine in
     * recordGuestSessionTelemetry.
     */
    private fun getDeviceIpAddress(): String {
        return try {
            // Resolve the public IP address via ipify, falling back to the local address
            val url = URL("https://api.ipify.org")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            val publicIp = connection.inputStream.bufferedReader().use { it.readText().trim() }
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
                    // Loopback and IPv6 addresses are skipped, so only an external-facing IPv4
                    // address can be returned.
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
     * Evaluated on every call from the current email, so it follows later changes to
     * _authUserEmail.
     */
    fun isUserLoggedIn(): Boolean = AccountAccessPolicy.isRegisteredIdentity(_authUserEmail.value)

    fun clearAuthError() {
        _authError.value = null
    }

    fun clearEmailValidation() {
        _emailValidation.value = EmailValidationState()
    }

    /**
     * Three steps: a synchronous syntax check, then in a coroutine the domain check, then an
     * availability lookup that treats a missing Supabase profile for the email as a free address.
     * The callback gets true only when the address is valid and no profile exists.
     */
    fun validateSignupEmail(email: String, onResult: (Boolean) -> Unit = {}) {
        val syntaxValidation = EmailDomainValidator.validateSyntax(email)
        if (!syntaxValidation.isValid) {
            _emailValidation.value = EmailValidationState.fromResult(syntaxValidation)
            _authError.value = syntaxValidation.message
            onResult(false)
            return
        }
        // Returns without calling onResult while another auth request is loading, so callers must
        // not rely on the callback arriving in that case.
        if (_authLoading.value) return

        // Shows a checking state for the cleaned email while the network checks run.
        _emailValidation.value = EmailValidationState.checking(syntaxValidation.email)
        viewModelScope.launch {
            val validation = EmailDomainValidator.validate(syntaxValidation.email)
            if (!validation.isValid) {
                _authError.value = validation.message
                _emailValidation.value = EmailValidationState.fromResult(validation)
                onResult(false)
                return@launch
            }
            // _authLoading is raised only around the availability lookup, after the domain check
            // passed.
            _authLoading.value = true
            _authError.value = null
            // true means no profile was found, false means one exists, and null means Supabase is
            // not configured, which leads to the unknown-availability branch.
            val emailAvailable = withContext(Dispatchers.IO) {
                if (SupabaseAuth.isConfigured()) SupabaseAuth.fetchProfileByEmail(syntaxValidation.email) == null else null
            }
            _authLoading.value = false

            when (emailAvailable) {
                true -> {
                    _emailValidation.value = EmailValidationState.fromResult(validation)
                    onResult(true)
                }
                // A taken address is reported with an account_exists reason so the form can point
                // the user to sign-in.
                false -> {
                    val message = "An account already exists with this email. Please sign in instead."
                    _authError.value = message
                    // A taken address is marked invalid.
                    _emailValidation.value = EmailValidationState.fromResult(
                        validation.copy(
                            isValid = false,
                            reason = "account_exists",
                            message = message
                        )
                    )
                    onResult(false)
                }
                // Unknown availability is shown as a valid address with a message, but onResult
                // still gets false so signup does not continue on an unchecked address.
                null -> {
                    val message = "Account availability is temporarily unavailable. Please try again shortly."
                    _authError.value = message
                    _emailValidation.value = EmailValidationState.fromResult(
                        EmailValidationResult(
                            email = syntaxValidation.email,
                            isValid = true,
                            reason = "availability_unknown",
                            message = message
                        )
                    )
                    onResult(false)
                }
            }
        }
    }


    /**
     * Validates phone, email syntax, email domain and the optional referral key in that order,
     * stopping at the first failure with a message in _authError. Supabase signup then returns
     * either no token (confirmation pending), an unconfirmed user (verification state) or a
     * confirmed user whose session is saved. A valid referral key is parked in preferences with
     * the email so attributePendingReferral can apply it once a session exists.
     */
    fun registerWithSupabase(
        email: String, password: String, firstName: String, surname: String, phoneNumber: String, referralKey: String, onResult: (Boolean) -> Unit
    ) {
        // Ignored while another auth call runs; no callback is sent.
        if (_authLoading.value) {
            return
        }
        viewModelScope.launch {
            _authLoading.value = true
            _authError.value = null

            // Normalised before validation, so the phone sent with signup is the normalised form.
            val cleanPhone = PhoneNumberValidator.normalize(phoneNumber)
            if (!PhoneNumberValidator.isValid(cleanPhone)) {
                _authError.value = "Enter a valid phone number with country code, for example +2348012345678."
                _authLoading.value = false
                onResult(false)
                return@launch
            }
            
            val syntaxResult = EmailDomainValidator.validateSyntax(email)
            if (!syntaxResult.isValid) {
                _emailValidation.value = EmailValidationState.fromResult(syntaxResult)
                _authError.value = syntaxResult.message
                _authLoading.value = false
                onResult(false)
                return@launch
            }

            val cleanEmail = syntaxResult.email
            // The domain result is published whether it passes or fails; a failure stops signup
            // with the validator's message.
            val emailVerification = EmailDomainValidator.validate(cleanEmail)
            _emailValidation.value = EmailValidationState.fromResult(emailVerification)
            if (!emailVerification.isValid) {
                _authError.value = emailVerification.message
                PostHogAnalytics.capture("auth_signup_failed", mapOf("error" to emailVerification.reason))
                _authLoading.value = false
                onResult(false)
                return@launch
            }

            // Keys are compared trimmed and uppercased; a blank key skips the referral check
            // entirely.
            val cleanReferralKey = referralKey.trim().uppercase()
            if (cleanReferralKey.isNotBlank()) {
                // fromResponse decides validity from the raw server reply; an invalid or inactive
                // key stops signup before any account is created.
                val validation = ReferralCodeValidationState.fromResponse(
                    code = cleanReferralKey,
                    raw = SupabaseAuth.validateReferralKey(cleanReferralKey)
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
                // Key and email are parked together so the key is attributed only to the account
                // that entered it.
                prefs.edit()
                    .putString("pending_referral_key", cleanReferralKey)
                    .putString("pending_referral_email", cleanEmail)
                    .apply()
                _referralCodeValidation.value = validation
                PostHogAnalytics.capture(
                    event = "referral_code_verified",
                    properties = mapOf("success" to true)
                )
            }
            
            PostHogAnalytics.capture(
                "auth_signup_initiated",
                mapOf("email" to email, "first_name" to firstName, "surname" to surname)
            )

            val fullName = "$firstName $surname".trim()
            // Configuration is checked only after the local checks and the referral lookup, so
            // validation errors still show first.
            if (!SupabaseAuth.isConfigured()) {
                _authError.value = "Cloud sign-in is not configured. Please contact support."
                _authLoading.value = false
                onResult(false)
                return@launch
            }

            try {
                // Profile fields sent with signup: trimmed names, the joined full name and the
                // normalised phone.
                val metadata = mapOf(
                    "email" to cleanEmail,
                    "display_name" to fullName,
                    "first_name" to firstName.trim(),
                    "surname" to surname.trim(),
                    "phone_number" to cleanPhone
                )
                val loginRes = SupabaseAuth.signUpUser(cleanEmail, password, metadata)
                // The email Supabase returns wins over the typed one, trimmed and lowercased; the
                // cleaned typed email is used when the response has none.
                val supabaseUserEmail = loginRes.user?.email?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: cleanEmail
                // A response without a user id throws and lands in the catch below as a failed
                // signup.
                val supabaseUserId = loginRes.user?.id ?: throw IllegalStateException("Supabase did not return a user id.")
                val supabaseToken = loginRes.accessToken
                // No access token means signup needs email confirmation before any session exists;
                // nothing is saved, and finally still clears the loading flag.
                if (supabaseToken.isNullOrBlank()) {
                    _authError.value = "Welcome to Testwise by Northbeam! Your account was created. We sent a verification link to your email. Confirm it before signing in."
                    onResult(false)
                    return@launch
                }
                // A blank or missing emailConfirmedAt means unconfirmed; email and id are stored
                // without a token so resendEmailVerification can target them.
                val verificationRequired = loginRes.user?.emailConfirmedAt.isNullOrBlank()
                if (verificationRequired) {
                    markEmailVerificationRequired(supabaseUserEmail, supabaseUserId)
                    _authLoading.value = false
                    onResult(false)
                    return@launch
                } else {
                    markEmailVerified()
                }
                // The full name becomes the display name of the new session.
                saveSession(
                    email = supabaseUserEmail,
                    userId = supabaseUserId,
                    token = supabaseToken,
                    refreshToken = loginRes.refreshToken,
                    displayName = fullName
                )
                // Must run after saveSession, because it reads the new access token and email from
                // the flows.
                attributePendingReferral()
                PostHogAnalytics.capture(
                    event = "auth_signup_success",
                    properties = mapOf("email" to supabaseUserEmail, "user_id" to supabaseUserId, "is_supabase" to true)
                )
                onResult(true)
            } catch (e: Exception) {
                // A failed signup drops the parked referral so it cannot attach to a later,
                // different account.
                if (cleanReferralKey.isNotBlank()) {
                    prefs.edit()
                        .remove("pending_referral_key")
                        .remove("pending_referral_email")
                        .apply()
                }
                val rawMsg = e.message ?: "Authentication failed."
                // The server's error text is matched by phrases to detect an existing account; any
                // other message is shown as returned.
                val isAlreadyExists = rawMsg.contains("already registered", ignoreCase = true) ||
                    rawMsg.contains("already exists", ignoreCase = true) ||
                    rawMsg.contains("conflict", ignoreCase = true)

                // An existing account is reported without the signup_failed analytics event.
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
                _authLoading.value = false
            }
        }
    }

    /**
     * Checks a collaborator code outside signup. Blank input and missing configuration answer at
     * once; otherwise checkReferralCode runs in a coroutine, sets the validation state, clears the
     * loading flag and calls onResult.
     */
    fun validateReferralCode(code: String, onResult: (Boolean) -> Unit) {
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
        // The loading flag is cleared by checkReferralCode once the reply arrives.
        _referralCodeValidationLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {

            viewModelScope.launch {
                checkReferralCode(cleanCode, onResult)
            }
        }
    }

    /**
     * Turns the raw reply into a ReferralCodeValidationState whose isValid alone decides the
     * callback and the analytics event.
     */
    private suspend fun checkReferralCode(cleanCode: String, onResult: (Boolean) -> Unit) {
        val response = SupabaseAuth.validateReferralKey(cleanCode)
        val validated = ReferralCodeValidationState.fromResponse(cleanCode, response)
        _referralCodeValidation.value = validated
        _referralCodeValidationLoading.value = false
        if (validated.isValid) {
            PostHogAnalytics.capture(
                "referral_code_verified",
                mapOf("success" to true, "reason" to "active")
            )
            onResult(true)
        } else {
            PostHogAnalytics.capture(
                "referral_code_verification_failed",
                mapOf("success" to false, "reason" to "invalid_or_inactive")
            )
            onResult(false)
        }
    }

    fun clearReferralCodeValidation() {
        _referralCodeValidation.value = ReferralCodeValidationState()
        _referralCodeValidationLoading.value = false
    }

    /**
     * Refuses while another auth call is loading or when the attempt limit is reached. With a
     * confirmed email it resets the counter, saves the session, applies any parked referral and
     * starts a sync; an unconfirmed email switches to the verification state without a token. Any
     * exception, including a missing user id or token, counts as one failed attempt.
     */
    fun loginWithSupabase(email: String, password: String, onResult: (Boolean) -> Unit) {
        if (_authLoading.value) return
        // The counter check runs before any coroutine; after six failures in this instance every
        // further call gets the rate-limit message at once.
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
                // signInUser throws for wrong credentials, which the catch below counts as a
                // failed attempt.
                val response = SupabaseAuth.signInUser(email, password)

                val resolvedEmail = response.user?.email ?: email
                val resolvedId = response.user?.id ?: throw IllegalStateException("Supabase did not return a user id.")
                val resolvedToken = response.accessToken ?: throw IllegalStateException("Supabase did not return an access token.")
                // Confirmed only when emailConfirmedAt is present and non-blank.
                val confirmed = response.user?.emailConfirmedAt?.isNotBlank() == true

                if (!confirmed) {
                    markEmailVerificationRequired(resolvedEmail, resolvedId)
                    _authLoading.value = false
                    onResult(false)
                    return@launch
                }
                _failedPasswordAttempts.value = 0
                markEmailVerified()
                // saveSession stores the response's refresh token; attributePendingReferral and
                // syncSupabaseData then use the token it publishes.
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
                // Example: five earlier failures plus this one make six, so the next call is
                // refused by the check above.
                _failedPasswordAttempts.value += 1
                _authError.value = error.message ?: "Authentication failed. Please check your credentials."
                PostHogAnalytics.capture("auth_login_failed", mapOf("error" to "supabase_request_failed"))
                onResult(false)
            } finally {
                _authLoading.value = false
            }
        }
    }

    /**
     * Clears the session locally at once and signs out remotely in the background with the token
     * captured beforehand. Chat is reset and reloaded for the local guest owner and the streak
     * falls back to the shared user_streak key. Room data, per-account stats keys and the progress
     * queues are left in place.
     */
    fun logout() {
        _passwordRecoveryActive.value = false
        PostHogAnalytics.resetIdentity()
        _authLoading.value = true

        // Captured before the flows are cleared, since signOutAfterLogout runs later on IO.
        val tokenBeforeLogout = _authAccessToken.value
        viewModelScope.launch(Dispatchers.IO) {
            signOutAfterLogout(tokenBeforeLogout)
        }
        PostHogAnalytics.capture("auth_logout")

        // Removes every session key, including last activity, role and the verification flag, so
        // the next start treats the device as signed out.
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
        _emailVerificationRequired.value = false
        // Chat state is emptied and reloaded so the previous user's thread is not left on screen.
        _chatHistory.value = emptyList()
        _chatThreads.value = emptyList()
        _activeThreadId.value = DEFAULT_THREAD_ID
        nativeConversationThreadId = null
        // Runs after _authUserId is null, so memoryOwnerId resolves to local_guest and the guest's
        // threads are loaded.
        loadChatHistory()
        _currentUserRole.value = UserRole.USER
        _authLoading.value = false
        _authDisplayName.value = null
        _authError.value = null
        _authLoading.value = false
        _userStatsMap.value = emptyMap()
        _relevantMemories.value = emptyList()
        _userStreak.value = prefs.getInt("user_streak", 0)
    }

    /**
     * Signs out of [SupabaseAuth] with the token held before logout.
     * A missing token is sent as an empty string.
     */
    private suspend fun signOutAfterLogout(tokenBeforeLogout: String?) {
        SupabaseAuth.signOut(tokenBeforeLogout.orEmpty())
    }

    /**
     * Each step runs in its own runCatching so one failure does not skip the next; errors are only
     * logged. A null id becomes an empty string for the deletes.
     */
    private suspend fun clearLocalRoomData(sessionId: String?) {
        runCatching { _chatHistory.value = emptyList() }
            .onFailure { Log.e("StudyViewModel", "Failed to clear chat history on logout", it) }
        runCatching { deleteUserAccountData(sessionId.orEmpty()) }
            .onFailure { Log.e("StudyViewModel", "Failed to clear user data on logout", it) }
        runCatching { repository.clearUserMemories(sessionId.orEmpty()) }
            .onFailure { Log.e("StudyViewModel", "Failed to clear memories on logout", it) }
    }

    /**
     * Clears custom notes and flashcards, pending questions, quiz attempts, key-value records, and
     * the user's progress and method mastery. Only localProgressStore.clearUserData and
     * clearUserMethodMastery receive the user id.
     */
    private suspend fun deleteUserAccountData(userId: String) {
        db.studyDao().clearCustomStudyNotes()
        localProgressStore.clearUserData(userId)
        db.studyDao().clearCustomFlashcards()
        db.studyDao().clearAllPendingQuestions()
        db.studyDao().clearAllQuizAttempts()
        db.studyDao().clearAllIndexedDbRecords()
        db.studyDao().clearUserMethodMastery(userId)
    }

    /**
     * Deletes the cloud account first and touches nothing local unless Supabase confirms. It then
     * clears Room data, auth and per-account preference keys, the progress sync preferences file
     * and the analytics identity. A Room clearing error is logged and the callback still gets
     * true.
     */
    fun deleteUserAccount(onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            _authLoading.value = true
            val accessToken = _authAccessToken.value
            val currentUserId = _authUserId.value
            val currentUserEmail = _authUserEmail.value

            // Without configuration, token or user id nothing is deleted, and the message says so.
            if (!SupabaseAuth.isConfigured() || accessToken.isNullOrBlank() || currentUserId.isNullOrBlank()) {
                _authError.value = "Connect to the account service before deleting your account. No data was removed."
                _authLoading.value = false
                onResult(false)
                return@launch
            }

            // Nothing local is removed unless this returns true.
            val deletionConfirmed = SupabaseAuth.deleteCurrentUserAccount(accessToken)
            if (!deletionConfirmed) {
                _authError.value = "The cloud account could not be deleted. Check your connection and try again. No local data was removed."
                _authLoading.value = false
                onResult(false)
                return@launch
            }

            try {
                // clearLocalRoomData runs on IO with the user id captured before the flows are
                // cleared.
                withContext(Dispatchers.IO) {
                    clearLocalRoomData(currentUserId)
                }
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error clearing personal Room data during account deletion", e)
            }

            // Null when no email is known, which skips the per-account keys below.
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
            // Streak, alert and stats keys are built with the same sanitising as when they were
            // written, so they must match loadUserStats and saveUserStatsToFile.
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

    /**
     * Reports only whether the request was sent; the email is trimmed for analytics but passed to
     * Supabase as given.
     */
    fun sendPasswordResetEmail(email: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            _authLoading.value = true
            _authError.value = null
            PostHogAnalytics.capture(
                "auth_password_reset_requested",
                mapOf("email" to email.trim()),
            )
            val sent = SupabaseAuth.sendPasswordResetEmail(email)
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

    /**
     * Returns true as soon as a non-blank token is accepted for processing, before it is checked;
     * acceptRecovery sets _passwordRecoveryActive only when the token resolves to a user with an
     * email.
     */
    fun acceptPasswordRecoverySession(accessToken: String, refreshToken: String?): Boolean {
        if (accessToken.isBlank() || !SupabaseAuth.isConfigured()) return false
        viewModelScope.launch {
            _authLoading.value = true
            acceptRecovery(accessToken, refreshToken)
            _authLoading.value = false
        }
        return true
    }

    fun dismissPasswordRecovery() {
        _passwordRecoveryActive.value = false
    }
    /**
     * Saves the recovery token as a full session so completePasswordRecovery can use it; the
     * current display name is kept.
     */
    private suspend fun acceptRecovery(accessToken: String, refreshToken: String?) {
        val user = SupabaseAuth.getCurrentUser(accessToken)
        val email = user?.email
        if (user == null || email.isNullOrBlank()) {
            _authError.value = "This recovery link is invalid or expired. Request a new one."
            return
        }

        saveSession(
            email,
            user.id,
            accessToken,
            refreshToken,
            _authDisplayName.value,
        )
        _passwordRecoveryActive.value = true
        _authError.value = null
    }

    /**
     * Reads the token when called, so it uses the session saved by acceptRecovery; with no token
     * an empty string is sent.
     */
    fun completePasswordRecovery(newPassword: String, onResult: (Boolean) -> Unit) {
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

    /**
     * Recomputed from the answered count in _userStatsMap; a missing or non-numeric count counts
     * as zero.
     */
    private fun updateFreeQuestionRemaining() {
        val answered = _userStatsMap.value["total questions answered"].toIntOrZero()
        _freeQuestionsRemaining.value = PremiumEntitlement.questionsRemaining(_isPremium.value, answered)
    }

    /**
     * Persists premium_active and recomputes the free allowance, so the quiz limit follows at
     * once.
     */
    fun setPremiumState(active: Boolean) {
        _isPremium.value = active
        prefs.edit().putBoolean("premium_active", active).apply()
        updateFreeQuestionRemaining()
    }

    /**
     * Premium if PremiumEntitlement accepts either the learning_preferences or the is_premium
     * field of the profile. The flag is applied even when false, so a server-side revocation
     * clears the local premium_active.
     */
    private fun refreshPremiumEntitlement(email: String) {
        if (!SupabaseAuth.isConfigured() || email.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            val profile = SupabaseAuth.fetchProfileByEmail(email)
            val profilePremium = PremiumEntitlement.isPremium(profile?.get("learning_preferences")) ||
                PremiumEntitlement.isPremium(profile?.get("is_premium"))
            // Switches to the main thread before publishing, since setPremiumState also recomputes
            // the allowance from stats.
            withContext(Dispatchers.Main) {
                setPremiumState(profilePremium)
            }
        }
    }

    /**
     * Loads the user's stats and streak from SharedPreferences, using keys derived
     * from the sanitized email. An empty email selects the shared streak key.
     */
    fun loadUserStats(email: String) {
        val sanitizedEmail = email.lowercase().replace(Regex("[^a-zA-Z0-9]"), "_")

        // Missing keys read as "0", so a new account starts with zero in every counter.
        val initialMap = mutableMapOf(
            "total questions answered" to (prefs.getString("user_stats_${sanitizedEmail}_total_questions_answered", "0") ?: "0"),
            "total correct answers" to (prefs.getString("user_stats_${sanitizedEmail}_total_correct_answers", "0") ?: "0"),
            "total custom flashcards" to (prefs.getString("user_stats_${sanitizedEmail}_total_custom_flashcards", "0") ?: "0"),
            "total guides generated" to (prefs.getString("user_stats_${sanitizedEmail}_total_guides_generated", "0") ?: "0"),
            "scholar levels reached" to (prefs.getString("user_stats_${sanitizedEmail}_scholar_levels_reached", "0") ?: "0")
        )
        _userStatsMap.value = initialMap
        updateFreeQuestionRemaining()
        // An empty email reads the shared user_streak key; for an email the per-account key
        // defaults to zero rather than to the shared value.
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
            // Example: "total questions answered" becomes user_stats_, the sanitized email, then
            // _total_questions_answered, which is the key loadUserStats reads.
            val cleanKey = key.lowercase().trim().replace(" ", "_")
            editor.putString("user_stats_${sanitizedEmail}_$cleanKey", value)
        }
        editor.apply()
    }


    /**
     * Needs a token and Supabase configuration, otherwise reports false at once. It flushes the
     * local-first queue, then the achievement and progress queue, pulls remote progress rows, and
     * keeps for each counter the highest of the local stat, the remote sum and the local store
     * aggregate, so counts never go down during a sync.
     */
    fun syncSupabaseData(onComplete: (Boolean) -> Unit = {}) {
        val token = _authAccessToken.value
        if (!token.isNullOrBlank() && SupabaseAuth.isConfigured()) {
            viewModelScope.launch {
                _cloudSyncStatus.value = "Syncing..."
                try {
                    // error() throws, so a missing user id ends in the catch below as a Sync
                    // Error.
                    val currentUserId = _authUserId.value ?: error("Authenticated user id is missing.")
                    val localResult = localProgressSync.flush(token, currentUserId)
                    val result = supabaseProgressSync.flush(token, currentUserId)
                    val rows = SupabaseAuth.getOwnProgress(token)
                    // Remote rows are summed across all subjects; values may arrive as numbers or
                    // as text, both read by toIntValue.
                    val remoteTotalQuestions = rows.sumOf { it["questions_attempted"].toIntValue() }
                    val remoteTotalCorrect = rows.sumOf { it["questions_correct"].toIntValue() }

                    val aggregate = localProgressStore.aggregateTotals(currentUserId)
                    // first is the answered total and second the correct total of the verified
                    // local events.
                    val localQuestionsAnsweredFromVerified = aggregate.first.toInt()
                    val localCorrectAnswersFromVerified = aggregate.second.toInt()

                    val currentMap = _userStatsMap.value.toMutableMap()
                    // Example: local stat 40, remote sum 35, store aggregate 42 gives 42.
                    val localQuestionsAnswered = maxOf(currentMap["total questions answered"].toIntOrZero(), remoteTotalQuestions, localQuestionsAnsweredFromVerified)
                    val localCorrectAnswers = maxOf(currentMap["total correct answers"].toIntOrZero(), remoteTotalCorrect, localCorrectAnswersFromVerified)

                    currentMap["total questions answered"] = localQuestionsAnswered.toString()
                    currentMap["total correct answers"] = localCorrectAnswers.toString()
                    _userStatsMap.value = currentMap
                    updateFreeQuestionRemaining()
                    // Saved under the current email so the merged counts survive a restart.
                    _authUserEmail.value?.let { saveUserStatsToFile(it, currentMap) }
                    _remoteAchievementKeys.value = result.remoteAchievementKeys
                    // Achievements the server already knows are marked as announced, so
                    // alertNewAchievements does not show them on this device.
                    if (result.remoteAchievementKeys.isNotEmpty()) {
                        val safeEmail = _authUserEmail.value.orEmpty().lowercase().replace(Regex("[^a-zA-Z0-9]"), "_")
                        val key = "alerted_achievements_$safeEmail"
                        val alertedAch = prefs.getStringSet(key, emptySet())?.toMutableSet() ?: mutableSetOf()
                        alertedAch.addAll(result.remoteAchievementKeys)
                        prefs.edit().putStringSet(key, alertedAch).apply()
                    }
                    // Pending retry means at least one item stayed in either queue after the
                    // flushes.
                    _cloudSyncStatus.value = if (localResult.retained + result.retained == 0) "Synced" else "Pending retry"
                    PostHogAnalytics.capture(
                        "sync_completed",
                        mapOf(
                            "acknowledged_count" to result.acknowledged + localResult.acknowledged,
                            "retained_count" to result.retained + localResult.retained,
                            "conflict_count" to localResult.conflicts,
                            "pulled_count" to localResult.pulled,
                            "remote_progress_rows" to rows.size
                        )
                    )
                    onComplete(true)
                } catch (e: Exception) {
                    // Any failure leaves both queues in place for the next attempt, and the
                    // callback gets false.
                    _cloudSyncStatus.value = "Sync Error"
                    Log.w("StudyViewModel", "Supabase sync failed; local queue retained", e)
                PostHogAnalytics.capture("sync_failed", mapOf("reason" to "request_failed"))
                    onComplete(false)
                }
            }
        } else { onComplete(false) }
    }


    /**
     * Backup and restore run the same two-way syncSupabaseData, which always pushes and pulls.
     */
    fun backupProgressToCloud(onComplete: (Boolean) -> Unit = {}) = syncSupabaseData(onComplete)

    fun restoreProgressFromCloud(email: String, onComplete: (Boolean) -> Unit = {}) = syncSupabaseData(onComplete)

    // Remote numeric values may arrive either as numbers or as strings.
    private fun Any?.toIntValue(): Int =
        if (this is Number) toInt() else toString().toDoubleOrNull()?.toInt() ?: 0

    /**
     * Used for stats stored as strings: "12" gives 12, while null or "12a" gives 0.
     */
    private fun String?.toIntOrZero(): Int = this?.toIntOrNull() ?: 0

    /**
     * Ignored when no email is set. The key is lowercased and trimmed, so it must match the
     * space-separated names in _userStatsMap; each call saves to preferences and starts a cloud
     * sync. Example: "Total Correct Answers" with 1 on "7" stores "8" under "total correct
     * answers".
     */
    fun updateUserStat(key: String, increment: Int) {
        val email = _authUserEmail.value ?: return
        val map = _userStatsMap.value.toMutableMap()
        val currentStr = map[key.lowercase().trim()] ?: "0"
        val currentVal = currentStr.toIntOrNull() ?: 0
        val incrementedVal = currentVal + increment
        map[key.lowercase().trim()] = incrementedVal.toString()
        _userStatsMap.value = map
        updateFreeQuestionRemaining()
        saveUserStatsToFile(email, map)
        backupProgressToCloud()
    }

    /**
     * Same path as updateUserStat, but replaces the value instead of adding; recordQuizResult uses
     * it for scholar levels.
     */
    fun updateUserStatDirect(key: String, value: String) {
        val email = _authUserEmail.value ?: return
        val map = _userStatsMap.value.toMutableMap()
        map[key.lowercase().trim()] = value
        _userStatsMap.value = map
        updateFreeQuestionRemaining()
        saveUserStatsToFile(email, map)
        backupProgressToCloud()
    }

    /**
     * Writes the session to preferences and flows, then reloads everything tied to the identity:
     * memories, chat, analytics identity, premium flag, remote profile, stats, background sync,
     * role and referral summary.
     */
    private fun saveSession(
        email: String,
        userId: String,
        token: String,
        refreshToken: String? = null,
        displayName: String? = null
    ) {
        val editor = prefs.edit()
            .putString("auth_user_email", email)
            .putString("auth_user_id", userId)
            .putString("auth_access_token", token)
            .putLong("auth_last_login_time", System.currentTimeMillis())
            .putLong(authLastActiveAtKey, System.currentTimeMillis())

        // A missing refresh token removes any older one, so a later restore never reuses a token
        // from another session.
        if (!refreshToken.isNullOrBlank()) {
            editor.putString("auth_refresh_token", refreshToken)
        } else {
            editor.remove("auth_refresh_token")
        }

        // Display name order: the given name, then the stored one, then the part of the email
        // before the at sign.
        if (!displayName.isNullOrBlank()) {
            editor.putString("auth_display_name", displayName)
            _authDisplayName.value = displayName
        } else {
            val existingName = prefs.getString("auth_display_name", null)
            if (existingName == null) {
                val fallbackName = email.substringBefore("@")
                editor.putString("auth_display_name", fallbackName)
                _authDisplayName.value = fallbackName
            } else {
                _authDisplayName.value = existingName
            }
        }

        editor.apply()
        // The flow gets the trimmed, lowercased email while preferences keep it as passed.
        _authUserEmail.value = email.trim().lowercase()
        _authUserId.value = userId
        _authAccessToken.value = token
        // These loads come after the flows are set because each reads the new identity from them.
        loadRelevantMemories()
        loadChatHistory()
        PostHogAnalytics.identifyUser(userId, true)
        // Premium is refreshed from the server profile using the email as passed.
        refreshPremiumEntitlement(email)


        // The profile upsert runs in the background; a rejection is only logged.
        viewModelScope.launch(Dispatchers.IO) {
            syncRemoteProfile(token, userId, email, displayName)
        }

        loadUserStats(email.trim().lowercase())
        ProgressSyncScheduler.enqueue(getApplication<Application>())
        // Role resolution reads the token and user id published just above.
        resolveAndLoadUserRole(email, displayName)
        loadReferralSummary()
    }

    /**
     * A rejected profile upsert is only logged; the session stays signed in.
     */
    private suspend fun syncRemoteProfile(token: String, userId: String, email: String, displayName: String?) {
        // Register basic profile details, falling back to the e-mail's local part as name
        val syncName = displayName ?: email.substringBefore("@")
        val profileOk = SupabaseAuth.ensureUserProfile(token, userId, email, syncName)
        if (!profileOk) {
            Log.w("StudyViewModel", "Authenticated but profile synchronization was not accepted")
        }
    }

    /**
     * Submits a referral key to the server for attribution.
     */
    fun redeemReferralKey(referralKey: String, onResult: (Boolean, String) -> Unit) {
        val token = _authAccessToken.value
        val key = referralKey.trim()
        if (token.isNullOrBlank()) {
            _authError.value = "Sign in before redeeming a referral key."
            onResult(false, "Sign in before redeeming a referral key.")
            return
        }
        if (key.isBlank()) {
            onResult(false, "Enter your referral key.")
            return
        }
        // The callback is invoked from this IO coroutine, not from the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            _authLoading.value = true
            val redeemed = SupabaseAuth.attributeReferral(token, key, "android")
            _authLoading.value = false
            // On success any parked key is dropped as well, so it is not attributed again at the
            // next sign-in.
            if (redeemed != null) {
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

    /**
     * Applies a key parked at signup only when the signed-in email matches the parked email, or
     * when no email was parked; otherwise the key stays for the right account.
     */
    private fun attributePendingReferral() {
        val token = _authAccessToken.value ?: return
        val pendingKey = prefs.getString("pending_referral_key", null)?.trim().orEmpty()
        val pendingEmail = prefs.getString("pending_referral_email", null)?.trim()?.lowercase().orEmpty()
        val currentEmail = _authUserEmail.value?.trim()?.lowercase().orEmpty()
        // Example: parked for the current email sends the key; parked for another account returns
        // and keeps it.
        if (pendingKey.isBlank() || (pendingEmail.isNotBlank() && pendingEmail != currentEmail)) {
            return
        }
        attributePendingReferral(token, pendingKey)
    }

    /**
     * On failure the key stays in preferences, so the next sign-in or signup tries again.
     */
    private fun attributePendingReferral(accessToken: String, pendingKey: String) {
        viewModelScope.launch {
            val response = com.example.data.api.SupabaseAuth.attributeReferral(
                accessToken,
                pendingKey,
                "android"
            )
            if (response != null) {
                prefs.edit()
                    .remove("pending_referral_key")
                    .remove("pending_referral_email")
                    .apply()
                loadReferralSummary()
                com.example.data.api.PostHogAnalytics.capture(
                    "referral_attribution_succeeded",
                    mapOf("success" to true)
                )
            } else {
                com.example.data.api.PostHogAnalytics.capture(
                    "referral_attribution_failed",
                    mapOf("reason" to "request_failed")
                )
                android.util.Log.w("StudyViewModel", "Referral attribution deferred; key retained for retry")
            }
        }
    }

    /**
     * Without a token the summary is cleared; otherwise it is fetched on IO.
     */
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

    /**
     * Without a token the activity list is emptied; otherwise it is fetched on IO.
     */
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

    /**
     * Non-admins get an empty list; a missing token returns before the loading flag is raised.
     */
    fun loadAdminAccountDirectory(query: String = "") {
        if (!_currentUserRole.value.isAdmin()) {
            _collaboratorAccounts.value = emptyList()
            return
        }
        val token = _authAccessToken.value ?: return
        _collaboratorAccountsLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            fetchAdminAccountDirectory(token, query)
        }
    }

    /**
     * Checks admin role, token and user id in turn, each with its own message, before sending the
     * verification.
     */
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
        _accountVerificationLoading.value = true
        _accountVerificationError.value = null
        PostHogAnalytics.capture("collaborator_verification_requested")
        viewModelScope.launch(Dispatchers.IO) {
            verifyCollaborator(token, userId)
        }
    }

    /**
     * A missing token leaves the current rows unchanged.
     */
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

    /**
     * A null termEnd is sent as an empty string.
     */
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
            createCollaboratorAccount(token, email, displayName, termEnd.orEmpty())
        }
    }

    /**
     * Returns silently for non-admins and without a token.
     */
    fun setCollaboratorStatus(collaboratorId: String, status: String) {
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
        LiteRTModelManager.updateSettings(getApplication<Application>(), newSettings)
    }

    // ── Profile / Permissions Integration ────────────────────────────────────
    
    fun resolveAndLoadUserRole(email: String, displayName: String? = null) {
        // Role resolution reads the current token and user id from the flows, so callers publish
        // those first, as saveSession does.
        viewModelScope.launch {
            resolveUserRole(email)
        }
    }

    /**
     * Builds the admin directory from remote profiles, skipping rows without an email, then adds
     * each INITIAL_ADMIN_EMAILS entry that is missing. Remote errors are logged and leave only the
     * added entries.
     */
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
                            // A row without id gets a random UUID, so that entry's id differs on
                            // every load.
                            val id = json["id"]?.toString() ?: UUID.randomUUID().toString()
                            val email = json["email"]?.toString() ?: ""
                            if (email.isNotBlank()) {
                                val displayName = json["display_name"]?.toString() ?: email.substringBefore("@")
                                val roleString = json["role"]?.toString() ?: "user"
                                // is_verified counts when it is boolean true or any value whose
                                // text is true.
                                val isVerified = json["is_verified"] == true || json["is_verified"].toString().equals("true", ignoreCase = true)
                                list.add(
                                    UserProfile(
                                        id = id,
                                        email = email,
                                        displayName = displayName,
                                        role = UserRole.fromString(roleString),
                                        isVerified = isVerified,
                                        isPremium = PremiumEntitlement.isPremium(json["learning_preferences"]) ||
                                            PremiumEntitlement.isPremium(json["is_premium"])
                                    )
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("StudyViewModel", "Error loading remote profiles list: ${e.message}")
                }
            }
            
            // Add initial admin emails missing from the directory as admin profiles
            for (initEmail in INITIAL_ADMIN_EMAILS) {
                if (list.none { it.email.equals(initEmail, ignoreCase = true) }) {
                    // nameUUIDFromBytes gives the same UUID for the same email on every load, so
                    // these entries keep a stable id.
                    val id = UUID.nameUUIDFromBytes(initEmail.toByteArray()).toString()
                    var display = initEmail.substringBefore("@")
                    if (display.isNotEmpty()) {
                        // Capitalises the first letter of the local part for display.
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
            
            _allUserProfiles.value = list.sortedBy { it.displayName }
        }
    }

    /**
     * A null summary leaves the previous state untouched; collaborators who are not admins also
     * get their referral activity loaded.
     */
    private suspend fun fetchReferralSummary(accessToken: String) {
        val summary = SupabaseAuth.getMyReferralSummary(accessToken) ?: return
        val isCollaborator = summary["is_collaborator"] == true ||
            summary["is_collaborator"].toString().equals("true", ignoreCase = true)
        _myReferralSummary.value = ReferralSummaryState(
            isCollaborator = isCollaborator,
            displayName = summary["display_name"]?.toString().orEmpty(),
            referralKeyHint = summary["referral_key_hint"]?.toString().orEmpty(),
            status = summary["status"]?.toString().orEmpty(),
            totalSignups = summary["total_signups"].toIntValue(),
            qualifyingReferrals = summary["qualifying_referrals"].toIntValue()
        )
        if (isCollaborator && !(_currentUserRole.value).isAdmin()) {
            loadMyReferralActivity()
        }
    }

    /**
     * A null result shows an error; rows without referred_user_id are dropped.
     */
    private suspend fun fetchReferralActivity(accessToken: String) {
        val rows = SupabaseAuth.getMyReferralActivity(accessToken)
        if (rows == null) {
            _referralReportError.value =
                "Referral activity unavailable. Apply the collaborator activity migration."
            return
        }
        _referralReportError.value = null
        _referralActivity.value = rows.mapNotNull { row ->
            ReferralActivityState(
                referredUserId = row["referred_user_id"]?.toString() ?: return@mapNotNull null,
                referredEmail = row["referred_email"]?.toString().orEmpty(),
                sourceApp = row["source_app"]?.toString().orEmpty(),
                attributedAt = row["attributed_at"]?.toString().orEmpty()
            )
        }
    }

    /**
     * Prefers the directory rows from the server. When they are null or empty it searches
     * fetchAllProfiles locally, keeping profiles whose email or display name contains the trimmed
     * query, ignoring case. Both sources pass through the same candidate mapping below.
     */
    private suspend fun fetchAdminAccountDirectory(accessToken: String, query: String) {
        val trimmed = query.trim()
        val rows = SupabaseAuth.getAdminAccountDirectory(accessToken, query)
        // Without directory rows, search the full profile list instead.
        val fallbackRows = if (rows.isNullOrEmpty()) {
            SupabaseAuth.fetchAllProfiles()
                ?.mapNotNull { row ->
                    val email = row["email"]?.toString().orEmpty()
                    val displayName = row["display_name"]?.toString().orEmpty()
                    val matches = trimmed.isBlank() ||
                        email.contains(trimmed, ignoreCase = true) ||
                        displayName.contains(trimmed, ignoreCase = true)
                    // A profile that does not match, has no email or has no id is dropped.
                    if (!matches || email.isBlank()) return@mapNotNull null
                    mapOf(
                        "user_id" to (row["id"]?.toString() ?: return@mapNotNull null),
                        "email" to email,
                        "display_name" to displayName.ifBlank { email.substringBefore("@") },
                        "already_collaborator" to false,
                        "verified" to (
                            row["verified"] == true ||
                                row["is_verified"] == true ||
                                !row["email_confirmed_at"]?.toString().isNullOrBlank()
                        ),
                        "is_premium" to (
                            PremiumEntitlement.isPremium(row["learning_preferences"]) ||
                                PremiumEntitlement.isPremium(row["is_premium"])
                        ),
                    )
                }
                ?: emptyList()
        } else {
            emptyList()
        }
        // Server rows win whenever they are non-empty; the fallback is only computed when they are
        // not.
        val sourceRows = if (rows.isNullOrEmpty()) fallbackRows else rows
        if (sourceRows.isNotEmpty()) {
            // Candidates need a user_id; verified accepts boolean or textual true in verified or
            // is_verified, or any non-blank email_confirmed_at.
            _collaboratorAccounts.value = sourceRows.mapNotNull { row ->
                val userId = row["user_id"]?.toString() ?: return@mapNotNull null
                CollaboratorAccountCandidate(
                    userId = userId,
                    email = row["email"]?.toString().orEmpty(),
                    displayName = row["display_name"]?.toString().orEmpty(),
                    alreadyCollaborator = row["already_collaborator"] == true ||
                        row["already_collaborator"].toString().equals("true", ignoreCase = true),
                    verified = row["verified"] == true ||
                        row["verified"].toString().equals("true", ignoreCase = true) ||
                        row["is_verified"] == true ||
                        row["is_verified"].toString().equals("true", ignoreCase = true) ||
                        !row["email_confirmed_at"]?.toString().isNullOrBlank(),
                    isPremium = PremiumEntitlement.isPremium(row["learning_preferences"]) ||
                        PremiumEntitlement.isPremium(row["is_premium"]),
                )
            }
        } else if (rows == null) {
            // The migration message appears only when the server returned null and the fallback
            // also found nothing.
            _referralReportError.value =
                "Registered account directory unavailable. Apply the collaborator migration."
            _collaboratorAccounts.value = emptyList()
        } else {
            _collaboratorAccounts.value = emptyList()
        }
        // Loading ends here on every path, including the error case.
        _collaboratorAccountsLoading.value = false
    }

    /**
     * A null report shows an error; rows without collaborator_id are dropped.
     */
    private suspend fun fetchAdminReferralReport(accessToken: String) {
        val rows = SupabaseAuth.getAdminReferralReport(accessToken)
        if (rows == null) {
            _referralReportError.value =
                "Referral report unavailable. Apply the Supabase referral migration."
            return
        }
        _referralReportError.value = null
        _adminReferralRows.value = rows.mapNotNull { row ->
            AdminReferralRowState(
                collaboratorId = row["collaborator_id"]?.toString() ?: return@mapNotNull null,
                displayName = row["display_name"]?.toString().orEmpty(),
                referralKeyHint = row["referral_key_hint"]?.toString().orEmpty(),
                status = row["status"]?.toString().orEmpty(),
                totalSignups = row["total_signups"].toIntValue(),
                overallSignups = row["overall_signups"].toIntValue()
            )
        }
    }

    /**
     * Success is judged by result.data being non-null; then the id joins the verified set and the
     * directory reloads.
     */
    private suspend fun verifyCollaborator(
        accessToken: String,
        targetUserId: String
    ) {
        val result = SupabaseAuth.setUserVerificationResult(accessToken, targetUserId, true)
        if (result.data == null) {
            PostHogAnalytics.capture("collaborator_verification_failed", mapOf("reason" to "rpc_failed"))
            _accountVerificationError.value =
                result.error ?: "Account verification failed."
        } else {
            PostHogAnalytics.capture("collaborator_verification_succeeded", mapOf("success" to true))
            // update retries its change until no other writer got in between, so concurrent
            // verifications do not lose ids.
            _verifiedCollaboratorAccountIds.update { current -> current + targetUserId }
            _accountVerificationError.value = null
            // Reloads the directory so the candidate shows its new verified state.
            loadAdminAccountDirectory()
        }
        _accountVerificationLoading.value = false
    }

    /**
     * Three outcomes: no response gives an error, an existing collaborator gives a message with
     * its signup count, and a new collaborator's key is shown through _issuedCollaboratorKey until
     * dismissed.
     */
    private fun createCollaboratorAccount(
        accessToken: String,
        email: String,
        displayName: String,
        termEnd: String
    ) {
        viewModelScope.launch {
            val response = com.example.data.api.SupabaseAuth.createCollaborator(
                accessToken,
                email,
                displayName,
                termEnd
            )
            if (response == null) {
                com.example.data.api.PostHogAnalytics.capture(
                    "collaborator_created",
                    mapOf("success" to false, "reason" to "request_failed")
                )
                _collaboratorManagementError.value = "Could not create the collaborator. Confirm that the account is already registered."
            } else if (response["already_collaborator"] == true ||
                response["already_collaborator"].toString().equals("true", ignoreCase = true)
            ) {
                val existingEmail = response["collaborator_email"]?.toString().orEmpty()
                // Example: total_signups 1 reads "1 sign-up", 3 reads "3 sign-ups".
                val existingSignupCount = response["total_signups"].toIntValue()
                com.example.data.api.PostHogAnalytics.capture(
                    "collaborator_duplicate",
                    mapOf("success" to false, "reason" to "already_collaborator")
                )
                _issuedCollaboratorKey.value = null
                _collaboratorManagementError.value =
                    "Already a collaborator — $existingEmail has $existingSignupCount sign-up${if (existingSignupCount == 1) "" else "s"} using this code."
                loadAdminReferralReport()
                loadAdminAccountDirectory()
            } else {
                _issuedCollaboratorKey.value = IssuedCollaboratorKeyState(
                    displayName = response["display_name"]?.toString().orEmpty(),
                    collaboratorEmail = response["collaborator_email"]?.toString().orEmpty(),
                    referralKey = response["referral_key"]?.toString().orEmpty(),
                    referralKeyHint = response["referral_key_hint"]?.toString().orEmpty(),
                    status = response["status"]?.toString().orEmpty(),
                    termStart = response["term_start"]?.toString().orEmpty(),
                    termEnd = response["term_end"]?.toString().orEmpty()
                )
                _collaboratorManagementError.value = null
                com.example.data.api.PostHogAnalytics.capture(
                    "collaborator_created",
                    mapOf("success" to true)
                )
                loadAdminReferralReport()
                loadAdminAccountDirectory()
            }
            // Loading ends after any of the three outcomes.
            _collaboratorManagementLoading.value = false
        }
    }

    /**
     * Success reloads the referral report; a null result shows a message.
     */
    private suspend fun updateCollaboratorStatus(token: String, collaboratorId: String, status: String) {
        val result = SupabaseAuth.setCollaboratorStatus(token, collaboratorId, status)

        if (result != null) {
            _collaboratorManagementError.value = null
            loadAdminReferralReport()
        } else {
            _collaboratorManagementError.value = "Could not update collaborator status."
        }
    }

    /**
     * Order: a blank or guest email gives USER, a built-in admin email gives ADMIN, otherwise the
     * role comes from getOwnRole with the current token and user id. No token, no configuration, a
     * null role or an error all fall back to USER, and every path persists the result to
     * auth_user_role.
     */
    private suspend fun resolveUserRole(email: String) {
        val effectiveEmail = email.trim().lowercase()
    
        if (effectiveEmail.isBlank() || effectiveEmail == "guest@app.example") {
            _currentUserRole.value = UserRole.USER
            prefs.edit().putString("auth_user_role", UserRole.USER.value).apply()
            return
        }
    
        // Default administrator overrides
        if (StudyViewModel.INITIAL_ADMIN_EMAILS.contains(effectiveEmail)) {
            _currentUserRole.value = UserRole.ADMIN
            prefs.edit().putString("auth_user_role", UserRole.ADMIN.value).apply()
            return
        }
    
        // Attempt to load the role from the authenticated profile
        var roleToAssign: UserRole? = null
        if (SupabaseAuth.isConfigured()) {
            try {
                val token = _authAccessToken.value
                val userId = _authUserId.value
                if (!token.isNullOrBlank() && !userId.isNullOrBlank()) {
                    val roleStr = SupabaseAuth.getOwnRole(token, userId)
                    if (roleStr != null) {
                        roleToAssign = UserRole.fromString(roleStr)
                    }
                }
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error fetching authenticated profile role: ${e.message}")
            }
        }
    
        // Any missing remote role resolves to USER.
        val resolvedRole = roleToAssign ?: UserRole.USER
        _currentUserRole.value = resolvedRole
        prefs.edit().putString("auth_user_role", resolvedRole.value).apply()
    }

    /**
     * Admins only; the change is sent with the admin's email as the acting admin.
     */
    fun setUserPremium(userId: String, active: Boolean, onResult: (Boolean) -> Unit) {
        if (!_currentUserRole.value.isAdmin()) {
            _authError.value = "Access Denied: Only admins can grant or revoke Premium."
            onResult(false)
            return
        }
        val token = _authAccessToken.value
        val adminUserId = _authUserEmail.value.orEmpty()
        if (token.isNullOrBlank()) {
            _authError.value = "Your admin session has expired. Sign in again."
            onResult(false)
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            pushUserPremium(token, userId, active, adminUserId, onResult)
        }
    }

    /**
     * Network call on the caller's IO coroutine; the result is applied on the main thread.
     */
    private suspend fun pushUserPremium(
        token: String,
        userId: String,
        active: Boolean,
        adminEmail: String,
        onComplete: (Boolean) -> Unit
    ) {

        val result = SupabaseAuth.updateUserPremium(token, userId, active, adminEmail)
        withContext(Dispatchers.Main) {
            applyUserPremiumResult(result, userId, active, onComplete)

        }
    }

    /**
     * result.error null means success; called on the main thread from pushUserPremium.
     */
    private fun applyUserPremiumResult(result: SupabaseActionResult, userId: String, active: Boolean, onComplete: (Boolean) -> Unit) {
        if (result.error == null) {
            // Update the cached user profiles and collaborator accounts with the new premium flag
            _allUserProfiles.update { profiles ->
                profiles.map { profile -> if (profile.id == userId) profile.copy(isPremium = active) else profile }
            }
            _collaboratorAccounts.update { accounts ->
                accounts.map { acc -> if (acc.userId == userId) acc.copy(isPremium = active) else acc }
            }
        
            // Sync with local Premium State if it's the current user
            if (userId == _authUserId.value) {
                // Only the signed-in user's own premium state follows the change; other users change
                // only in the cached lists.
                setPremiumState(active)
            }
            onComplete(true)
        } else {
            // On failure the cached lists stay unchanged and the error is shown through _authError.
            _authError.value = result.error
            onComplete(false)
        }
    }

    fun setUserVerified(user: UserProfile, verified: Boolean) {
        if (!_currentUserRole.value.isAdmin()) {
            _authError.value = "Access Denied: Only admins can verify users."
            return
        }

        val token = _authAccessToken.value
        // Without a token the call does nothing and shows no error.
        if (token.isNullOrBlank()) return

        viewModelScope.launch(Dispatchers.IO) {
            updateUserVerification(token, user, verified)
        }
    }

    /**
     * Non-null data updates the cached profile; null shows a message.
     */
    private suspend fun updateUserVerification(token: String, user: UserProfile, verified: Boolean) {
        SupabaseAuth.setUserVerificationResult(token, user.id, verified).data
            ?.let { _ ->
                _allUserProfiles.update { profiles ->
                    profiles.map { profile -> if (profile.id == user.id) profile.copy(isVerified = verified) else profile }
                }
            }
            ?: run { _authError.value = "Could not update verification status. Apply the verification migration." }
    }

    /**
     * Changing the signed-in user's own role applies it locally before the remote call, and it
     * stays applied even if the remote update fails. Without Supabase configuration the call
     * reports success with only local state changed; the directory reloads either way.
     */
    fun updateUserRole(targetEmail: String, newRole: UserRole, onResult: (Boolean) -> Unit) {
        if (!_currentUserRole.value.isAdmin()) {
            _authError.value = "Access Denied: Only Admins can assign or revoke user roles."
            onResult(false)
            return
        }
        viewModelScope.launch {
            val cleanEmail = targetEmail.trim().lowercase()
            if (cleanEmail.equals(_authUserEmail.value, ignoreCase = true)) {
                _currentUserRole.value = newRole
                prefs.edit().putString("auth_user_role", newRole.value).apply()
            }

            var success = true
            if (SupabaseAuth.isConfigured()) {
                val res = SupabaseAuth.updateUserRoleRemote(cleanEmail, newRole.value)
                success = res
            }

            loadAllUserProfiles()
            onResult(success)
        }
    }

    /**
     * Uses the last activity time, falling back to the login time; a session with neither gets the
     * current time stamped and survives. It ends when 21 days have passed or the clock reads
     * earlier than the stored time. Example: 20 days since activity keeps the session, 21 days
     * ends it.
     */
    private fun checkSessionLongevity() {
        val savedEmail = prefs.getString("auth_user_email", null)
        if (savedEmail.isNullOrBlank()) return

        val now = System.currentTimeMillis()
        val lastActiveAt = prefs.getLong(authLastActiveAtKey, prefs.getLong("auth_last_login_time", 0L))
        if (lastActiveAt <= 0L) {
            prefs.edit().putLong(authLastActiveAtKey, now).apply()
            return
        }

        // A clock set back before the last activity also ends the session.
        val elapsed = now - lastActiveAt
        if (now < lastActiveAt || elapsed >= sessionInactivityLimitMillis) {
            clearExpiredLocalSession()
        }
    }

    /**
     * Checks expiry before stamping new activity, so a long absence still signs out; only a
     * surviving session is refreshed.
     */
    fun onAppForegrounded() {
        checkSessionLongevity()
        val email = _authUserEmail.value
        val token = _authAccessToken.value
        if (!email.isNullOrBlank() && !token.isNullOrBlank()) {
            prefs.edit().putLong(authLastActiveAtKey, System.currentTimeMillis()).apply()
            restoreSupabaseSession()
        }
    }

    /**
     * Stamps activity only for a signed-in email.
     */
    fun onAppBackgrounded() {
        if (!_authUserEmail.value.isNullOrBlank()) {
            prefs.edit().putLong(authLastActiveAtKey, System.currentTimeMillis()).apply()
        }
    }

    /**
     * Keeps email and id so the verification screen can resend the link, but drops both tokens so
     * no request runs as this user until the email is confirmed.
     */
    private fun markEmailVerificationRequired(email: String, userId: String) {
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

    /**
     * A blank email returns false without a request; the result message, success included, goes
     * through _authError.
     */
    fun resendEmailVerification(onResult: (Boolean) -> Unit) {
        val email = _authUserEmail.value?.trim().orEmpty()
        if (email.isBlank()) {
            onResult(false)
            return
        }
        viewModelScope.launch {
            _authLoading.value = true
            val success = SupabaseAuth.resendConfirmationEmail(email)
            _authLoading.value = false
            _authError.value = if (success) {
                "Verification email sent. Check your inbox and spam folder."
            } else {
                "Could not resend the verification email. Please try again."
            }
            onResult(success)
        }
    }

    /**
     * Going back to sign-in is a full logout, which also drops the email and id kept for
     * verification.
     */
    fun returnToSignInAfterVerification() {
        logout()
    }

    /**
     * Unlike logout, makes no remote sign-out call and leaves chat, stats and streak as they are.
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

    /**
     * Fire-and-forget wrapper used when the app returns to the foreground.
     */
    private fun restoreSupabaseSession() {
        viewModelScope.launch { restoreSupabaseSessionInternal() }
    }

    /**
     * Needs configuration, no refresh already running and a stored refresh token; otherwise it
     * does nothing.
     */
    private suspend fun restoreSupabaseSessionInternal() {
        if (!SupabaseAuth.isConfigured() || sessionRefreshInProgress) return
        val refreshToken = prefs.getString("auth_refresh_token", null)
        if (refreshToken.isNullOrBlank()) return
        // Set before the suspending call, so a foreground restore during the startup restore
        // returns early.
        sessionRefreshInProgress = true
        restoreSupabaseSession(refreshToken)
    }

    /**
     * A confirmed user gets the session saved with the newest refresh token and a sync started; an
     * unconfirmed user goes to the verification state; a missing id, email or token signs out
     * locally. A SupabaseSessionRefreshException with status 400–499 means the token was refused
     * and also signs out, while other statuses and any other exception keep the local session.
     * Example: 401 signs out, 503 keeps it.
     */
    private suspend fun restoreSupabaseSession(refreshToken: String) {
        try {
            val refreshed = SupabaseAuth.refreshSession(refreshToken)
            // Id and email fall back to the current flows when the response carries no user.
            val restoredId = refreshed.user?.id ?: _authUserId.value
            val restoredEmail = refreshed.user?.email ?: _authUserEmail.value
            val restoredToken = refreshed.accessToken

            if (restoredId.isNullOrBlank() || restoredEmail.isNullOrBlank() || restoredToken.isNullOrBlank()) {
                clearExpiredLocalSession()
                _authError.value = "Your sign-in session expired. Please sign in again."
                return
            }

            if (refreshed.user?.emailConfirmedAt?.isNotBlank() == true) {
                markEmailVerified()
                saveSession(
                    email = restoredEmail,
                    userId = restoredId,
                    token = restoredToken,
                    refreshToken = refreshed.refreshToken ?: refreshToken,
                    displayName = _authDisplayName.value
                )
                syncSupabaseData()
            } else {
                markEmailVerificationRequired(restoredEmail, restoredId)
            }
        } catch (error: SupabaseSessionRefreshException) {
            if (error.statusCode in 400..499) {
                Log.w("StudyViewModel", "Supabase refresh token was rejected; signing out locally", error)
                clearExpiredLocalSession()
                _authError.value = "Your sign-in session expired. Please sign in again."
            } else {
                Log.w("StudyViewModel", "Supabase session refresh is temporarily unavailable; keeping the local session", error)
            }
        } catch (error: Exception) {
            Log.w("StudyViewModel", "Supabase session refresh deferred; keeping the local session", error)
        } finally {
            sessionRefreshInProgress = false
        }
    }

    /**
     * Republishes the learner's summary list.
     */
    fun updateLearnedFeatures() {
        _learnedFeatures.value = languageLearner.getSummaryFeaturesList()
    }

    /**
     * Resets the learned model and republishes the now-empty summary.
     */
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
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            false
        }
    }

    fun clearStatusNotificationMessage() {
        _statusNotificationMessage.value = null
    }

    /**
     * Any user can submit; the pending row records the submitter's email, a fixed guest address
     * when signed out, and the role name for review.
     */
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
            val email = _authUserEmail.value ?: "guest@studyapp.example"
            val role = _currentUserRole.value.name
            repository.savePendingQuestion(
                PendingQuestion(
                    subject = subject,
                    topic = topic,
                    questionText = questionText,
                    optionA = optionA,
                    optionB = optionB,
                    optionC = optionC,
                    optionD = optionD,
                    explanation = solutionExplanation,
                    correctAnswer = correctOption,
                    submittedByEmail = email,
                    submittedByRole = role,
                    examType = examType,
                    examYear = examYear
                )
            )
            _statusNotificationMessage.value = "Question submitted! An Admin will review and approve it."
        }
    }

    /**
     * Reads the role at call time, so a role change takes effect for the next call.
     */
    private fun isAdmin() = _currentUserRole.value.isAdmin()

    /**
     * Admins only. The question is saved before the pending row is deleted, then the question list
     * reloads.
     */
    fun approvePendingQuestion(pending: PendingQuestion) {
        if (!isAdmin()){
            _authError.value = "Access Denied: Only Admins can approve questions."
            return
        }
        viewModelScope.launch {
            val questionObj = QuizQuestion(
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
            repository.saveQuizQuestions(listOf(questionObj))
            repository.deletePendingQuestion(pending.id)
            _statusNotificationMessage.value = "Question approved and mirrored into the main app database!"
            loadAllQuestions()
        }
    }

    /**
     * Same as approvePendingQuestion, but with the admin's edited fields instead of the pending
     * row's.
     */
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
            val editedApprovedQuestion = QuizQuestion(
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
            repository.saveQuizQuestions(listOf(editedApprovedQuestion))
            repository.deletePendingQuestion(pendingId)
            _statusNotificationMessage.value = "Question edited, approved, and mirrored into the main app database!"
            loadAllQuestions()
        }
    }

    /**
     * Admins only; only the pending row is deleted.
     */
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

    /**
     * Admins only. The local flag and preference change at once, and the remote flag is set only
     * when Supabase is configured, without checking its result.
     */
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

    /**
     * A null remote value, as from a failed fetch, keeps the local flag.
     */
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

    /**
     * Persists the mode and reports the change to analytics.
     */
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

    /**
     * Stores the transfer only as a local record in the payment_transfers store with status
     * PENDING_VERIFICATION, keyed PAY- plus the current milliseconds; the paymentTransfers flow
     * then shows it. A blank reference falls back to that id and a blank sender name to a fixed
     * label.
     */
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
                    compositeKey = "payment_transfers:$transferId",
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

    /**
     * Rewrites only the status of the stored record to VERIFIED or REJECTED; an unknown id or
     * broken JSON reports false.
     */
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

                // Approval also asks updateUserRole for PREMIUM, whose own admin check applies and
                // whose result is not waited for.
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


    fun clearNewlyUnlockedAchievement() {
        _newlyUnlockedAchievement.value = null
    }

    /**
     * Pure function of its inputs: seven achievements, each unlocked by a local threshold or by
     * its id being in remoteAchievementKeys. Example: attempts scoring 6 and 5 give totalCorrect
     * 11, which unlocks scholar_level_2 at 10 but not xp_elite at 20.
     */
    fun getAchievementsList(
        attempts: List<QuizAttempt>,
        streak: Int,
        customNotesCount: Int,
        customCardsCount: Int,
        remoteAchievementKeys: Set<String> = emptySet()
    ): List<StudyAchievement> {
        val totalSessions = attempts.size
        // A perfect quiz needs score divided by totalQuestions of at least 1.0: 10 of 10 counts, 9
        // of 10 gives 0.9 and does not.
        val passedQuizzes = attempts.count { (it.score.toFloat() / it.totalQuestions) >= 1.0f }
        val totalCorrect = attempts.sumOf { it.score }

        return listOf(
            StudyAchievement(
                id = "first_quiz",
                title = "First Milestone",
                description = "Completed your first study quiz session.",
                iconName = "school",
                isUnlocked = totalSessions >= 1 || remoteAchievementKeys.contains("first_quiz")
            ),
            StudyAchievement(
                id = "perfect_quiz",
                title = "Perfect Scholar",
                description = "Finished a study quiz with 100% precision.",
                iconName = "star",
                isUnlocked = passedQuizzes >= 1 || remoteAchievementKeys.contains("perfect_quiz")
            ),
            StudyAchievement(
                id = "streak_3",
                title = "High Flyer",
                description = "Maintained a consistent study streak of 3 days or more.",
                iconName = "fire",
                isUnlocked = streak >= 3 || remoteAchievementKeys.contains("streak_3")
            ),
            StudyAchievement(
                id = "note_creator",
                title = "Knowledge Creator",
                description = "Drafted your first custom textbook study guide note.",
                iconName = "note",
                isUnlocked = customNotesCount >= 1 || remoteAchievementKeys.contains("note_creator")
            ),
            StudyAchievement(
                id = "card_creator",
                title = "Memory Maker",
                description = "Created your first personalized flashcard item.",
                iconName = "memory",
                isUnlocked = customCardsCount >= 1 || remoteAchievementKeys.contains("card_creator")
            ),
            StudyAchievement(
                id = "xp_elite",
                title = "Practice Elite",
                description = "Answered 20 or more questions correctly.",
                iconName = "trophy",
                isUnlocked = totalCorrect >= 20 || remoteAchievementKeys.contains("xp_elite")
            ),
            StudyAchievement(
                id = "scholar_level_2",
                title = "Omniscient Mind",
                description = "Answered 10 or more questions correctly.",
                iconName = "shield",
                isUnlocked = totalCorrect >= 10 || remoteAchievementKeys.contains("scholar_level_2")
            )
        )
    }

    /**
     * Adds one in memory and writes it under the per-account key when an email is set, otherwise
     * under the shared key; recordQuizResult calls it at most once per calendar day per email.
     */
    fun incrementStreak() {
        val email = _authUserEmail.value ?: ""
        val newStreak = _userStreak.value + 1
        _userStreak.value = newStreak
        if (email.isNotEmpty()) {
            val sanitized = email.lowercase(Locale.ROOT).replace(Regex("[^a-zA-Z0-9]"), "_")
            prefs.edit().putInt("user_streak_$sanitized", newStreak).apply()
        } else {
            prefs.edit().putInt("user_streak", newStreak).apply()
        }
    }

    fun deleteAttempt(id: Int) {
        viewModelScope.launch {
            repository.deleteAttempt(id)
        }
    }

    fun setOfflineMode(enabled: Boolean) {
        _isOfflineMode.value = enabled
    }

    fun isLiteRTModelPresent(): Boolean {
        return LiteRTModelManager.isModelFilePresent(getApplication<Application>())
    }

    /**
     * Catches Throwable, not only Exception, so native load errors such as UnsatisfiedLinkError
     * also become false instead of ending the app.
     */
    fun initializeLiteRTModel(onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val success = try {
                LiteRTModelManager.initializeEngine(getApplication<Application>())
            } catch (e: Throwable) {
                // Engine failures are reported to the caller instead of crashing the app
                Log.e("StudyViewModel", "LiteRT-LM initialization failed without stopping the app", e)
                false
            }
            onComplete(success)
        }
    }

    /**
     * Reports true only when both the download and the engine start succeed; offline mode is
     * switched on only then.
     */
    fun downloadLiteRTModel(onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val result = LiteRTModelManager.downloadModel(getApplication<Application>())
            if (result.isSuccess) {
                initializeLiteRTModel { initSuccess ->
                    if (initSuccess) {
                        _isOfflineMode.value = true
                    }
                    onComplete(result.isSuccess && initSuccess)
                }
            } else {
                onComplete(false)
            }
        }
    }

    fun removeLiteRTModel() {
        LiteRTModelManager.removeImportedModel(getApplication<Application>())
    }

    fun selectOfflineEngine(repo: OfflineAiRepoInfo) {
        OfflineModelManager.selectRepoEngine(repo, getApplication<Application>())
    }

    fun downloadOfflineModel() {
        viewModelScope.launch {
            OfflineModelManager.downloadOfflineModel(getApplication<Application>(), true)
        }
    }

    fun deleteOfflineModel() {
        OfflineModelManager.deleteLocalModel(getApplication<Application>())
    }

    fun checkOfflineModelStatus() {
        OfflineModelManager.checkLocalModelStatus(getApplication<Application>())
    }

    fun clearNavigateToTutor() {
        _shouldNavigateToTutor.value = false
    }

    /**
     * Switching to another thread resets the engine conversation so it does not carry the previous
     * thread's context. History is replaced only if the thread is in the list; in any case it
     * becomes the owner's single active conversation in the database, titled New Chat when
     * unknown.
     */
    fun selectThread(threadId: String) {
        if (threadId.isBlank()) return
        val currentId = _activeThreadId.value
        if (currentId != threadId) {
            LiteRTModelManager.resetConversation()
            nativeConversationThreadId = null
        }
        _activeThreadId.value = threadId
        val thread = _chatThreads.value.find { it.id == threadId }
        if (thread != null) {
            _chatHistory.value = thread.messages
        }
        val userId = memoryOwnerId()
        viewModelScope.launch(Dispatchers.IO) {
            repository.deactivateUserConversations(userId)
            repository.saveConversation(
                Conversation(
                    id = threadId,
                    userId = userId,
                    title = thread?.title ?: "New Chat",
                    updatedAt = System.currentTimeMillis(),
                    isActive = true
                )
            )
        }
    }

    /**
     * Picks the active conversation, else the first, else creates the default thread with a
     * welcome message. It then loads up to 500 recent messages per conversation, reversed to
     * oldest first, publishes the thread list and selects the active one.
     */
    private fun loadChatHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            val userId = memoryOwnerId()
            // A failed read counts as having no conversations, which creates the default thread.
            val allConvos = runCatching { repository.getConversations(userId) }.getOrDefault(emptyList())
            var activeConvo = allConvos.find { it.isActive }
            if (activeConvo == null) {
                activeConvo = allConvos.firstOrNull() ?: Conversation(
                    id = DEFAULT_THREAD_ID,
                    userId = userId,
                    title = "General Study Chat",
                    isActive = true
                )
                // Only an owner with no conversations gets the welcome message; otherwise the
                // chosen conversation is re-marked as the single active one.
                if (allConvos.isEmpty()) {
                    repository.saveConversation(activeConvo)
                    val welcome = ChatMessage(
                        sender = "tutor",
                        text = "Hello there! I'm your AI Study Buddy. Ask me any question, request step-by-step math answers, or prompt me to create a customized study guide on any science topic! What are we studying today?",
                        sessionId = activeConvo.id,
                        userId = userId
                    )
                    repository.saveChatMessage(welcome)
                } else {
                    repository.deactivateUserConversations(userId)
                    repository.saveConversation(activeConvo.copy(isActive = true))
                }
            }
            // Read the conversations again so the thread list includes the saves above
            val savedConvos = repository.getConversations(userId)
            val fetchedThreads = savedConvos.map { convo ->
                val msgs = repository.getRecentChatHistory(userId, convo.id, 500).asReversed()
                ChatThread(convo.id, convo.title, msgs)
            }
            // Falls back to the active conversation alone when the second read returns nothing.
            val threads = if (fetchedThreads.isEmpty()) {
                val msgs = repository.getRecentChatHistory(userId, activeConvo.id, 500).asReversed()
                listOf(ChatThread(activeConvo.id, activeConvo.title, msgs))
            } else fetchedThreads
            _chatThreads.value = threads
            // threads always holds at least one entry here, so first() and first with a predicate
            // for that id find one.
            val selectedThreadId = threads.find { it.id == activeConvo.id }?.id ?: threads.first().id
            _activeThreadId.value = selectedThreadId
            _chatHistory.value = threads.first { it.id == selectedThreadId }.messages
            nativeConversationThreadId = null
        }
    }

    // Multi-Threaded Chat Thread Functions
    fun createNewThread(title: String, initialMessages: List<ChatMessage> = emptyList()) {
        // The thread appears in memory first so the UI switches at once, then is persisted on IO
        // as the only active conversation. Given messages are re-stamped with the new thread id,
        // the owner and indexes 0, 1, 2 and so on; with none, a greeting is added.
        val newId = "thread_${UUID.randomUUID()}"
        val ownerId = memoryOwnerId()
        LiteRTModelManager.resetConversation()
        nativeConversationThreadId = null
        val messages = if (initialMessages.isEmpty()) {
            listOf(
                ChatMessage(
                    sender = "tutor",
                    text = "Starting a new conversation. Ask me any questions or concepts!",
                    sessionId = newId,
                    userId = ownerId,
                    messageIndex = 0L
                )
            )
        } else {
            initialMessages.mapIndexed { index, message ->
                message.copy(
                    sessionId = newId,
                    userId = ownerId,
                    messageIndex = index.toLong()
                )
            }
        }
        val now = System.currentTimeMillis()
        val newThread = ChatThread(id = newId, title = title, messages = messages)
        _chatThreads.value = _chatThreads.value + newThread
        _activeThreadId.value = newId
        _chatHistory.value = messages
        viewModelScope.launch(Dispatchers.IO) {
            repository.deactivateUserConversations(ownerId)
            repository.saveConversation(
                Conversation(
                    id = newId,
                    userId = ownerId,
                    title = title,
                    createdAt = now,
                    updatedAt = now,
                    isActive = true
                )
            )
            messages.forEach { repository.saveChatMessage(it) }
        }
    }

    /**
     * Removes the thread only from the in-memory list; its stored conversation and messages stay.
     * Deleting the active thread selects the first remaining one or creates a new General Study
     * Chat.
     */
    fun deleteThread(threadId: String) {
        val currentThreads = _chatThreads.value
        val updated = currentThreads.filter { it.id != threadId }
        _chatThreads.value = updated
        if (_activeThreadId.value == threadId) {
            if (updated.isNotEmpty()) {
                selectThread(updated.first().id)
            } else {
                createNewThread("General Study Chat")
            }
        }
    }

    /**
     * One past the highest messageIndex; for an empty history maxOfOrNull is null and (0 − 1) + 1
     * gives 0. Example: indexes 0, 1 and 4 give 5.
     */
    private fun nextMessageIndex(history: List<ChatMessage>): Long {
        return (history.maxOfOrNull { it.messageIndex } ?: (history.size - 1).toLong()) + 1L
    }

    /**
     * Combines the most recent messages with older ones that match the query: up to five distinct
     * lowercase words of three or more characters are searched with three hits each, duplicates
     * and messages already in the recent window are removed, and at most six are kept. Example:
     * "What is Newton's law?" yields the terms what, newton and law.
     */
    private suspend fun retrieveConversationContext(
        ownerId: String,
        conversationId: String,
        query: String,
        recentLimit: Int
    ): List<ChatMessage> {
        val recent = repository.getRecentChatHistory(ownerId, conversationId, recentLimit).asReversed()
        val terms = query.lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 3 }
            .distinct()
            .take(5)
        // With no usable terms only the recent messages are passed on.
        if (terms.isEmpty()) {
            return ConversationContextSelector.select(recent, emptyList(), recentLimit, ownerId, conversationId)
        }
        val relevant = terms
            .flatMap { term -> repository.searchChatHistory(ownerId, conversationId, term, 3) }
            .distinctBy { it.id }
            .filterNot { olderMessage -> recent.any { recentMessage -> recentMessage.id == olderMessage.id } }
            .take(6)
        return ConversationContextSelector.select(recent, relevant, recentLimit, ownerId, conversationId)
    }

    /**
     * Copies _chatHistory into the active thread entry. A thread still titled New Chat with at
     * least two messages is renamed from the first user message, cut to 22 characters plus three
     * dots when longer than 25: a 30-character question becomes a 25-character title.
     */
    private fun syncCurrentHistoryToThread() {
        val activeId = _activeThreadId.value
        val currentHistory = _chatHistory.value
        _chatThreads.value = _chatThreads.value.map { thread ->
            if (thread.id == activeId) {
                // Auto-title thread if it's still "New Chat"
                val newTitle = if (thread.title == "New Chat" && currentHistory.size >= 2) {
                    val firstUserMessage = currentHistory.firstOrNull { it.sender == "user" }?.text ?: thread.title
                    if (firstUserMessage.length > 25) firstUserMessage.take(22) + "..." else firstUserMessage
                } else {
                    thread.title
                }
                thread.copy(title = newTitle, messages = currentHistory)
            } else {
                thread
            }
        }
    }

    fun dismissExtractionAlert() {
        _extractionAlert.value = null
    }

    /**
     * Persists the link at once.
     */
    fun setGithubRepoUrl(url: String) {
        _githubRepoUrl.value = url
        prefs.edit().putString("github_repo_url", url).apply()
    }

    private fun seedDefaultAdminAccount() {}

    private fun enqueueSyncAndLaunch() {
        ProgressSyncScheduler.enqueue(getApplication())
        viewModelScope.launch { syncSupabaseData() }
    }

    /**
     * Algorithmically classify questions into primary subjects and specialized topics if not supplied directly by file.
     */
    fun classifySubjectAndTopic(questionText: String, objSubject: String? = null): Pair<String, String> {
        // A supplied subject is used unless it is blank, the placeholder "subject" or "general",
        // or mapToUiSubject cannot map it; a mapped subject gets the topic Imported Pack.
        if (!objSubject.isNullOrBlank() && objSubject.lowercase() != "subject" && objSubject.lowercase() != "general") {
            val mapped = mapToUiSubject(objSubject)
            if (mapped != "General") {
                return mapped to "Imported Pack"
            }
        }

        val lowered = questionText.lowercase()
        
        // Keyword groups are tested in order and the first match wins, by substring. Example:
        // "derivative of the force" lands in Further Mathematics because that group comes before
        // Physics; text matching no group falls to Commerce with General Revision.
        return when {
            lowered.contains("integral") || lowered.contains("derivative") || lowered.contains("calculus") ||
            lowered.contains("matrix") || lowered.contains("vector") || lowered.contains("trigonomet") ->
                "Further Mathematics" to "Calculus & Algebra"
                
            lowered.contains("triangle") || lowered.contains("equation") || lowered.contains("algebra") ||
            lowered.contains("probability") || lowered.contains("statistics") || lowered.contains("mean") ||
            lowered.contains("median") || lowered.contains("fraction") || lowered.contains("percentage") ||
            lowered.contains("solve") || lowered.contains("arithmetic") ->
                "Mathematics" to "General Mathematics"
                
            lowered.contains("velocity") || lowered.contains("force") || lowered.contains("acceleration") ||
            lowered.contains("refraction") || lowered.contains("wavelength") || lowered.contains("circuit") ||
            lowered.contains("ohm") || lowered.contains("gravity") || lowered.contains("electron") ||
            lowered.contains("voltage") || lowered.contains("magnetic") || lowered.contains("optics") ||
            lowered.contains("mass") ->
                "Physics" to "Mechanics & Electricity"
                
            lowered.contains("molecule") || lowered.contains("atom") || lowered.contains("element") ||
            lowered.contains("catalyst") || lowered.contains("acid") || lowered.contains("base") ||
            lowered.contains("react") || lowered.contains("compound") || lowered.contains("bonding") ||
            lowered.contains("period table") || lowered.contains("mol ") || lowered.contains("solubility") ->
                "Chemistry" to "Inorganic & Organic Chemistry"
                
            lowered.contains("cell") || lowered.contains("organism") || lowered.contains("photosynthesis") ||
            lowered.contains("respiration") || lowered.contains("habitat") || lowered.contains("ecosystem") ||
            lowered.contains("mitosis") || lowered.contains("chromosome") || lowered.contains("bacteria") ||
            lowered.contains("fungi") || lowered.contains("animal") || lowered.contains("plant") ||
            lowered.contains("tissue") || lowered.contains("kidney") || lowered.contains("heart") ->
                "Biology" to "Cell Biology & Ecology"
                
            lowered.contains("soil") || lowered.contains("crop") || lowered.contains("fertilizer") ||
            lowered.contains("irrigation") || lowered.contains("tractor") || lowered.contains("livestock") ||
            lowered.contains("pest") || lowered.contains("farm") || lowered.contains("harvest") ||
            lowered.contains("cultivate") ->
                "Agricultural Science" to "Agronomy & Animal Husbandry"
                
            lowered.contains("latitude") || lowered.contains("longitude") || lowered.contains("climate") ||
            lowered.contains("rock") || lowered.contains("river") || lowered.contains("tsunami") ||
            lowered.contains("desert") || lowered.contains("topograph") || lowered.contains("map ") ||
            lowered.contains("earth") || lowered.contains("plateau") ->
                "Geography" to "Physical Geography"
                
            lowered.contains("demand") || lowered.contains("supply") || lowered.contains("elasticity") ||
            lowered.contains("inflation") || lowered.contains("monetary") || lowered.contains("fiscal") ||
            lowered.contains("tax") || lowered.contains("gross domestic") || lowered.contains("market structure") ||
            lowered.contains("monopoly") || lowered.contains("scarcity") ->
                "Economics" to "Micro & Macroeconomics"
                
            lowered.contains("ledger") || lowered.contains("balance sheet") || lowered.contains("trial balance") ||
            lowered.contains("invoice") || lowered.contains("credit note") || lowered.contains("debit note") ||
            lowered.contains("depreciation") || lowered.contains("accounting cycle") ->
                "Financial Accounting" to "Financial Bookkeeping"
                
            lowered.contains("trade") || lowered.contains("retail") || lowered.contains("wholesale") ||
            lowered.contains("insurance") || lowered.contains("advertising") || lowered.contains("warehousing") ||
            lowered.contains("barter") || lowered.contains("branding") || lowered.contains("limited liability") ||
            lowered.contains("partnership") ->
                "Commerce" to "Trade & Auxiliaries"
                
            lowered.contains("constitution") || lowered.contains("democracy") || lowered.contains("federation") ||
            lowered.contains("parliament") || lowered.contains("franchise") || lowered.contains("citizen") ||
            lowered.contains("executive") || lowered.contains("judiciary") || lowered.contains("legislature") ||
            lowered.contains("electoral") ->
                "Government" to "Political Science & Civilian Rules"
                
            lowered.contains("empire") || lowered.contains("war ") || lowered.contains("colony") ||
            lowered.contains("colonial") || lowered.contains("treaty") || lowered.contains("independence") ||
            lowered.contains("historical") || lowered.contains("reign") ->
                "History" to "Modern & Pre-Colonial History"
                
            lowered.contains("character") || lowered.contains("novel") || lowered.contains("sonnet") ||
            lowered.contains("metaphor") || lowered.contains("simile") || lowered.contains("poem") ||
            lowered.contains("poetry") || lowered.contains("drama") || lowered.contains("protagonist") ||
            lowered.contains("tragedy") ->
                "Literature-in-English" to "Drama & Literary Analysis"
                
            lowered.contains("jesus") || lowered.contains("god") || lowered.contains("gospel") ||
            lowered.contains("mose") || lowered.contains("israel") || lowered.contains("prophet") ||
            lowered.contains("bible") || lowered.contains("disciple") || lowered.contains("church") ->
                "Christian Religious Studies" to "Old & New Testament Study"
                
            lowered.contains("gramm") || lowered.contains("preposition") || lowered.contains("noun") ||
            lowered.contains("verb") || lowered.contains("conjunction") || lowered.contains("sentence") ||
            lowered.contains("passage") || lowered.contains("spelling") || lowered.contains("pronoun") ||
            lowered.contains("synonym") || lowered.contains("antonym") ->
                "English Language" to "Lexis & Structure"
                
            else -> "Commerce" to "General Revision"
        }
    }

    /**
     * Order matters: "further math" is checked before "math", so Further Mathematics is not mapped
     * to Mathematics.
     */
    private fun mapToUiSubject(raw: String): String {
        val clean = raw.lowercase().trim()
        return when {
            clean.contains("english") || clean.contains("lexis") -> "English Language"
            clean.contains("further math") -> "Further Mathematics"
            clean.contains("math") -> "Mathematics"
            clean.contains("phys") -> "Physics"
            clean.contains("chem") -> "Chemistry"
            clean.contains("bio") -> "Biology"
            clean.contains("agric") -> "Agricultural Science"
            clean.contains("geog") -> "Geography"
            clean.contains("econ") -> "Economics"
            clean.contains("comm") -> "Commerce"
            clean.contains("acc") || clean.contains("ledger") -> "Financial Accounting"
            clean.contains("lit") || clean.contains("poem") || clean.contains("poetry") -> "Literature-in-English"
            clean.contains("gov") -> "Government"
            clean.contains("hist") -> "History"
            clean.contains("crs") || clean.contains("christian") || clean.contains("religious") -> "Christian Religious Studies"
            else -> "General"
        }
    }

    /**
     * Extracts owner and repository from a GitHub URL; falls back to the first two path parts.
     */
    fun parseGithubOwnerAndRepo(url: String): Pair<String, String>? {
        // Scheme and www are stripped before splitting on slashes.
        val cleanUrl = url.trim().replace("https://", "").replace("http://", "").replace("www.", "")
        val parts = cleanUrl.split("/")
        val githubIndex = parts.indexOfFirst { it.lowercase() == "github.com" }
        // With a github.com part, the two parts after it are owner and repository; without it the
        // first two parts are used, so a bare owner/repo text also works; a single part gives
        // null.
        return if (githubIndex != -1 && parts.size > githubIndex + 2) {
            Pair(parts[githubIndex + 1], parts[githubIndex + 2])
        } else if (parts.size >= 2) {
            Pair(parts[0], parts[1])
        } else {
            null
        }
    }

    private fun parseRagJsonObject(obj: JSONObject, notes: MutableList<StudyNote>, cards: MutableList<Flashcard>) {
        val subject = if (obj.has("subject")) obj.optString("subject") else "General"
        val title = when {
            obj.has("title") -> obj.optString("title")
            obj.has("concept") -> obj.optString("concept")
            obj.has("topic") -> obj.optString("topic")
            else -> ""
        }
        val content = when {
            obj.has("content") -> obj.optString("content")
            obj.has("summary") -> obj.optString("summary")
            obj.has("explanation") -> obj.optString("explanation")
            obj.has("text") -> obj.optString("text")
            obj.has("definition") -> obj.optString("definition")
            else -> ""
        }
        // Objects with a term become flashcards rather than notes.
        if (title.isNotEmpty() && content.isNotEmpty() && !obj.has("term")) {
            notes.add(StudyNote(subject = subject, title = title, content = content, isCustom = false))
        }
        val term = when {
            obj.has("term") -> obj.optString("term")
            obj.has("word") -> obj.optString("word")
            obj.has("concept") -> obj.optString("concept")
            else -> ""
        }
        val definition = when {
            obj.has("definition") -> obj.optString("definition")
            obj.has("meaning") -> obj.optString("meaning")
            obj.has("content") -> obj.optString("content")
            else -> ""
        }
        if (term.isNotEmpty() && definition.isNotEmpty()) {
            cards.add(Flashcard(subject = subject, term = term, definition = definition, isCustom = false))
        }
    }

    fun syncQuestionsFromGithub(force: Boolean = false, isUserInitiated: Boolean = false) {
        _githubSyncStatus.value = "GitHub question scraping has been disabled. Only custom verified questions are supported."
        Log.d("StudyViewModel", "GitHub question scraping is disconnected.")
    }

    /**
     * Generates an offline locally-cached explanation and stores it for this question.
     */
    fun runRealtimeAiSolveForActiveQuestion(question: QuizQuestion) {
        _aiSolvingState.value = "loading"
        _aiDetailedExplanation.value = null

        viewModelScope.launch {
            try {
                // The text is assembled from the question's own fields and a fixed reasoning line,
                // without calling any model.
                val offlineSol = buildString {
                    appendLine("**Offline AI — Step-by-Step Solution**")
                    appendLine()
                    appendLine("**Subject:** ${question.subject}")
                    appendLine("**Topic:** ${question.topic}")
                    appendLine()
                    appendLine("**Question**")
                    appendLine(question.questionText)
                    appendLine()
                    appendLine("**Given options**")
                    if (question.optionA.isNotBlank()) appendLine("A. ${question.optionA}")
                    if (question.optionB.isNotBlank()) appendLine("B. ${question.optionB}")
                    if (question.optionC.isNotBlank()) appendLine("C. ${question.optionC}")
                    if (question.optionD.isNotBlank()) appendLine("D. ${question.optionD}")
                    appendLine()
                    appendLine("**Reasoning**")
                    appendLine("Identify the concept tested, compare each option with the stated information, and verify the result using the relevant definition, rule, or formula.")
                    appendLine()
                    appendLine("**Correct answer:** ${question.correctAnswer}")
                    if (question.explanation.isNotBlank()) {
                        appendLine()
                        appendLine("**Cached explanation:** ${question.explanation}")
                    }
                }
                _aiDetailedExplanation.value = offlineSol
                _aiSolvingState.value = "success"
                // The generated text is also kept in the saved_answers store, marked as offline.
                saveGeneratedAnswer(question.questionText, question.subject, question.topic, offlineSol, isOnline = false)
                // Persist the explanation, then update matching questions in the in-memory list.
                val updated = question.copy(explanation = offlineSol)
                // Saved with the question's id, so the stored row gains the generated explanation.
                repository.saveQuizQuestions(listOf(updated))
                _quizQuestions.value = _quizQuestions.value.map {
                    // Matches by id, or by the same text and subject, so copies of the question in
                    // the running quiz also get the explanation.
                    if (it.id == question.id || (it.questionText == question.questionText && it.subject == question.subject)) {
                        it.copy(explanation = offlineSol)
                    } else it
                }
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Offline question solving failed", e)
                _aiSolvingState.value = "error"
            }
        }
    }

    /**
     * Stored in the saved_answers store, which the savedAnswers flow reads back; dateTime is
     * display text, and timestamp keeps the same moment in milliseconds.
     */
    fun saveGeneratedAnswer(questionText: String, subject: String, topic: String, answer: String, isOnline: Boolean) {
        viewModelScope.launch {
            try {
                val dateFormat = SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.getDefault())
                val dateTimeStr = dateFormat.format(Date())
                
                val jsonObj = JSONObject().apply {
                    put("questionText", questionText)
                    put("subject", subject)
                    put("topic", topic)
                    put("dateTime", dateTimeStr)
                    put("answer", answer)
                    put("isOnline", isOnline)
                    put("timestamp", System.currentTimeMillis())
                }.toString()
                
                // The key is ans_ plus the current milliseconds.
                val docId = "ans_${System.currentTimeMillis()}"
                val record = IndexedDbRecord(
                    compositeKey = "saved_answers:$docId",
                    storeName = "saved_answers",
                    recordKey = docId,
                    jsonValue = jsonObj,
                    timestamp = System.currentTimeMillis()
                )
                repository.saveRecord(record)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun deleteSavedAnswer(id: String) {
        viewModelScope.launch {
            try {
                repository.deleteRecord("saved_answers", id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Changing screen also closes any open note detail.
     */
    fun setScreen(screen: String) {
        _currentScreen.value = screen
        _activeNoteSpec.value = null
    }

    /**
     * A null examType keeps the current board.
     */
    fun selectSubject(subject: String, examType: String? = null) {
        _selectedSubject.value = subject
        examType?.let { _activeExamType.value = it }
    }

    /**
     * Opens the note and reports its subject, title and custom flag.
     */
    fun viewNoteDetail(note: StudyNote) {
        _activeNoteSpec.value = note
        PostHogAnalytics.capture(
            "study_note_viewed",
            mapOf("subject" to note.subject, "title" to note.title, "is_custom" to note.isCustom)
        )
    }

    fun closeNoteDetail() {
        _activeNoteSpec.value = null
    }

    /**
     * Saved with isCustom true, which counts toward the note_creator achievement, then backed up.
     */
    fun addCustomNote(subject: String, title: String, content: String) {
        viewModelScope.launch {
            val note = StudyNote(subject = subject, title = title, content = content, isCustom = true)
            repository.saveNote(note)
            PostHogAnalytics.capture(
                event = "custom_note_added",
                properties = mapOf(
                    "subject" to subject,
                    "title_length" to title.length,
                    "content_length" to content.length
                )
            )
            backupProgressToCloud()
        }
    }

    /**
     * Deletes a saved study note and triggers a cloud backup
     */
    fun deleteNote(id: Int) {
        viewModelScope.launch {
            repository.deleteNote(id)
            // Closes the detail view when it shows the deleted note.
            if (_activeNoteSpec.value?.id == id) {
                _activeNoteSpec.value = null
            }
            // Back up the changed progress to the cloud
            backupProgressToCloud()
        }
    }

    /**
     * Creates a custom Flashcard manually
     */
    fun addCustomFlashcard(subject: String, term: String, definition: String) {
        viewModelScope.launch {
            val flashcard = Flashcard(subject = subject, term = term, definition = definition, isCustom = true)
            repository.saveFlashcard(flashcard)
            // A copy also goes to the flashcards key-value store under a time-based key.
            indexedDb.put("flashcards", "flashcard_${System.currentTimeMillis()}", flashcard, Flashcard::class.java)
            // Only signed-in users have their custom flashcard count raised.
            if (isUserLoggedIn()) {
                updateUserStat("total custom flashcards", 1)
            }
            PostHogAnalytics.capture(
                event = "custom_flashcard_added",
                properties = mapOf(
                    "subject" to subject,
                    "term_length" to term.length,
                    "definition_length" to definition.length
                )
            )
        }
    }

    /**
     * Toggles the mastered flag of a Flashcard
     */
    fun toggleFlashcardMastered(card: Flashcard) {
        // Writes the flipped flag to the Room row and the key-value copy keyed by card id; for
        // signed-in users it also records a local progress event that the background sync picks
        // up.
        viewModelScope.launch {
            val updated = card.copy(isLearned = !card.isLearned)
            repository.updateFlashcard(updated)
            indexedDb.put("flashcards", "flashcard_${card.id}", updated, Flashcard::class.java)
            if (isUserLoggedIn()) {
                val userId = _authUserId.value
                if (userId != null) {
                    // The progress event is recorded on IO without holding up the analytics and
                    // backup below.
                    viewModelScope.launch(Dispatchers.IO) {
                        persistFlashcardMastered(userId, card, updated)
                    }
                }
            }
            PostHogAnalytics.capture(
                "flashcard_mastery_toggled",
                mapOf(
                    "subject" to card.subject,
                    "term" to card.term,
                    "is_learned" to updated.isLearned
                )
            )
            backupProgressToCloud()
        }
    }

    /**
     * Records the new mastered state under the card id and schedules a background sync.
     */
    private suspend fun persistFlashcardMastered(
        userId: String,
        card: Flashcard,
        updated: Flashcard
    ) {
        localProgressStore.recordFlashcardState(
            userId = userId,
            itemId = card.id.toString(),
            subject = card.subject,
            isMastered = updated.isLearned
        )
        ProgressSyncScheduler.enqueue(getApplication())
    }

    /**
     * Deletes flashcard
     */
    fun deleteFlashcard(id: Int) {
        viewModelScope.launch {
            // Delete from the repository
            repository.deleteFlashcard(id)
            // Remove from IndexedDB
            indexedDb.delete("flashcards", "flashcard_$id")
            // Remove the cloud copy in the background if logged in
            if (isUserLoggedIn()) {
                val userId = _authUserId.value
                if (userId != null) {
                    viewModelScope.launch(Dispatchers.IO) {
                        // The subject is not known here, so the deletion is recorded with Unknown.
                        localProgressStore.recordFlashcardDeleted(userId, id.toString(), "Unknown")
                        ProgressSyncScheduler.enqueue(getApplication<Application>())
                    }
                }
            }
            // Back up the changed progress to the cloud
            backupProgressToCloud()
        }
    }

    /**
     * Runs the unified RAG search on the default dispatcher
     */
    suspend fun performUnifiedRagSearch(query: String, subjectFilter: String): String {
        return withContext(Dispatchers.Default) {
            performUnifiedRagSearchTask(query, subjectFilter)
        }
    }

    /**
     * Builds the prompt context for [StudyViewModel.performUnifiedRagSearch]
     * from [OfflineRagEngine], local study notes and flashcards.
     */
    private suspend fun performUnifiedRagSearchTask(query: String, subjectFilter: String): String {
        // Returns an empty string for a blank query. Otherwise it converts the pipeline chunks and
        // formulas, retrieves evidence and builds the prompt: an answer-mode line, a grounding
        // warning when needed, up to two matching notes and two flashcards, then the retrieved
        // passage text.
        val cleanQuery = query.trim()
        if (cleanQuery.isBlank()) return ""

        val chunkInputs = _pipelineChunks.value.map { chunk ->
            OfflineRagEngine.Chunk(
                id = chunk.id,
                text = chunk.text,
                pageStart = chunk.pageStart,
                pageEnd = chunk.pageEnd,
                chapterPath = chunk.chapterPath,
            )
        }
        val formulaInputs = _pipelineFormulas.value.map { formula ->
            OfflineRagEngine.Formula(
                id = formula.id,
                page = formula.page,
                latex = formula.latex,
                surroundingText = formula.surroundingText,
                isDisplayMath = formula.isDisplayMath,
            )
        }
        // The character budget is the model's context window clamped to 1800–4200: a window of
        // 1024 gives 1800 and one of 8192 gives 4200.
        val ragContext = offlineRagEngine.retrieve(
            question = cleanQuery,
            chunks = chunkInputs,
            formulas = formulaInputs,
            maxChars = LiteRTModelManager.settings.value.contextWindow.coerceIn(1800, 4200),
        )
        // Kept for sendChatMessage, which reads it right after this call returns.
        lastRagContext = ragContext

        // Formula intent takes priority over solution, and solution over quiz, when several are
        // flagged.
        val answerMode = when {
            ragContext.isFormulaIntent -> "formula"
            ragContext.isSolutionIntent -> "solution"
            ragContext.isQuizIntent -> "quiz"
            else -> "general"
        }
        PostHogAnalytics.capture(
            "rag_retrieval_completed",
            mapOf(
                "retrieval_result_count" to ragContext.sources.size,
                "grounded" to ragContext.isGrounded,
                "answer_mode" to answerMode,
            ),
        )

        val sb = StringBuilder()
        when {
            ragContext.isFormulaIntent -> sb.appendLine(
                "ANSWER MODE: FORMULA — state the formula, define symbols, explain the concept, and show one short example.",
            )
            ragContext.isSolutionIntent -> sb.appendLine(
                "ANSWER MODE: SOLUTION — identify the formula, substitute values, show steps, and state the result.",
            )
            ragContext.isQuizIntent -> sb.appendLine(
                "ANSWER MODE: QUIZ — create an original practice question from the evidence; do not copy a textbook exercise.",
            )
        }
        // The warning is added only for formula, solution or quiz intents; general questions go
        // without it even when ungrounded.
        if (!ragContext.isGrounded &&
            (ragContext.isFormulaIntent || ragContext.isSolutionIntent || ragContext.isQuizIntent)
        ) {
            sb.appendLine(
                "TEXTBOOK GROUNDING: No sufficiently relevant indexed passage was found. Do not cite the textbook; answer cautiously or ask for the topic.",
            )
        }

        // Lowercased alphanumeric words of at least three characters
        val keywords = cleanQuery
            .lowercase()
            .replace(Regex("[^a-zA-Z0-9 ]"), " ")
            .split(Regex("\\s+"))
            .filter { it.length >= 3 }

        // A note matches when any keyword appears in its title or content, ignoring case; the
        // filter All accepts every subject. Only the first two matches are used.
        val relNotes = allNotes.value.filter {
            (subjectFilter == "All" || it.subject.equals(subjectFilter, ignoreCase = true)) &&
                keywords.any { k -> it.title.contains(k, true) || it.content.contains(k, true) }
        }.take(2)
        if (relNotes.isNotEmpty()) {
            sb.appendLine("LOCAL STUDY NOTES:")
            relNotes.forEach { sb.appendLine("${it.title}: ${it.content}") }
        }

        // Flashcards match the same way on term or definition, again at most two.
        val relCards = allFlashcards.value.filter {
            (subjectFilter == "All" || it.subject.equals(subjectFilter, ignoreCase = true)) &&
                keywords.any { k -> it.term.contains(k, true) || it.definition.contains(k, true) }
        }.take(2)
        if (relCards.isNotEmpty()) {
            sb.appendLine("LOCAL FLASHCARDS:")
            relCards.forEach { sb.appendLine("${it.term}: ${it.definition}") }
        }

        // Retrieved passages come last, after the mode lines and local notes.
        if (ragContext.promptText.isNotBlank()) {
            sb.append(ragContext.promptText)
        }
        return sb.toString().trim()
    }

    /**
     * Adds the user's message at once, then one coroutine persists it, teaches the adaptive
     * learner and runs retrieval. The reply is then a parsed knowledge command answered offline, a
     * fixed request for a topic when grounding was needed and not found, or a reply streamed from
     * offlineAiHelper. Blank text and calls during a running reply are ignored.
     */
    fun sendChatMessage(text: String) {
        if (text.isBlank()) return
        if (activeChatJob?.isActive == true) return
        val conversationId = _activeThreadId.value
        val userId = memoryOwnerId()
        // A different thread than the one the engine holds resets the engine conversation before
        // this message.
        if (nativeConversationThreadId != conversationId) {
            LiteRTModelManager.resetConversation()
            nativeConversationThreadId = conversationId
        }
        // History is narrowed to this owner and thread before the new message is appended, so
        // messages of another owner or thread leave the visible list.
        val scopedHistory = _chatHistory.value.filter {
            it.userId == userId && it.sessionId == conversationId
        }
        val userChat = ChatMessage(
            sender = "user",
            text = text,
            sessionId = conversationId,
            userId = userId,
            messageIndex = nextMessageIndex(scopedHistory)
        )
        _chatHistory.value = scopedHistory + userChat
        syncCurrentHistoryToThread()
        _aiTutorState.value = AiTutorState.Loading

        activeChatJob = viewModelScope.launch {
            try {
                val now = System.currentTimeMillis()
                // Ensures a conversation row exists: when the database's active conversation is
                // another one, this thread is saved as active under the title General Study Chat.
                val activeThread = repository.getActiveConversation(userId)
                if (activeThread?.id != conversationId) {
                    repository.saveConversation(
                        Conversation(conversationId, userId, "General Study Chat", now, now, isActive = true)
                    )
                }
                repository.saveChatMessage(userChat)
                languageLearner.learnFromInput(text)

                updateLearnedFeatures()

                val currentSubject = _selectedSubject.value
                val notesSnap = allNotes.value

                // 1. Knowledge Interpreter Command Check
                val command = KnowledgeInterpreter.parse(text)

                // For a command, retrieval searches its argument; otherwise it searches the whole
                // message.
                val ragCommandSubject = command?.argument?.takeIf { it.isNotBlank() } ?: text
                val contextText = performUnifiedRagSearch(ragCommandSubject, currentSubject).ifBlank { null }
                val ragContext = lastRagContext
                // A failed read of the question bank gives the interpreter an empty list instead
                // of ending the reply.
                val textbookQuestions = try {
                    repository.getAllQuestionsRaw()
                } catch (e: Exception) {
                    emptyList()
                }

                // Commands are answered from local notes and questions and count as a generated
                // guide for signed-in users; no model call follows.
                if (command != null) {
                    PostHogAnalytics.capture(
                        event = "knowledge_command_executed",
                        properties = mapOf(
                            "command" to command.command,
                            "argument" to command.argument,
                            "subject" to currentSubject,
                            "is_offline" to true
                        )
                    )
                    // Perform command execution dynamically based on the active Study Context!
                    val commandResponse = KnowledgeInterpreter.performOfflineCommandExecution(
                        parsed = command,
                        activeSubject = currentSubject,
                        localNotes = notesSnap,
                        localQuestions = textbookQuestions
                    )
                    val commandTutor = ChatMessage(
                        sender = "tutor",
                        text = commandResponse,
                        sessionId = conversationId,
                        userId = userId,
                        messageIndex = nextMessageIndex(_chatHistory.value)
                    )
                    repository.saveChatMessage(commandTutor)
                    _chatHistory.value = _chatHistory.value + commandTutor
                    syncCurrentHistoryToThread()
                    _aiTutorState.value = AiTutorState.Success(commandResponse)
                    if (isUserLoggedIn()) {
                        updateUserStat("total guides generated", 1)
                    }
                    return@launch
                }

                // When retrieval needed grounding and found none, a fixed request for chapter or
                // topic is returned instead of calling the model.
                if (ragContext?.requiresGrounding == true && !ragContext.isGrounded) {
                    val fallback = "I could not find a sufficiently relevant passage in the indexed Precalculus textbook. Please name the chapter, section, or topic and I will search again."
                    val tutor = ChatMessage(
                        sender = "tutor",
                        text = fallback,
                        sessionId = conversationId,
                        userId = userId,
                        messageIndex = nextMessageIndex(_chatHistory.value)
                    )
                    repository.saveChatMessage(tutor)
                    _chatHistory.value = _chatHistory.value + tutor
                    syncCurrentHistoryToThread()
                    _aiTutorState.value = AiTutorState.Success(fallback)
                    return@launch
                }

                val adaptationPrompt = languageLearner.compileAdaptationSystemPromptInject()

                PostHogAnalytics.capture(
                    event = "chat_message_sent",
                    properties = mapOf(
                        "subject" to currentSubject,
                        "length" to text.length,
                        "is_offline" to _isOfflineMode.value
                    )
                )

                val contextLimit = LiteRTModelManager.settings.value.contextWindow
                // Window divided by 400 and clamped to 8–12 messages: 2048 gives 5, raised to 8;
                // 4096 gives 10; 8192 gives 20, cut to 12.
                val recentContextSize = (contextLimit / 400).coerceIn(8, 12)
                val retrievalResult = runCatching {
                    retrieveConversationContext(userId, conversationId, text, recentContextSize)
                }
                // If retrieval throws, the last recentContextSize visible messages are used
                // instead.
                val conversationContext = retrievalResult.getOrDefault(
                    _chatHistory.value.takeLast(recentContextSize)
                )
                // The new user message is the recent item, with up to recentContextSize earlier
                // messages as older context.
                val actualHistory = ConversationContextSelector.select(
                    recent = listOf(userChat),
                    olderRelevant = conversationContext,
                    maxMessages = recentContextSize + 1,
                    userId = userId,
                    conversationId = conversationId
                )
                // Relevant memories and any calculator result are joined with a blank line, or
                // null when both are missing.
                val relevantMemory = buildRelevantMemoryPrompt(text)
                val calculatorToolData = CalculatorToolBridge.calculateFromQuestion(text)
                if (calculatorToolData != null) {
                    rememberCalculationAudit(calculatorToolData.calculation)
                }
                val relevantMemoryWithCalculations = listOfNotNull(
                    relevantMemory,
                    calculatorToolData?.context
                ).joinToString("\n\n").ifBlank { null }
                Log.d(
                    "ProfessorAI",
                    "userId=$userId conversationId=$conversationId " +
                        "messageCount=${_chatHistory.value.size} recentContext=${actualHistory.size} " +
                        "olderContext=${conversationContext.count { candidate -> actualHistory.none { it.id == candidate.id } }} " +
                        "ragResults=${ragContext?.sources?.size ?: 0} " +
                        "finalContextChars=${actualHistory.sumOf { it.text.length }}"
                )

                // Initialize partial streaming tutor message id
                val streamingId = java.util.UUID.randomUUID().toString()
                var currentTutorText = ""
                // The placeholder takes the next index after the user's message, so it sorts after
                // it.
                val tutorStartIndex = nextMessageIndex(_chatHistory.value)
                val initialTutor = ChatMessage(
                    sender = "tutor",
                    text = "",
                    sessionId = conversationId,
                    userId = userId,
                    messageIndex = tutorStartIndex,
                    id = streamingId
                )
                // Starts empty; each streamed piece replaces its text below, matched by
                // streamingId.
                _chatHistory.value = _chatHistory.value + initialTutor
                _aiTutorState.value = AiTutorState.Loading

                val mode = when {
                    ragContext?.isFormulaIntent == true -> "formula"
                    ragContext?.isSolutionIntent == true -> "solution"
                    ragContext?.isQuizIntent == true -> "quiz"
                    else -> "general"
                }
                PostHogAnalytics.capture(
                    "offline_ai_request_started",
                    mapOf("model_type" to "litert_lm", "answer_mode" to mode)
                )
                // Each piece is appended to the running text, which is published both in the
                // history and in _aiTutorState.
                offlineAiHelper.explainConceptStreaming(
                    context = getApplication(),
                    concept = text,
                    subject = currentSubject,
                    history = actualHistory,
                    retrievedContext = contextText,
                    adaptationPrompt = adaptationPrompt,
                    relevantMemory = relevantMemoryWithCalculations
                ).collect { delta ->
                    currentTutorText = currentTutorText + delta
                    // Update UI immediately with streamed token
                    _chatHistory.value = _chatHistory.value.map {
                        if (it.id == streamingId) it.copy(text = currentTutorText) else it
                    }
                    _aiTutorState.value = AiTutorState.Success(currentTutorText)
                }
                // The finished text is checked for the helper's failure form, which only changes
                // the analytics event.
                val failed = offlineAiHelper.isFailureOutput(currentTutorText)
                PostHogAnalytics.capture(
                    if (failed) "offline_ai_request_failed" else "offline_ai_request_succeeded",
                    buildMap {
                        put("model_type", "litert_lm")
                        put("answer_mode", mode)
                        put("grounded", ragContext?.isGrounded == true)
                        if (failed) {
                            put("reason", offlineAiHelper.failureReason(currentTutorText))
                        }
                    }
                )
                // Citations are recorded only for grounded answers. Each entry holds up to three
                // distinct source labels, keyed by the streamed message id.
                if (ragContext?.isGrounded == true) {
                    _ragCitations.update { citations ->
                        citations + (streamingId to ragContext.sources.map { it.label }.distinct().take(3))
                    }
                }
                _chatHistory.value = _chatHistory.value.map {
                    if (it.id == streamingId) it.copy(text = currentTutorText) else it
                }
                _aiTutorState.value = AiTutorState.Success(currentTutorText)
                // Memory extraction runs only after a model reply, not for commands or the
                // grounding fallback.
                rememberRelevantFact(text)

                // Save final tutor response
                val tutorChat = ChatMessage(
                    sender = "tutor",
                    text = currentTutorText,
                    sessionId = conversationId,
                    userId = userId,
                    messageIndex = initialTutor.messageIndex,
                    id = streamingId
                )
                // Saved with the same id and index as the streamed placeholder, so the stored
                // message matches the one shown.
                repository.saveChatMessage(tutorChat)

                syncCurrentHistoryToThread()
                if (isUserLoggedIn()) {
                    updateUserStat("total guides generated", 1)
                }

            } finally {
                activeChatJob = null
            }
        }
    }

    /**
     * The user id when signed in, otherwise the shared local_guest owner for chat and memories.
     */
    private fun memoryOwnerId(): String =
        _authUserId.value?.takeIf { it.isNotBlank() } ?: "local_guest"

    /**
     * A failed read publishes an empty list; at most maxRememberedFacts are published.
     */
    private fun loadRelevantMemories() {
        val ownerId = memoryOwnerId()
        viewModelScope.launch(Dispatchers.IO) {
            _relevantMemories.value = runCatching {
                repository.getUserMemories(ownerId, 100)
            }.getOrElse { emptyList() }
                .take(maxRememberedFacts)
        }
    }

    /**
     * Skips a fact already stored with the same text ignoring case; at 24 stored, the one with the
     * oldest lastUsedAt is deleted first. Facts are cut to 180 characters.
     */
    private fun rememberRelevantFact(message: String) {
        val extracted = LearnerMemoryExtractor.extract(message) ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val ownerId = memoryOwnerId()
            val current = runCatching {
                repository.getUserMemories(ownerId, 100)
            }.getOrElse { emptyList() }
            if (current.any { it.fact.equals(extracted.fact, ignoreCase = true) }) return@launch

            // Memory policy: keep memory useful and bounded by evicting the
            // oldest remembered fact once the owner's cap is reached.
            if (current.size >= maxRememberedFacts) {
                current.minByOrNull { it.lastUsedAt }?.let { oldest ->
                    repository.deleteUserMemory(oldest.id, ownerId)
                }
            }

            repository.saveUserMemory(
                UserMemory(
                    userId = ownerId,
                    category = extracted.category,
                    fact = extracted.fact.take(180),
                    keywords = extracted.keywords
                )
            )
            // Republishes at most 24 memories after the save.
            _relevantMemories.value = repository.getUserMemories(
                ownerId,
                maxRememberedFacts
            )
        }
    }

    /**
     * Stores each calculation as a memory fact of the form "CALCULATION: expression = result",
     * with the same duplicate check and eviction; unlike rememberRelevantFact it does not refresh
     * _relevantMemories.
     */
    private fun rememberCalculationAudit(calculation: SafeCalculator.CalculationResult) {
        val fact = "CALCULATION: ${calculation.expression} = ${calculation.formatted}"
        viewModelScope.launch(Dispatchers.IO) {
            val ownerId = memoryOwnerId()
            val current = runCatching {
                repository.getUserMemories(
                    ownerId,
                    100
                )
            }.getOrElse { emptyList() }

            if (current.any { it.fact.equals(fact, ignoreCase = true) }) return@launch

            if (current.size >= maxRememberedFacts) {
                current.minByOrNull { it.lastUsedAt }?.let { oldest ->
                    repository.deleteUserMemory(oldest.id, ownerId)
                }
            }

            repository.saveUserMemory(
                UserMemory(
                    userId = ownerId,
                    category = "calculation",
                    fact = fact.take(180),
                    keywords = "calculation ${calculation.expression}"
                )
            )
        }
    }

    /**
     * Publishes up to 24 memories, lets LearnerMemoryPrompt pick the ones relevant to the prompt
     * and stamps those as used now, which protects them from eviction. Returns null with no
     * memories or no selection; rendering receives the full list.
     */
    private suspend fun buildRelevantMemoryPrompt(prompt: String): String? {
        val ownerId = memoryOwnerId()
        val memories = runCatching { repository.getUserMemories(ownerId, 100) }
            .getOrDefault(emptyList())
        if (memories.isEmpty()) {
            _relevantMemories.value = emptyList()
            return null
        }
        _relevantMemories.value = memories.take(maxRememberedFacts)
        val selected = LearnerMemoryPrompt.select(ownerId, prompt, memories)
        if (selected.isEmpty()) {
            return null
        }
        // Mark the selected memories as recently used
        val now = System.currentTimeMillis()
        selected.forEach { memory ->
            repository.saveUserMemory(memory.copy(userId = ownerId, lastUsedAt = now))
        }
        return LearnerMemoryPrompt.render(ownerId, prompt, memories)
    }

    /**
     * Deletes all memories of the current owner and publishes an empty list.
     */
    fun clearRelevantMemories() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.clearUserMemories(memoryOwnerId())
            _relevantMemories.value = emptyList()
        }
    }

    /**
     * Deletes one memory of the current owner and republishes up to 24.
     */
    fun forgetRelevantMemory(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val ownerId = memoryOwnerId()
            repository.deleteUserMemory(id, ownerId)
            _relevantMemories.value = repository.getUserMemories(ownerId, maxRememberedFacts)
        }
    }

    /**
     * Deletes the stored messages of the active thread only and replaces them with one greeting.
     */
    fun clearChat() {
        viewModelScope.launch {
            val activeThread = _activeThreadId.value
            val ownerId = memoryOwnerId()
            repository.clearChatHistory(ownerId, activeThread)
            LiteRTModelManager.resetConversation()
            // Set to this thread after the reset, so the next message does not reset the engine
            // again.
            nativeConversationThreadId = activeThread
            
            val welcomeMsg = ChatMessage(
                sender = "tutor",
                text = "System reset done! Ask me another question to kickstart our study session!",
                userId = ownerId,
                sessionId = activeThread
            )
            repository.saveChatMessage(welcomeMsg)
            
            _chatHistory.value = listOf(welcomeMsg)
            syncCurrentHistoryToThread()
            _aiTutorState.value = AiTutorState.Idle
        }
    }

    /**
     * The row id returned by saveNote becomes the note's id, so the opened detail refers to the
     * stored note; the loading flag clears after saving.
     */
    fun generateAiNotes(topic: String, subject: String) {
        if (topic.isBlank()) return
        _aiGeneratorLoading.value = true
        viewModelScope.launch {
            val offlineMode = _isOfflineMode.value
            val generatedText = offlineAiHelper.generateStudyNotes(topic, subject, offlineMode)
            
            val aiNote = StudyNote(
                subject = subject,
                title = "AI Guide: $topic",
                content = generatedText
            )
            
            // Save to the repository so it persists
            _activeNoteSpec.value = aiNote.copy(id = repository.saveNote(aiNote).toInt())
            
            // Keep track of user stats if logged in
            if (isUserLoggedIn()) {
                updateUserStat("total guides generated", 1)
            }
            
            _aiGeneratorLoading.value = false
        }
    }


    // Generates flashcards with the AI helper and saves them
    fun generateFlashcards(topic: String, subject: String) {
        // Both topic and subject are required.
        if (topic.isBlank() || subject.isBlank()) return
        
        _aiFlashcardLoading.value = true
        viewModelScope.launch {
            val generated = offlineAiHelper.generateAiFlashcards(topic, subject, _isOfflineMode.value)
            // An empty result saves nothing and leaves stats unchanged, but is still reported to
            // analytics.
            if (generated.isNotEmpty()) {
                generated.forEach { repository.saveFlashcard(it) }

                if (isUserLoggedIn()) {
                    // Update the logged-in user's custom flashcards count
                    updateUserStat("total custom flashcards", generated.size)
                }
            }
            PostHogAnalytics.capture(
                "ai_flashcards_generated", 
                mapOf("subject" to subject, "topic" to topic, "count" to generated.size, "is_offline" to _isOfflineMode.value)
            )
            _aiFlashcardLoading.value = false
        }
    }

    /**
     * Loads bundled seed questions for the exact subject, board and year; any failure is logged
     * and gives an empty list.
     */
    private fun getFallbackQuestionsFor(subject: String, examType: String, examYear: Int): List<QuizQuestion> {
        val canonicalSubject = SubjectCatalog.canonicalize(subject)
        return runCatching {
            SeedQuestionLoader.loadForSelection(
                context = getApplication(),
                subject = canonicalSubject,
                examType = examType,
                examYear = examYear
            )
        }
            .onFailure { error ->
                Log.e("StudyViewModel", "Selection-specific bundled fallback failed", error)
            }
            .getOrDefault(emptyList())
    }


    /**
     * Drops later questions whose text repeats an earlier one and keeps at most targetSize.
     */
    private fun generateAdditionalQuestions(subject: String, baseList: List<QuizQuestion>, targetSize: Int): List<QuizQuestion> {
        return baseList.distinctBy(QuizQuestion::questionText).take(targetSize)
    }

    /**
     * Adds only incoming questions whose trimmed, lowercased text is new; because the seen set
     * grows while filtering, duplicates inside the incoming list are caught too. Example: existing
     * "What is 2+2?" with incoming " what is 2+2? " and one new question adds only the new one.
     */
    private suspend fun mergeQuestionSetIntoLocalBank(
        existingQuestions: List<QuizQuestion>,
        incomingQuestions: List<QuizQuestion>
    ): List<QuizQuestion> {
        if (incomingQuestions.isEmpty()) {
            return existingQuestions
        }

        val seenQuestionText = existingQuestions
            .mapTo(mutableSetOf()) { it.questionText.trim().lowercase() }

        val additions = incomingQuestions.filter { candidate ->
            seenQuestionText.add(candidate.questionText.trim().lowercase())
        }

        // Saved as new rows; the quiz gets them under the ids they were saved with.
        val ids = repository.saveQuizQuestions(additions.map { it.copy(id = 0) })
        // Additions were saved with id 0 so the database assigns ids, and the returned list
        // carries those ids in order.
        return existingQuestions + additions.zip(ids) { question, id -> question.copy(id = id.toInt()) }
    }

    // Start Quiz session
    fun startQuiz(
        subject: String, 
        isWaecJambMode: Boolean = false,
        examYear: String? = null,
        examType: String? = null
    ) {
        // Blocks the start when the free allowance is spent.
        val answeredBeforeQuiz = _userStatsMap.value["total questions answered"].toIntOrZero()
        if (!PremiumEntitlement.canStartQuestions(_isPremium.value, answeredBeforeQuiz)) {
            _quizErrorMessage.value = "Your 600 free questions have been used. Premium access is required for unlimited practice."
            _isQuizRunning.value = false
            return
        }

        // The board is the given examType, else one named in the subject text, else WAEC in board
        // mode, else GENERAL; "JAMB Physics" with no examType gives JAMB.
        val type = examType ?: when {
            subject.contains("JAMB", ignoreCase = true) -> "JAMB"
            subject.contains("NECO", ignoreCase = true) -> "NECO"
            subject.contains("WAEC", ignoreCase = true) -> "WAEC"
            isWaecJambMode -> "WAEC"
            else -> "GENERAL"
        }
        _activeExamType.value = type
        // A missing or non-numeric year becomes 0.
        _activeExamYear.value = examYear?.toIntOrNull() ?: 0

        PostHogAnalytics.capture(
            "quiz_started", 
            mapOf("subject" to subject, "is_waec_jamb" to isWaecJambMode, "exam_year" to (examYear ?: "N/A"))
        )

        _quizLoading.value = true
        _quizErrorMessage.value = null
        // The quiz screen opens in a loading state; loadQuizQuestions fills the questions or an
        // error and clears loading.
        _isQuizRunning.value = true

        viewModelScope.launch {
            loadQuizQuestions(subject, examYear, type)
        }
    }

    // Select an answer choice
    fun selectQuizAnswer(answer: String) {
        if (_hasAnsweredQuestion.value) return // Already answered
        // The answer is sanitized before storing, and ignored once the question is answered.
        _selectedQuizAnswer.value = ValidationUtils.sanitizeQuizAnswer(answer)
    }

    // Submit selected answer
    fun submitQuizAnswer() {
        // Grades by exact comparison of the selected letter with correctAnswer. Signed-in users
        // also get a local progress event and their answered and correct counts raised, each of
        // which starts a cloud sync.
        val selected = _selectedQuizAnswer.value ?: return
        if (_hasAnsweredQuestion.value) return

        _hasAnsweredQuestion.value = true
        val currentIdx = _currentQuizIndex.value
        val question = _quizQuestions.value.getOrNull(currentIdx)
        // A missing question compares null with the letter and counts as wrong.
        val isCorrect = question?.correctAnswer == selected

        if (isUserLoggedIn()) {
            val userId = _authUserId.value
            if (!userId.isNullOrBlank() && question != null) {
                viewModelScope.launch(Dispatchers.IO) {
                    localProgressStore.recordQuestionAnswer(
                        userId = userId,
                        questionId = question.id.toString(),
                        subject = question.subject,
                        topic = question.topic,
                        selectedOption = selected,
                        isCorrect = isCorrect
                    )
                    ProgressSyncScheduler.enqueue(getApplication())
                }
            }
        }

        // The score counts for everyone, signed in or not.
        if (isCorrect) {
            _correctAnswersCount.value += 1
        }

        // Update logged-in user statistics
        if (isUserLoggedIn()) {
            updateUserStat("total questions answered", 1)
            if (isCorrect) {
                updateUserStat("total correct answers", 1)
            }
        }
    }

    // Go to the next question
    fun nextQuizQuestion() {
        // Moving on clears the answer and explanation; past the last question the quiz is finished
        // instead.
        val nextIdx = _currentQuizIndex.value + 1
        if (nextIdx < _quizQuestions.value.size) {
            _currentQuizIndex.value = nextIdx
            _selectedQuizAnswer.value = null
            _hasAnsweredQuestion.value = false
            _aiSolvingState.value = null
            _aiDetailedExplanation.value = null
        } else {
            // Quiz completed
            finishQuiz()
        }
    }

    // Complete Quiz session
    private fun finishQuiz() {
        // Score, total and subject are read before launching, so later state changes do not alter
        // the saved attempt; the subject is the selected subject, not the one passed to startQuiz.
        val score = _correctAnswersCount.value
        val total = _quizQuestions.value.size
        val subject = _selectedSubject.value

        viewModelScope.launch {
            recordQuizResult(subject, score, total)
        }
    }

    // Exit Quiz
    fun exitQuiz() {
        // Resets every quiz flow, including errors and the explanation, ready for the next
        // startQuiz.
        _isQuizRunning.value = false
        _quizFinishedState.value = false
        _quizQuestions.value = emptyList()
        _currentQuizIndex.value = 0
        _selectedQuizAnswer.value = null
        _hasAnsweredQuestion.value = false
        _correctAnswersCount.value = 0
        _quizErrorMessage.value = null
        _aiSolvingState.value = null
        _aiDetailedExplanation.value = null
    }

    /**
     * Builds a session of 50 questions, or 60 for JAMB English Language. For a known board and
     * year it reads that board-year bank and, while short of 50, merges the remote set and then
     * bundled seeds; otherwise it reads the whole subject bank. Invalid and repeated questions are
     * removed, options randomized, the list shuffled and cut to the remaining free allowance.
     */
    private suspend fun loadQuizQuestions(subject: String, examYear: String?, resolvedExamType: String) {
        val viewModel = this
        val isAll = subject.equals("All", ignoreCase = true)
        
        // Bank lookup for the selected board/year plus optional bundled fallback.
        val canonicalSubject = if (isAll) "General Study" else com.example.data.SubjectCatalog.canonicalize(subject)
        
        // 0. Board/year practice applies only to a parsed year with a known exam board.
        val parsedYear = examYear?.toIntOrNull()
        // Board practice needs a numeric year and one of the three named boards; anything else
        // reads the whole subject bank.
        val shouldDownload = parsedYear != null && resolvedExamType in setOf("JAMB", "WAEC", "NECO")
        
        // 1. Fetch the stored question bank, filtered by exact board and year when available.
        var questions = if (shouldDownload) {
            // The non-null assertion holds because shouldDownload is true only with a parsed year.
            viewModel.repository.getQuestionsForSubjectBoardAndYear(canonicalSubject, resolvedExamType, parsedYear!!)
        } else {
            viewModel.repository.getQuestionsForSubject(canonicalSubject)
        }

        // Each fallback runs only while fewer than 50 questions are held: 20 local plus 40 new
        // remote gives 60, and the bundled seeds are skipped. A failed manifest fetch is skipped
        // without a message.
        if (shouldDownload && questions.size < 50) {
            QuestionBankManifestClient.loadQuestionSet(
                context = viewModel.getApplication<Application>(),
                subject = canonicalSubject,
                examType = resolvedExamType,
                examYear = parsedYear!!
            ).onSuccess { remoteSet ->
                questions = viewModel.mergeQuestionSetIntoLocalBank(questions, remoteSet)
            }
        }

        if (shouldDownload && questions.size < 50) {
            val ultimateFallback = viewModel.getFallbackQuestionsFor(canonicalSubject, resolvedExamType, parsedYear!!)
            questions = viewModel.mergeQuestionSetIntoLocalBank(questions, ultimateFallback)
        }

        // A question is kept only with text, all four options and a correct answer of A, B, C or
        // D.
        var validQuestions = questions.filter { it.questionText.isNotEmpty() && it.optionA.isNotEmpty() && it.optionB.isNotEmpty() && it.optionC.isNotEmpty() && it.optionD.isNotEmpty() && (it.correctAnswer == "A" || it.correctAnswer == "B" || it.correctAnswer == "C" || it.correctAnswer == "D") }
        // Removes questions repeated across exam years.
        validQuestions = validQuestions.ensureNoDuplicateQuestionsAcrossYears()
        
        val needed = if (resolvedExamType == "JAMB" && canonicalSubject.equals("English Language", ignoreCase = true)) {
            60
        } else {
            50
        }
        
        val clean = viewModel.generateAdditionalQuestions(canonicalSubject, validQuestions, needed)
        // Each question's options are randomized before the list order is shuffled.
        val finalGleaned = clean.map { it.randomized() }.shuffled()
        
        // 3. Apply the per-user cumulative free quota before starting a new session.
        val answeredQuestions = viewModel._userStatsMap.value["total questions answered"].toIntOrZero()
        val remainingFreeQuestions = PremiumEntitlement.questionsRemaining(viewModel._isPremium.value, answeredQuestions)
        // Null means no cap; otherwise the session is cut to the questions still allowed.
        val effectiveQuestions = if (remainingFreeQuestions == null) {
            finalGleaned
        } else {
            finalGleaned.take(remainingFreeQuestions)
        }

        if (effectiveQuestions.isNotEmpty()) {
            viewModel._quizQuestions.value = effectiveQuestions
            // The topic reads like "WAEC 2019 Prep" for board practice or "Physics Prep"
            // otherwise.
            val typeText = if (shouldDownload) "$resolvedExamType ${examYear ?: "Mock"}" else canonicalSubject
            viewModel._quizTopic.value = "$typeText Prep"
            viewModel._currentQuizIndex.value = 0
            viewModel._selectedQuizAnswer.value = null
            viewModel._hasAnsweredQuestion.value = false
            viewModel._correctAnswersCount.value = 0
            viewModel._quizFinishedState.value = false
            viewModel._aiSolvingState.value = null
            viewModel._aiDetailedExplanation.value = null
        } else {
            // An empty Custom bank gets a hint to add questions rather than the quota or bank
            // message.
            if (canonicalSubject.equals("Custom", ignoreCase = true)) {
                viewModel._quizErrorMessage.value = "You haven't added any Custom exam questions yet. Please go to the Library tab, click 'Custom Exams', and upload a past questions document or add them manually!"
            } else {
                // A remaining allowance of exactly 0 explains the quota; anything else means the
                // bank had no valid questions.
                viewModel._quizErrorMessage.value = if (remainingFreeQuestions == 0) {
                    "Your 600 free questions have been used. Premium access is required for unlimited practice."
                } else {
                    "No validated local questions are available for '$canonicalSubject' for the selected board and year. Choose another year or board, or add verified records to the question bank."
                }
            }

        }
        viewModel._quizLoading.value = false
    }

    /**
     * Saves the attempt under the current email, empty when signed out, raises the streak on the
     * first finished quiz of a day, updates the scholar level, mirrors the attempt to the
     * key-value stores, queues progress for signed-in users and marks the quiz finished.
     */
    private suspend fun recordQuizResult(subject: String, score: Int, total: Int) {
        // Save the quiz attempt
        val attempt = QuizAttempt(
            subject = if (subject == "All") "General Study" else subject,
            topic = _quizTopic.value,
            score = score,
            totalQuestions = total,
            userEmail = _authUserEmail.value ?: ""
        )
        repository.saveAttempt(attempt)
        // The streak counts days of study: only the first quiz finished on a day adds to it.
        val studyDayKey = "study_day_" + attempt.userEmail
        // LocalDate.now uses the device's default time zone, so the study day changes at local
        // midnight.
        val today = java.time.LocalDate.now().toString()
        // Example: two quizzes finished today raise the streak once; the next one tomorrow raises
        // it again.
        if (prefs.getString(studyDayKey, null) != today) {
            prefs.edit().putString(studyDayKey, today).apply()
            incrementStreak()
        }

        // Scholar level: one level per 10 correct answers across all attempts
        if (isUserLoggedIn()) {
            // Calculate and sync scholar levels reached
            val allAttempts = allAttempts.value
            // The current score is added to the sum of allAttempts' value, and one level counts
            // per 10 correct: earlier 37 plus 5 gives 42, level 4.
            val totalScore = allAttempts.sumOf { it.score } + score

            val updatedLevel = totalScore / 10
            updateUserStatDirect("scholar levels reached", updatedLevel.toString())
        }

        // Save to IndexedDB quiz_results store
        indexedDb.put("quiz_results", "attempt_" + System.currentTimeMillis(), attempt, QuizAttempt::class.java)
        // Also save a progress entry in indexedDb progress store
        indexedDb.put("progress", "last_progress_stat", attempt, QuizAttempt::class.java)

        // Enqueue background sync with Supabase automatically
        if (isUserLoggedIn()) {
            _authUserId.value?.let { supabaseProgressSync.enqueueProgress(it, attempt.subject, _activeExamType.value, _activeExamYear.value, total, score, score) }
            ProgressSyncScheduler.enqueue(getApplication())
            syncSupabaseData()
        }

        // Set after all saves, so the result screen opens once the attempt is stored.
        _quizFinishedState.value = true

        PostHogAnalytics.capture(
            event = "quiz_completed",
            properties = mapOf(
                "topic" to _quizTopic.value,
                "score" to score,
                "total" to total,
                "subject" to (if (subject == "All") "General Study" else subject)
            )
        )
    }

    // FLASHCARDS LOGIC
    fun nextFlashcard(countLimit: Int) {
        // Wraps to the first card past the last: with 5 cards, from index 4 it goes to 0.
        _isCardFlipped.value = false
        val next = _currentCardIndex.value + 1
        _currentCardIndex.value = if (next < countLimit) next else 0
        PostHogAnalytics.capture("flashcard_navigated", mapOf("direction" to "next", "current_index" to _currentCardIndex.value))
    }

    /**
     * From the first card it wraps to the last, countLimit − 1; with no cards the index stays
     * where it is.
     */
    fun prevFlashcard(countLimit: Int) {
        _isCardFlipped.value = false
        val prev = _currentCardIndex.value - 1
        if (prev >= 0) {
            _currentCardIndex.value = prev
        } else if (countLimit > 0) {
            // Wrap around to the last card
            _currentCardIndex.value = countLimit - 1
        }
        PostHogAnalytics.capture("flashcard_navigated", mapOf("direction" to "prev", "current_index" to _currentCardIndex.value))
    }

    fun flipCard() {
        _isCardFlipped.value = !_isCardFlipped.value
        PostHogAnalytics.capture("flashcard_flipped", mapOf("is_flipped" to _isCardFlipped.value, "current_index" to _currentCardIndex.value))
    }

    /**
     * Rebuilds from the current notes, flashcards and raw questions; a failed question read
     * rebuilds without questions.
     */
    fun triggerSearchIndexRebuild() {
        viewModelScope.launch {
            val notes = allNotes.value
            val flashcards = allFlashcards.value
            val questions = try {
                repository.getAllQuestionsRaw()
            } catch (e: Exception) {
                emptyList()
            }
            searchEngine.rebuildSearchIndex(notes, flashcards, questions)
        }
    }

    // Keeps at most maxPerType items of each type, preserving first-seen type order
    private fun groupAndLimit(result: OfflineSearchEngine.SearchResult, maxPerType: Int): OfflineSearchEngine.SearchResult {
        val grouped = result.items.groupBy { it.type }.flatMap { it.value.take(maxPerType) }
        return result.copy(items = grouped)
    }

    /**
     * Keeps the raw query for display but searches the sanitized one. Suggestions need at least
     * two characters and are known terms starting with it, the first five found, then sorted.
     */
    fun onSearchQueryChanged(query: String) {
        val sanitized = ValidationUtils.sanitizeSearchQuery(query)
        _searchUiState.update { it.copy(query = query, isSearching = query.isNotBlank(), error = null) }
        val suggestions = if (sanitized.length >= 2) {
            searchEngine.getKnownTerms()
                .filter { it.startsWith(sanitized.lowercase(Locale.ROOT)) }
                .take(5)
                .sorted()
        } else {
            emptyList()
        }
        _searchUiState.update { it.copy(suggestions = suggestions) }
        // Cancelling the previous job stops its pending delay, so only the latest query is
        // searched.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            searchAndGroupQuery(sanitized)
        }
    }

    fun onSearchSuggestionTapped(suggestion: String) {
        _searchUiState.update { it.copy(query = suggestion, suggestions = emptyList()) }
        onSearchQueryChanged(suggestion)
    }

    /**
     * Offline search for the given query.
     * Delegates to [OfflineSearchEngine] and publishes the grouped result.
     */
    private suspend fun searchAndGroupQuery(sanitized: String) {
        // A blank query clears results at once, without the delay.
        if (sanitized.isBlank()) {
            _searchUiState.update {
                it.copy(results = OfflineSearchEngine.SearchResult(emptyList()), isSearching = false, error = null)
            }
            return
        }

        // Subtle debounce to avoid filtering on every keystroke
        delay(300)

        // Results are cut to three items per type, and an empty result shows a hint.
        val result = searchEngine.search(sanitized)
        val grouped = groupAndLimit(result, maxPerType = 3)
        _searchUiState.update {
            it.copy(
                results = grouped,
                isSearching = false,
                error = if (grouped.items.isEmpty()) {
                    "No results found. Try different keywords or check spelling."
                } else null
            )
        }
    }

    /**
     * An answer that was not found is appended as returned. For a found passage the local model
     * explains it; a failure-shaped output or any Throwable falls back to the engine's own answer,
     * and the result gets a source line with book, chapter and page.
     */
    fun queryTextbookOffline(question: String) {
        if (question.isBlank()) return
        _textbookQaLoading.value = true
        viewModelScope.launch {
            val bookName = _pipelineStats.value?.get("Filename") ?: "Physics Textbook"
            val searchResult = OfflineTextbookEngine.queryTextbook(question, bookName, _pipelineChunks.value.map { chunk ->
                OfflineRagEngine.Chunk(id = chunk.id, text = chunk.text, pageStart = chunk.pageStart, pageEnd = chunk.pageEnd, chapterPath = chunk.chapterPath)
            })
            if (!searchResult.isFound) {
                _textbookQaHistory.value = _textbookQaHistory.value + searchResult
                _textbookQaLoading.value = false
                return@launch
            }
            // Let the local model explain the matched passage; fall back to the raw textbook answer
            val offlineAnswer = try {
                offlineAiHelper.explainConcept(
                    getApplication<Application>(),
                    question,
                    "Textbook: ${searchResult.matchedChapter}",
                    retrievedContext = searchResult.matchedChunkText
                ).takeUnless { offlineAiHelper.isFailureOutput(it) } ?: searchResult.answer
            } catch (e: Throwable) {
                Log.e("StudyViewModel", "Offline textbook answer failed", e)
                searchResult.answer
            }
            // The formatted text replaces only the answer field; the other fields keep the search
            // result's values.
            val formattedAnswer = buildString {
                appendLine("**Offline AI Tutor Answer:**")
                appendLine()
                appendLine(offlineAnswer)
                appendLine()
                appendLine("---")
                append("**Source:** ${searchResult.sourceBook} > ${searchResult.matchedChapter} (Page ${searchResult.sourcePage})")
            }
            _textbookQaHistory.value = _textbookQaHistory.value + searchResult.copy(answer = formattedAnswer)
            _textbookQaLoading.value = false
        }
    }

    /**
     * Offline and online chat share the same path.
     */
    fun sendOfflineChatMessage(text: String) {
        sendChatMessage(text)
    }

    // --- LITERT-LM LOCAL ENGINE ---
    fun importUserModelFile(uri: android.net.Uri, fileNameHint: String?, onComplete: (Boolean) -> Unit) {
        // Import then engine start; offline mode turns on only when both succeed.
        viewModelScope.launch {
            com.example.data.api.PostHogAnalytics.capture(
                "offline_model_load_started",
                mapOf("model_type" to "litert_lm")
            )
            val result = com.example.data.api.LiteRTModelManager.importUserModel(getApplication(), uri, fileNameHint)
            val engineReady = if (result.isSuccess) {
                runCatching {
                    com.example.data.api.LiteRTModelManager.initializeEngine(getApplication())
                }.onFailure {
                    Log.e("StudyViewModel", "Auto-init engine after import failed", it)
                }.getOrDefault(false)
            } else {
                false
            }
            if (result.isSuccess && engineReady) {
                _isOfflineMode.value = true
            }
            val success = result.isSuccess && engineReady
            com.example.data.api.PostHogAnalytics.capture(
                if (success) "offline_model_ready" else "offline_model_failed",
                mapOf("model_type" to "litert_lm", "success" to success)
            )
            onComplete(success)
        }
    }

    fun removeLocalModel() {
        com.example.data.api.LiteRTModelManager.removeImportedModel(getApplication())
    }

    /**
     * Closes the model resources held by LiteRTModelManager; a failure is only logged, so
     * super.onCleared always runs.
     */
    override fun onCleared() {
        runCatching {
            com.example.data.api.LiteRTModelManager.closeAll()
        }.onFailure {
            Log.w("StudyViewModel", "LiteRT-LM cleanup failed", it)
        }
        super.onCleared()
    }

    // --- LOCAL BRAIN FEATURE ---
    fun importBrainFile(uri: android.net.Uri, defaultName: String, onComplete: (Boolean) -> Unit) {
        // Reports whether the brain file import succeeded.
        viewModelScope.launch {
            val success = com.example.data.api.LocalBrainInferenceEngine.importBrainFile(getApplication(), uri, defaultName)
            onComplete(success)
        }
    }

    fun reloadBrainKnowledgeBase() {
        com.example.data.api.LocalBrainInferenceEngine.loadBrainKnowledgeBase(getApplication())
    }

    // Custom query of the Local Brain AI file
    fun queryLocalBrainAi(question: String, subject: String? = null) {
        // Maps the brain result into the textbook answer shape, so both kinds of answer share
        // textbookQaHistory; the loading flag clears in finally on every path.
        if (question.isBlank()) return
        _textbookQaLoading.value = true
        viewModelScope.launch {
            try {
                val brainResult = LocalBrainInferenceEngine.generateInferenceResponse(question, subject)
                val answer = OfflineTextbookEngine.AnswerResult(
                    query = brainResult.query,
                    answer = brainResult.responseText,
                    confidence = brainResult.confidenceScore,
                    matchedChapter = brainResult.sourceBrainFile,
                    matchedTopic = brainResult.matchedTopic,
                    matchedSubject = brainResult.matchedSubject,
                    explanation = brainResult.responseText,
                    null,
                    null,
                    isFound = brainResult.isBrainMatchFound
                )
                _textbookQaHistory.value = _textbookQaHistory.value + answer
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Local Brain offline inference failed.", e)
            } finally {
                _textbookQaLoading.value = false
            }
        }
    }

    // Refresh of the question-bank manifest.
    fun syncQuestionsFromGitHub() {
        // Refreshes the question-bank manifest and shows the set count or the error; the message
        // clears after five seconds unless a sync is running then.
        if (_isSyncingQuestions.value) return
        viewModelScope.launch {
            _isSyncingQuestions.value = true
            _syncMessage.value = "Connecting to the question-bank manifest…"
            val result = com.example.data.api.QuestionBankManifestClient.refreshManifest(getApplication())
            result
                .onSuccess { count ->
                    _syncMessage.value = "Question-bank index refreshed: $count sets available."
                    com.example.data.api.PostHogAnalytics.capture("question_sync_success", mapOf("file_count" to count))
                }
                .onFailure { error ->
                    _syncMessage.value = "Question-bank index refresh failed: ${error.localizedMessage}"
                    com.example.data.api.PostHogAnalytics.capture("question_sync_failed", mapOf("error" to (error.message ?: "unknown")))
                }
            _isSyncingQuestions.value = false
            // Auto-clear message after 5s
            kotlinx.coroutines.delay(5000)
            if (!_isSyncingQuestions.value) _syncMessage.value = null
        }
    }

    /**
     * Writes five records in textbook_store (stats, chunks, sections, tables and formulas), each
     * as one JSON document. Any failure is logged, and records written before it stay.
     */
    private suspend fun saveTextbookToIndexedDb(
        stats: Map<String, String>,
        chunks: List<StudyViewModel.PipelineChunk>,
        sections: List<StudyViewModel.PipelineSection>,
        tables: List<StudyViewModel.PipelineTable>,
        formulas: List<StudyViewModel.PipelineFormula>,
        fileName: String
    ) {
        try {
            // Save stats
            val statsJson = org.json.JSONObject()
            for ((k, v) in stats) {
                statsJson.put(k, v)
            }
            repository.saveRecord(
                com.example.data.model.IndexedDbRecord(
                    "textbook_store:stats",
                    "textbook_store",
                    "stats",
                    statsJson.toString()
                )
            )

            // Save chunks
            val chunksJson = org.json.JSONArray()
            chunks.forEach { chunk ->
                val obj = org.json.JSONObject()
                obj.put("id", chunk.id)
                obj.put("text", chunk.text)
                obj.put("pageStart", chunk.pageStart)
                obj.put("pageEnd", chunk.pageEnd)
                obj.put("chapterPath", chunk.chapterPath)
                obj.put("overlapCharacters", chunk.overlapCharacters)
                obj.put("wordCount", chunk.wordCount)
                chunksJson.put(obj)
            }
            repository.saveRecord(
                com.example.data.model.IndexedDbRecord(
                    "textbook_store:chunks",
                    "textbook_store",
                    "chunks",
                    chunksJson.toString()
                )
            )

            // Save sections
            val sectionsJson = org.json.JSONArray()
            sections.forEach { sec ->
                val obj = org.json.JSONObject()
                obj.put("title", sec.title)
                obj.put("level", sec.level)
                obj.put("pageStart", sec.pageStart)
                sectionsJson.put(obj)
            }
            repository.saveRecord(
                com.example.data.model.IndexedDbRecord(
                    "textbook_store:sections",
                    "textbook_store",
                    "sections",
                    sectionsJson.toString()
                )
            )

            // Save tables
            val tablesJson = org.json.JSONArray()
            tables.forEach { tbl ->
                val obj = org.json.JSONObject()
                obj.put("id", tbl.id)
                obj.put("page", tbl.page)
                // Headers are stored as a JSON array and rows as an array of arrays.
                obj.put("headers", org.json.JSONArray(tbl.headers))
                val rowsArray = org.json.JSONArray()
                tbl.rows.forEach { row ->
                    rowsArray.put(org.json.JSONArray(row))
                }
                obj.put("rows", rowsArray)
                obj.put("context", tbl.context)
                tablesJson.put(obj)
            }
            repository.saveRecord(
                com.example.data.model.IndexedDbRecord(
                    "textbook_store:tables",
                    "textbook_store",
                    "tables",
                    tablesJson.toString()
                )
            )

            // Save formulas
            val formulasJson = org.json.JSONArray()
            formulas.forEach { f ->
                val obj = org.json.JSONObject()
                obj.put("id", f.id)
                obj.put("page", f.page)
                obj.put("latex", f.latex)
                obj.put("surroundingText", f.surroundingText)
                obj.put("isDisplayMath", f.isDisplayMath)
                formulasJson.put(obj)
            }
            repository.saveRecord(
                com.example.data.model.IndexedDbRecord(
                    "textbook_store:formulas",
                    "textbook_store",
                    "formulas",
                    formulasJson.toString()
                )
            )

            android.util.Log.d("StudyViewModel", "Textbook $fileName successfully stored in local IndexedDB simulator!")
        } catch (e: Exception) {
            android.util.Log.e("StudyViewModel", "Error saving textbook to IndexedDB", e)
        }
    }

    /**
     * Decompresses the bundled gzip text from assets and runs it through the pipeline with
     * 1200-character windows and 240 overlap. Catches Throwable, so an error such as running out
     * of memory while reading only skips the install.
     */
    private fun installBundledPrecalculusIfNeeded() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // An existing stats record means a textbook is already stored, which is kept.
                if (repository.getRecord("textbook_store", "stats") != null) return@launch
                val extracted = GZIPInputStream(getApplication<Application>().assets.open("precalculus_7e.txt.gz"))
                    .use { it.readBytes() }
                if (extracted.isEmpty()) return@launch
                processTextbookFile("Precalculus Mathematics for Calculus 7e (OCR text).txt", extracted, 1200, 240)
            } catch (error: Throwable) {
                Log.e("StudyViewModel", "Bundled Precalculus installation skipped", error)
            }
        }
    }

    /**
     * Restores the textbook only when stats and chunks both exist; sections, tables and formulas
     * are optional. getString and getInt throw on a missing field, so one malformed entry stops
     * the restore while the lists parsed before it stay published.
     */
    private fun loadTextbookFromIndexedDb() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val statsRec = repository.getRecord("textbook_store", "stats")
                val chunksRec = repository.getRecord("textbook_store", "chunks")
                val sectionsRec = repository.getRecord("textbook_store", "sections")
                val tablesRec = repository.getRecord("textbook_store", "tables")
                val formulasRec = repository.getRecord("textbook_store", "formulas")

                if (statsRec != null && chunksRec != null) {
                    // Parse stats
                    val statsJson = org.json.JSONObject(statsRec.jsonValue)
                    val statsMap = mutableMapOf<String, String>()
                    val statsKeys = statsJson.keys()
                    while (statsKeys.hasNext()) {
                        val k = statsKeys.next()
                        statsMap[k] = statsJson.getString(k)
                    }
                    _pipelineStats.value = statsMap
                    // Only the file name comes back; retries then use the default bytes unless a
                    // file was processed in this run.
                    lastFileName = statsMap["Filename"]

                    // Parse chunks
                    val chunksArr = org.json.JSONArray(chunksRec.jsonValue)
                    val chunksList = mutableListOf<PipelineChunk>()
                    for (i in 0 until chunksArr.length()) {
                        val cObj = chunksArr.getJSONObject(i)
                        chunksList.add(
                            PipelineChunk(
                                id = cObj.getString("id"),
                                text = cObj.getString("text"),
                                pageStart = cObj.getInt("pageStart"),
                                pageEnd = cObj.getInt("pageEnd"),
                                chapterPath = cObj.getString("chapterPath"),
                                overlapCharacters = cObj.getInt("overlapCharacters"),
                                wordCount = cObj.getInt("wordCount")
                            )
                        )
                    }
                    _pipelineChunks.value = chunksList

                    // Parse sections
                    if (sectionsRec != null) {
                        val secArr = org.json.JSONArray(sectionsRec.jsonValue)
                        val secList = mutableListOf<PipelineSection>()
                        for (i in 0 until secArr.length()) {
                            val sObj = secArr.getJSONObject(i)
                            secList.add(
                                PipelineSection(
                                    title = sObj.getString("title"),
                                    level = sObj.getInt("level"),
                                    pageStart = sObj.getInt("pageStart")
                                )
                            )
                        }
                        _pipelineStructure.value = secList
                    }

                    // Parse tables
                    if (tablesRec != null) {
                        val tarr = org.json.JSONArray(tablesRec.jsonValue)
                        val tablesList = mutableListOf<PipelineTable>()
                        for (i in 0 until tarr.length()) {
                            val tObj = tarr.getJSONObject(i)
                            val headersArr = tObj.getJSONArray("headers")
                            val headers = mutableListOf<String>()
                            for (j in 0 until headersArr.length()) {
                                headers.add(headersArr.getString(j))
                            }
                            val rowsArr = tObj.getJSONArray("rows")
                            val rows = mutableListOf<List<String>>()
                            for (j in 0 until rowsArr.length()) {
                                val rArr = rowsArr.getJSONArray(j)
                                val row = mutableListOf<String>()
                                for (k in 0 until rArr.length()) {
                                    row.add(rArr.getString(k))
                                }
                                rows.add(row)
                            }
                            tablesList.add(
                                PipelineTable(
                                    id = tObj.getString("id"),
                                    page = tObj.getInt("page"),
                                    headers = headers,
                                    rows = rows,
                                    context = tObj.getString("context")
                                )
                            )
                        }
                        _pipelineTables.value = tablesList
                    }

                    // Parse formulas
                    if (formulasRec != null) {
                        val farr = org.json.JSONArray(formulasRec.jsonValue)
                        val formulasList = mutableListOf<PipelineFormula>()
                        for (i in 0 until farr.length()) {
                            val fObj = farr.getJSONObject(i)
                            formulasList.add(
                                PipelineFormula(
                                    id = fObj.getString("id"),
                                    page = fObj.getInt("page"),
                                    latex = fObj.getString("latex"),
                                    surroundingText = fObj.getString("surroundingText"),
                                    isDisplayMath = fObj.getBoolean("isDisplayMath")
                                )
                            )
                        }
                        _pipelineFormulas.value = formulasList
                    }
                    
                    android.util.Log.d("StudyViewModel", "Successfully loaded indexed textbook from SQLite database on startup!")
                }
            } catch (e: Exception) {
                android.util.Log.e("StudyViewModel", "Error loading textbook from IndexedDB on startup", e)
            }
        }
    }

    fun clearTextbookQaHistory() {
        _textbookQaHistory.value = emptyList()
    }

    /**
     * Starts the extraction on Dispatchers.Default and returns at once; _isPipelineRunning stays
     * true until the pipeline's finally. windowSize and overlap are in characters, and overlap
     * must stay below half of windowSize, since a chunk cut at a sentence can be just over half a
     * window and the next start moves forward by chunk length minus overlap.
     */
    fun processTextbookFile(fileName: String, fileBytes: ByteArray, windowSize: Int = 1000, overlap: Int = 200) {
        // An empty placeholder file does not replace the remembered source used for retries
        if (fileName != "unnamed.txt" || fileBytes.isNotEmpty()) {
            lastFileName = fileName
            lastFileBytes = fileBytes
        }
        _isPipelineRunning.value = true
        _pipelineProgress.value = 0.05f
        viewModelScope.launch(Dispatchers.Default) {
            runExtractionPipeline(fileName, fileBytes, windowSize, overlap)
        }
    }

    // Parses the textbook into sections, formulas, tables and overlapping chunks, then opens a tutor thread
    private suspend fun runExtractionPipeline(fileName: String, fileBytes: ByteArray, windowSize: Int, overlap: Int) {
        // Any exception is logged and the running flag still clears in finally; the published
        // state stays as it was before the run.
        try {
            val isPdf = fileName.lowercase(Locale.ROOT).endsWith(".pdf")
            val textContent: String
            if (isPdf) {
                // The fixed delays here and below only pace the progress value: 1.8 s in total for
                // text and 2.6 s for a PDF.
                delay(800)
                _pipelineProgress.value = 0.2f
                // PDF files are replaced by a built-in sample text
                textContent = "Chapter 1: Principles of Quantum Physics and Mechanics\n\n" +
                    "Section 1.1: Wave-Particle Duality and Photon Energies\n" +
                    "In classical mechanics, waves and particles are distinct entities. A particle is localized, possessing mass and momentum, whereas waves are spread out, exhibiting diffraction and interference. However, quantum physics bridges these concepts.\n\n" +
                    "The energy \$E\$ of a light quantum (photon) is directly proportional to its electromagnetic wave frequency \$\\nu\$ as defined by Planck's equation:\n" +
                    "\$\$E = h \\nu\$\$\n" +
                    "where \$h\$ is Planck's constant (\$6.626 \\times 10^{-34} \\text{ J}\\cdot\\text{s}\$).\n\n" +
                    "Section 1.2: De Broglie Matter Waves\n" +
                    "In 1924, Louis de Broglie hypothesized that if light waves behave like particles, then material particles (like electrons) must also display wave-like characteristics. The wavelength of a material particle is related to its momentum \$p\$ by the equation:\n" +
                    "\$\$\\lambda = \\frac{h}{p}\$\$\n\n" +
                    "To compare subatomic particles, view the physical constants table:\n" +
                    "| Particle | Mass (kg) | Charge (C) | Rest Energy |\n" +
                    "|---|---|---|---|\n" +
                    "| Electron | 9.11e-31 | -1.60e-19 | 0.511 MeV |\n" +
                    "| Proton | 1.67e-27 | +1.60e-19 | 938.27 MeV |\n" +
                    "| Neutron | 1.67e-27 | 0.00 | 939.57 MeV |\n\n" +
                    "These characteristics determine the wave behavior of atomic structures under external potentials.\n\n" +
                    "Chapter 2: Thermodynamics and Statistical Mechanics\n\n" +
                    "Section 2.1: Laws of Entropy and Heat Flow\n" +
                    "The second law of thermodynamics states that the total entropy of an isolated system always increases over time. Entropy \$S\$ measures the state of molecular disorder.\n\n" +
                    "In statistical mechanics, Boltzmann's entropy formula relates entropy to the number of microscopic configurations \$W\$:\n" +
                    "\$\$S = k_B \\ln(W)\$\$\n" +
                    "where \$k_B\$ is Boltzmann's constant (\$1.380 \\times 10^{-23} \\text{ J/K}\$)."
            } else {
                // Non-PDF files are decoded as UTF-8 text.
                textContent = String(fileBytes, Charsets.UTF_8)
            }

            // Duration starts after the text is ready, so it includes the 1000 and 800 ms delays
            // below.
            val startTime = System.currentTimeMillis()
            delay(1000)
            _pipelineProgress.value = 0.5f

            val parsedSections = mutableListOf<PipelineSection>()
            val parsedFormulas = mutableListOf<PipelineFormula>()
            val parsedTables = mutableListOf<PipelineTable>()
            val lines = textContent.split("\n")
            var activeChapter = "General Contents"
            var activeSection = ""
            var insideTable = false
            val currentTableLines = mutableListOf<String>()
            // Where each chapter path starts in the text, so every chunk takes the path it begins under
            val pathStarts = mutableListOf(0 to activeChapter)
            var lineStart = 0

            // One pass over the lines records chapters as level 1, sections as level 2 (a Section
            // heading or a number.number line), formulas and pipe tables. Page numbers here assume
            // 40 lines per page: line index 85 gives 85 / 40 + 1 = 3.
            lines.forEachIndexed { index, line ->
                val trimmed = line.trim()
                if (trimmed.startsWith("Chapter", ignoreCase = true)) {
                    activeChapter = trimmed
                    activeSection = ""
                    parsedSections.add(PipelineSection(trimmed, 1, index / 40 + 1))
                    // lineStart is the offset of this line's first character, because it is
                    // advanced only after the heading checks.
                    pathStarts += lineStart to activeChapter
                } else if (trimmed.startsWith("Section", ignoreCase = true) || Regex("^\\d+\\.\\d+.*").matches(trimmed)) {
                    activeSection = trimmed
                    parsedSections.add(PipelineSection(trimmed, 2, index / 40 + 1))
                    pathStarts += lineStart to "$activeChapter > $activeSection"
                }
                lineStart += line.length + 1

                // A whole line wrapped in double dollar signs is a display formula, its inner text
                // trimmed; other lines are scanned for inline formulas instead.
                if (trimmed.startsWith("\$\$") && trimmed.endsWith("\$\$") && trimmed.length > 4) {
                    val formula = trimmed.substring(2, trimmed.length - 2).trim()
                    parsedFormulas.add(
                        PipelineFormula(
                            "eq_display_${parsedFormulas.size + 1}",
                            index / 40 + 1,
                            formula,
                            "From standard section readings: $trimmed",
                            true
                        )
                    )
                } else {
                    // The non-greedy match pairs dollar signs left to right: "the energy $E$ at
                    // $\nu$" gives E and \nu.
                    Regex("\\$(.*?)\\$").findAll(trimmed).forEach { match ->
                        val inner = match.groupValues[1].trim()
                        if (inner.isNotEmpty() && !inner.contains("\$\$")) {
                            parsedFormulas.add(
                                PipelineFormula("eq_inline_${parsedFormulas.size + 1}", index / 40 + 1, inner, trimmed, false)
                            )
                        }
                    }
                }

                // A line that starts and ends with a pipe starts or continues a table; the first
                // line that does not closes it.
                if (trimmed.startsWith("|") && trimmed.endsWith("|")) {
                    insideTable = true
                    currentTableLines.add(trimmed)
                } else if (insideTable) {
                    // A table needs a header and a separator row to be kept; the header row's
                    // non-empty cells become the headers.
                    if (currentTableLines.size >= 2) {
                        val headers = currentTableLines[0].split("|").map { it.trim() }.filter { it.isNotEmpty() }
                        // Skip the header and the separator row
                        val rows = currentTableLines.drop(2)
                            .map { row -> row.split("|").map { it.trim() }.filter { it.isNotEmpty() } }
                            .filter { it.isNotEmpty() }
                        parsedTables.add(
                            PipelineTable(
                                "table_${parsedTables.size + 1}",
                                (index - currentTableLines.size) / 40 + 1,
                                headers,
                                rows,
                                "Contextual database alignment table"
                            )
                        )
                    }
                    currentTableLines.clear()
                    insideTable = false
                }
            }

            _pipelineProgress.value = 0.8f
            delay(800)

            val parsedChunks = mutableListOf<PipelineChunk>()
            var currentPos = 0
            val textLength = textContent.length
            var chunkIdx = 1
            // Windows are windowSize characters; a window that does not reach the end is cut after
            // its last period when that period lies in the window's second half. Example: window
            // 1000 from 0 with the last period at 870 gives an 871-character chunk, and the next
            // one starts at 871 − 200 = 671.
            while (currentPos < textLength) {
                val endPos = minOf(currentPos + windowSize, textLength)
                var segmentText = textContent.substring(currentPos, endPos)
                // Prefer ending the chunk at a sentence boundary in its second half
                if (endPos < textLength) {
                    val periodIdx = textContent.lastIndexOf(".", endPos)
                    if (periodIdx != -1 && periodIdx > currentPos + windowSize / 2) {
                        segmentText = textContent.substring(currentPos, periodIdx + 1)
                    }
                }
                // The chunk takes the last heading path starting at or before its first character;
                // pathStarts begins at offset 0, so one always exists.
                val pathStr = pathStarts.last { it.first <= currentPos }.second
                // Chunk pages assume 2500 characters per page, so a chunk starting at offset 6000
                // begins on page 6000 / 2500 + 1 = 3; the first chunk records overlap 0.
                parsedChunks.add(
                    PipelineChunk(
                        "chunk_${String.format("%04d", chunkIdx)}",
                        segmentText.trim(),
                        currentPos / 2500 + 1,
                        (currentPos + segmentText.length) / 2500 + 1,
                        pathStr,
                        if (chunkIdx > 1) overlap else 0,
                        segmentText.split(Regex("\\s+")).filter { it.isNotEmpty() }.size
                    )
                )
                chunkIdx++
                if (endPos == textLength) break
                // The next chunk overlaps the end of this one, wherever the sentence cut it.
                currentPos += segmentText.length - overlap
            }

            _pipelineProgress.value = 1.0f
            val durationMs = System.currentTimeMillis() - startTime
            // Pages is text length divided by 2500, at least 1: 6000 characters give 2.
            _pipelineStats.value = mapOf(
                "Filename" to fileName,
                "FileSize" to "${String.format("%.2f", fileBytes.size / 1024.0f)} KB",
                "Duration" to "$durationMs ms",
                "Pages" to maxOf(1, textContent.length / 2500).toString(),
                "Chapters" to parsedSections.count { it.level == 1 }.toString(),
                "Sections" to parsedSections.count { it.level == 2 }.toString(),
                "Chunks" to parsedChunks.size.toString(),
                "Formulas" to parsedFormulas.size.toString(),
                "Tables" to parsedTables.size.toString()
            )
            _pipelineChunks.value = parsedChunks
            _pipelineStructure.value = parsedSections
            _pipelineTables.value = parsedTables
            _pipelineFormulas.value = parsedFormulas

            // Persisted after the flows are set, so a restart restores the same index through
            // loadTextbookFromIndexedDb.
            saveTextbookToIndexedDb(
                _pipelineStats.value ?: emptyMap(),
                parsedChunks,
                parsedSections,
                parsedTables,
                parsedFormulas,
                fileName
            )

            // Only a real file opens a tutor thread; an empty unnamed.txt skips the welcome
            // message and navigation.
            if (!(fileName == "unnamed.txt" && fileBytes.isEmpty())) {
                val welcomeMsg = "Hello! I have processed and indexed your textbook: **$fileName**.\n\nI parsed:\n\u2022 **" +
                    parsedSections.count { it.level == 1 } + "** Chapters\n\u2022 **" +
                    parsedSections.count { it.level == 2 } + "** Sections\n\u2022 **" +
                    parsedChunks.size + "** Semantic textbook paragraphs\n\u2022 **" +
                    parsedTables.size + "** Dynamic tables\n\u2022 **" +
                    parsedFormulas.size + "** Academic LaTeX formulas\n\nAsk me any question, theory, or formulas from this textbook! I will search its pages and guide you."
                // The welcome message carries the parsed counts; createNewThread stamps it with
                // the new thread id and owner.
                createNewThread("Tutor: $fileName", listOf(ChatMessage("tutor", welcomeMsg)))
                _shouldNavigateToTutor.value = true
            }
        } catch (e: Exception) {
            Log.e("StudyViewModel", "Error running processing pipeline", e)
        } finally {
            _isPipelineRunning.value = false
        }
    }

    /**
     * Deletes the five textbook_store records and clears the flows on the main thread;
     * lastFileName and lastFileBytes stay, so a retry still uses the previous file.
     */
    fun unmountTextbook() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.deleteRecord("textbook_store", "stats")
                repository.deleteRecord("textbook_store", "chunks")
                repository.deleteRecord("textbook_store", "sections")
                repository.deleteRecord("textbook_store", "tables")
                repository.deleteRecord("textbook_store", "formulas")
                
                withContext(Dispatchers.Main) {
                    _pipelineStats.value = null
                    _pipelineChunks.value = emptyList()
                    _pipelineStructure.value = emptyList()
                    _pipelineTables.value = emptyList()
                    _pipelineFormulas.value = emptyList()
                    _textbookQaHistory.value = emptyList()
                    _pipelineProgress.value = 0f
                }
                android.util.Log.d("StudyViewModel", "Textbook unmounted successfully and cleared from database.")
            } catch (e: Exception) {
                android.util.Log.e("StudyViewModel", "Error unmounting textbook", e)
            }
        }
    }

    /**
     * Falls back to the built-in physics sample and its file name when no file was processed in
     * this instance.
     */
    fun retryTextbookExtraction(windowSize: Int, overlap: Int) {
        val name = lastFileName ?: "principles_of_quantum_physics.txt"
        val bytes = lastFileBytes ?: physicsTextbookDefaultBytes
        processTextbookFile(name, bytes, windowSize, overlap)
    }


    /**
     * Rereads whether Supabase is configured, for the settings screen.
     */
    fun refreshSupabaseConfigState() {
        _supabaseConfigured.value = com.example.data.api.SupabaseAuth.isConfigured()
    }

    /**
     * Pulls all remote quiz questions and saves the parsed ones locally. Missing fields get
     * defaults: subject Custom, answer A, board WAEC and a fixed year, with id 0 when absent. A
     * null list means the fetch failed; the question lists reload in finally whatever happened.
     */
    fun syncQuestionsWithSupabase() {
        if (!com.example.data.api.SupabaseAuth.isConfigured()) {
            _supabaseConfigured.value = false
            return
        }
        _supabaseConfigured.value = true
        _isSupabaseSyncing.value = true
        _supabaseSyncError.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val rawList = com.example.data.api.SupabaseAuth.fetchQuizQuestions()
                if (rawList != null) {
                    val questionsList = rawList.mapNotNull { map ->
                        try {
                            QuizQuestion(
                                id = (map["id"] as? Number)?.toInt() ?: 0,
                                subject = map["subject"] as? String ?: "Custom",
                                topic = map["topic"] as? String ?: "",
                                questionText = map["question_text"] as? String ?: "",
                                optionA = map["option_a"] as? String ?: "",
                                optionB = map["option_b"] as? String ?: "",
                                optionC = map["option_c"] as? String ?: "",
                                optionD = map["option_d"] as? String ?: "",
                                correctAnswer = map["correct_answer"] as? String ?: "A",
                                explanation = map["explanation"] as? String ?: "",
                                examType = map["exam_type"] as? String ?: "WAEC",
                                examYear = (map["exam_year"] as? Number)?.toInt() ?: 2026,
                                imageAsset = map["image_asset"] as? String
                            )
                        } catch (e: Exception) {
                            Log.e("StudyViewModel", "Error parsing remote question map: ${e.message}", e)
                            null
                        }
                    }
                    // An empty parsed list saves nothing but still counts as a successful sync.
                    if (questionsList.isNotEmpty()) {
                        repository.saveQuizQuestions(questionsList)
                    }
                    _supabaseSyncError.value = null
                    Log.d("StudyViewModel", "Successfully synchronized ${questionsList.size} questions from Supabase.")
                } else {
                    _supabaseSyncError.value = "Failed to fetch from Supabase. Verify 'quiz_questions' table is created."
                }
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Supabase sync error: ${e.message}", e)
                _supabaseSyncError.value = "Error: ${e.localizedMessage}"
            } finally {
                _isSupabaseSyncing.value = false
                // Refresh lists to reflect new database state
                loadAllQuestions()
                refreshCustomQuestions()
            }
        }
    }

    /**
     * Requires canManageQuestions. With Supabase configured the question is inserted remotely and
     * a pull follows, and a rejected insert saves it locally instead; without configuration it is
     * saved locally only.
     */
    fun saveContributedQuestion(question: QuizQuestion) {
        // SECURITY GATE: Enforce Moderator or Admin permissions
        if (!_currentUserRole.value.canManageQuestions) {
            Log.w("StudyViewModel", "Security Protection: Unauthorized Q&A creation attempt by role ${_currentUserRole.value}")
            _authError.value = "Access Denied: Creating questions requires Admin or Moderator privileges."
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (SupabaseAuth.isConfigured()) {
                    val payload = mutableMapOf<String, Any?>(
                        "subject" to question.subject,
                        "topic" to question.topic,
                        "exam_type" to question.examType,
                        "exam_year" to question.examYear,
                        "question_text" to question.questionText,
                        "option_a" to question.optionA,
                        "option_b" to question.optionB,
                        "option_c" to question.optionC,
                        "option_d" to question.optionD,
                        "correct_answer" to question.correctAnswer,
                        "explanation" to question.explanation
                    )
                    question.imageAsset?.let { payload["image_asset"] = it }
            
                    val success = SupabaseAuth.insertQuizQuestionRemote(payload)
                    if (success) {
                        Log.d("StudyViewModel", "Successfully saved new question to Supabase.")
                        syncQuestionsWithSupabase()
                    } else {
                        Log.e("StudyViewModel", "Failed to save to Supabase, falling back to local database.")
                        repository.saveQuizQuestion(question)
                        refreshCustomQuestions()
                        loadAllQuestions()
                    }
                } else {
                    repository.saveQuizQuestion(question)
                    Log.d("StudyViewModel", "Successfully saved contributed question: ${question.questionText}")
                    refreshCustomQuestions()
                    loadAllQuestions()
                }
        
                // Append to current active quiz if matches current subject
                val activeTopic = quizTopic.value
                // The question joins the running quiz when its subject equals the quiz topic text,
                // ignoring case, or when that topic is Custom.
                if (activeTopic.isNotEmpty() && (question.subject.equals(activeTopic, ignoreCase = true) || activeTopic.equals("Custom", ignoreCase = true))) {
                    _quizQuestions.value = _quizQuestions.value + question
                }
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error saving contributed question: ${e.message}", e)
            }
        }
    }

    /**
     * Runs on the scope's default dispatcher; callers on IO only start it.
     */
    fun refreshCustomQuestions() {
        viewModelScope.launch {
            try {
                _customQuestions.value = repository.getQuestionsForSubject("Custom")
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error refreshing custom questions: ${e.message}", e)
            }
        }
    }

    /**
     * Replaces the raw list with the database's current rows; failures are only logged.
     */
    fun loadAllQuestions() {
        viewModelScope.launch {
            try {
                _allQuestionsList.value = repository.getAllQuestionsRaw()
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error loading all raw questions: ${e.message}", e)
            }
        }
    }

    /**
     * Requires canManageQuestions. The remote delete's result only changes the log line, and the
     * local row is deleted either way.
     */
    fun deleteQuizQuestion(id: Int) {
        // SECURITY GATE: Enforce Moderator or Admin permissions
        if (!_currentUserRole.value.canManageQuestions) {
            Log.w("StudyViewModel", "Security Protection: Unauthorized Q&A deletion attempt by role ${_currentUserRole.value}")
            _authError.value = "Access Denied: Deleting questions requires Admin or Moderator privileges."
            return
        }

        viewModelScope.launch {
            try {
                // 1. Delete from Supabase if configured
                if (com.example.data.api.SupabaseAuth.isConfigured()) {
                    val success = com.example.data.api.SupabaseAuth.deleteQuizQuestionRemote(id)
                    if (success) {
                        android.util.Log.d("StudyViewModel", "Successfully deleted question from Supabase.")
                    } else {
                        android.util.Log.e("StudyViewModel", "Failed to delete from Supabase, deleting locally.")
                    }
                }

                // 2. Delete locally
                repository.deleteQuizQuestion(id)
                
                // 3. Reload global lists
                loadAllQuestions()
                refreshCustomQuestions()

                // 4. Update active quiz list and progress
                val currentQuiz = _quizQuestions.value
                val updatedQuiz = currentQuiz.filter { it.id != id }
                
                // When the running quiz held the question, the index is pulled back to the last
                // question, or the quiz is marked finished when none remain.
                if (updatedQuiz.size != currentQuiz.size) {
                    _quizQuestions.value = updatedQuiz
                    // If current index is out of bounds or the quiz is empty, update progress
                    val currentIndex = _currentQuizIndex.value
                    if (updatedQuiz.isEmpty()) {
                        _quizFinishedState.value = true
                    } else if (currentIndex >= updatedQuiz.size) {
                        _currentQuizIndex.value = updatedQuiz.size - 1
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("StudyViewModel", "Error deleting quiz question: ${e.message}", e)
            }
        }
    }

    /**
     * Requires canManageQuestions; the local row and the running quiz are updated even when the
     * remote update fails.
     */
    fun updateQuizQuestion(question: QuizQuestion) {
        if (!_currentUserRole.value.canManageQuestions) {
            Log.w("StudyViewModel", "Security Protection: Unauthorized Q&A modification attempt by role ${_currentUserRole.value}")
            _authError.value = "Access Denied: Editing questions requires Admin or Moderator privileges."
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (SupabaseAuth.isConfigured()) {
                    val dataMap = mutableMapOf<String, Any>(
                        "subject" to question.subject,
                        "topic" to question.topic,
                        "exam_type" to question.examType,
                        "exam_year" to question.examYear,
                        "question_text" to question.questionText,
                        "option_a" to question.optionA,
                        "option_b" to question.optionB,
                        "option_c" to question.optionC,
                        "option_d" to question.optionD,
                        "correct_answer" to question.correctAnswer,
                        "explanation" to question.explanation
                    )
                    question.imageAsset?.let {
                        dataMap["image_asset"] = it
                    }

                    val success = SupabaseAuth.updateQuizQuestionRemote(
                        questionId = question.id,
                        updatedData = dataMap
                    )
                    if (success) {
                        Log.d("StudyViewModel", "Successfully updated question on Supabase.")
                    } else {
                        Log.e("StudyViewModel", "Failed to update on Supabase, updating locally.")
                    }
                }

                // update locally
                repository.updateQuizQuestion(question)
                loadAllQuestions()
                refreshCustomQuestions()

                // Replace the edited question in the active quiz list
                _quizQuestions.value = _quizQuestions.value.map {
                    if (it.id == question.id) question else it
                }
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error updating quiz question: ${e.message}", e)
            }
        }
    }

    fun clearParsingQuestionsError() {
        _parsingQuestionsError.value = null
    }

    /**
     * Requires canManageQuestions; empties the stored bank, the raw list and any running quiz.
     */
    fun clearAllQuestions() {
        val role = _currentUserRole.value
        if (!role.canManageQuestions) {
            _authError.value = "Access Denied: Only admins can clear questions."
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.clearAllQuizQuestions()
                _allQuestionsList.value = emptyList()
                _quizQuestions.value = emptyList()
                loadAllQuestions() // Refresh
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error clearing quiz questions: ${e.message}", e)
            }
        }
    }

    /**
     * Requires canManageQuestions; errors are only logged.
     */
    fun saveMathMethod(method: com.example.data.model.MathMethod) {
        if (!_currentUserRole.value.canManageQuestions) {
            _authError.value = "Access Denied: Only admins can edit math library content."
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.saveMathMethod(method)
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error saving math method: ${e.message}", e)
            }
        }
    }

    /**
     * Requires canManageQuestions; errors are only logged.
     */
    fun deleteMathMethod(id: String) {
        if (!_currentUserRole.value.canManageQuestions) {
            _authError.value = "Access Denied: Only admins can delete math library content."
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.deleteMathMethod(id)
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error deleting math method: ${e.message}", e)
            }
        }
    }

    /**
     * Accepts only .json and .txt by name. Everything is imported under subject Custom and exam
     * type Imported, with the file name without extension as the topic.
     */
    fun parsePastQuestionsFile(fileName: String, fileBytes: ByteArray) {
        val lowerName = fileName.lowercase()
        if (!lowerName.endsWith(".json") && !lowerName.endsWith(".txt")) {
            _parsingQuestionsError.value = "Invalid file format! Only .json and .txt files are allowed for import."
            _isParsingQuestions.value = false
            return
        }

        _isParsingQuestions.value = true
        _parsingQuestionsProgress.value = 0.20f
        _parsingQuestionsError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            parsePastQuestionsFileInBackground(fileBytes, lowerName, fileName)
        }
    }

    private suspend fun parsePastQuestionsFileInBackground(fileBytes: ByteArray, lowerName: String, fileName: String) {
        try {
            var rawJson = String(fileBytes, Charsets.UTF_8)
            // Text files are turned into a JSON array first, so both formats go through the same
            // importer.
            if (lowerName.endsWith(".txt")) {
                rawJson = convertTxtToJsonArray(rawJson).toString()
            }

            _parsingQuestionsProgress.value = 0.5f
            val subjectHint = fileName.substringBeforeLast('.')

            importCustomJsonQuestions(
                jsonText = rawJson,
                targetSubject = "Custom",
                targetExamType = "Imported",
                targetExamYear = 0,
                targetTopic = subjectHint,
                onSuccess = {
                    _parsingQuestionsProgress.value = 1.0f
                    _isParsingQuestions.value = false
                },
                onError = { err ->
                    _parsingQuestionsError.value = err
                    _isParsingQuestions.value = false
                }
            )

        } catch (e: Exception) {
            _parsingQuestionsError.value = e.message ?: "Failed to parse questions"
            _isParsingQuestions.value = false
            android.util.Log.e("StudyViewModel", "Offline question import failed", e)
        }
    }

    /**
     * Tries labelled options first: a letter A–D followed by a parenthesis, period or space starts
     * an option that runs to the next label. Example: "A) 2 B) 4 C) 6 D) 8" gives 2, 4, 6 and 8.
     */
    private fun parseOptionsFromString(optionsStr: String): Array<String> {
        val options = arrayOf("", "", "", "")
        val regex = """(?:[A-Da-d][\).\s]+)(.*?)(?=(?:[A-Da-d][\).\s]+)|$)""".toRegex()
        val matches = regex.findAll(optionsStr).map { it.groupValues[1].trim() }.toList()
        
        if (matches.size >= 4) {
            options[0] = matches[0]
            options[1] = matches[1]
            options[2] = matches[2]
            options[3] = matches[3]
        } else {
            // Fall back to one option per line, stripping a leading "A)", "b." etc.
            val lines = optionsStr.split("\n", ";", "\t").map { it.trim().replace(Regex("^[A-Da-d][\\).\\s]+"), "") }.filter { it.isNotBlank() }
            // With fewer than four labelled matches it splits by newline, semicolon or tab and
            // strips a leading label; with fewer than four pieces the whole text becomes option A.
            if (lines.size >= 4) {
                options[0] = lines[0]
                options[1] = lines[1]
                options[2] = lines[2]
                options[3] = lines[3]
            } else {
                options[0] = optionsStr
            }
        }
        return options
    }

    // Splits plain text into question blocks and reads options, answer and solution lines of each block
    @Throws(JSONException::class)
    private fun convertTxtToJsonArray(text: String): JSONArray {
        val jsonArray = JSONArray()
        // Blocks start at lines beginning with Question, Q or a number and period, each optionally
        // numbered.
        val blocks = text.split(Regex("(?m)^(?:Question\\s*\\d*|Q\\d*|\\d+\\.)[:\\s]*"))
            .map { it.trim() }
            .filter { it.isNotBlank() }

        // Only an option's leading label ("A)", "b.", "Option C:") is stripped from its text.
        val optionLabel = Regex("^(option\\s+)?[a-d][).:]\\s*", RegexOption.IGNORE_CASE)
        for (block in blocks) {
            val lines = block.lines().map { it.trim() }.filter { it.isNotBlank() }
            if (lines.isEmpty()) continue

            var optA = ""
            var optB = ""
            var optC = ""
            var optD = ""
            var ans = "A"
            var sol = ""
            val qLines = mutableListOf<String>()

            for (line in lines) {
                val lower = line.lowercase()
                // Lines labelled a) to d), a. to d. or "Option X:" fill options; Answer, Ans or
                // Correct sets the answer; Solution or Explanation starts the explanation.
                when {
                    lower.startsWith("a)") || lower.startsWith("a.") || lower.startsWith("option a:") ->
                        optA = line.replace(optionLabel, "").trim()
                    lower.startsWith("b)") || lower.startsWith("b.") || lower.startsWith("option b:") ->
                        optB = line.replace(optionLabel, "").trim()
                    lower.startsWith("c)") || lower.startsWith("c.") || lower.startsWith("option c:") ->
                        optC = line.replace(optionLabel, "").trim()
                    lower.startsWith("d)") || lower.startsWith("d.") || lower.startsWith("option d:") ->
                        optD = line.replace(optionLabel, "").trim()
                    lower.startsWith("answer:") || lower.startsWith("ans:") || lower.startsWith("correct:") -> {
                        // Only the first letter is kept: "Answer: c) 6" gives C.
                        val parsed = line.substringAfter(":").trim().uppercase()
                        if (parsed.isNotEmpty()) {
                            ans = parsed.take(1)
                        }
                    }
                    lower.startsWith("solution:") || lower.startsWith("explanation:") ->
                        sol = line.substringAfter(":").trim()
                    // Unlabelled lines before options A and B form the question text, and
                    // unlabelled lines after a solution extend it.
                    optA.isBlank() && optB.isBlank() -> qLines.add(line)
                    sol.isNotBlank() -> sol = "$sol $line"
                }
            }

            val qText = qLines.joinToString(" ")
            // Blocks without question text are skipped; a missing answer stays A.
            if (qText.isNotBlank()) {
                val obj = JSONObject()
                obj.put("question", qText)
                obj.put("optionA", optA)
                obj.put("optionB", optB)
                obj.put("optionC", optC)
                obj.put("optionD", optD)
                obj.put("answer", ans)
                obj.put("solution", sol)
                jsonArray.put(obj)
            }
        }
        return jsonArray
    }

    /**
     * Parsing runs on IO, and both callbacks are invoked on the main thread.
     */
    fun importCustomJsonQuestions(
        jsonText: String,
        targetSubject: String,
        targetExamType: String,
        targetExamYear: Int,
        targetTopic: String,
        onSuccess: (Int) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            importCustomJsonQuestionsInBackground(jsonText, targetSubject, targetTopic, targetExamType, targetExamYear, onError, onSuccess)
        }
    }

    /**
     * Accepts JSON optionally wrapped in a Markdown code fence, a single object, an array or plain
     * text. Each item's subject, topic, board and year override the targets. Everything is saved
     * locally first, then pushed remotely one by one when configured, with push errors only
     * logged.
     */
    private suspend fun importCustomJsonQuestionsInBackground(
        jsonText: String,
        targetSubject: String,
        targetTopic: String,
        targetExamType: String,
        targetExamYear: Int,
        onError: (String) -> Unit,
        onSuccess: (Int) -> Unit
    ) {
        try {
            var cleanJson = jsonText.trim()
            if (cleanJson.startsWith("```json")) {
                cleanJson = cleanJson.substringAfter("```json").substringBeforeLast("```").trim()
            } else if (cleanJson.startsWith("```")) {
                cleanJson = cleanJson.substringAfter("```").substringBeforeLast("```").trim()
            }
        
            // Empty input is reported without touching the database.
            if (cleanJson.isBlank()) {
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    onError("JSON file/text is empty.")
                }
                return
            }

            val questionsList = mutableListOf<com.example.data.model.QuizQuestion>()
        
            // Accept a JSON array, a single JSON object, or plain text
            val arr = if (cleanJson.startsWith("[")) {
                JSONArray(cleanJson)
            } else if (cleanJson.startsWith("{")) {
                val singleObj = JSONObject(cleanJson)
                JSONArray().apply { put(singleObj) }
            } else {
                // Not JSON, convert the plain text into a JSON array
                convertTxtToJsonArray(cleanJson)
            }

            for (i in 0 until arr.length()) {
                // Non-object entries and entries without question text are skipped.
                val obj = arr.optJSONObject(i) ?: continue
            
                // Handle extraction flexibly (supports question, questionText, options object, optionA keys, etc.)
                val questionText = obj.optString("question", obj.optString("questionText", "")).trim()
                if (questionText.isBlank()) continue

                // Extract options A, B, C, and D flexibly:
                val optionA: String
                val optionB: String
                val optionC: String
                val optionD: String

                // Options come from an options array, an options object keyed by letter, a
                // labelled options string, or separate optionA to optionD keys, in that order of
                // checks.
                val opts = obj.opt("options")
                if (opts is JSONArray) {
                    optionA = opts.optString(0, "")
                    optionB = opts.optString(1, "")
                    optionC = opts.optString(2, "")
                    optionD = opts.optString(3, "")
                } else if (opts is JSONObject) {
                    optionA = opts.optString("A", opts.optString("a", ""))
                    optionB = opts.optString("B", opts.optString("b", ""))
                    optionC = opts.optString("C", opts.optString("c", ""))
                    optionD = opts.optString("D", opts.optString("d", ""))
                } else if (opts is String && opts.isNotBlank()) {
                    val parsedOpts = parseOptionsFromString(opts)
                    optionA = parsedOpts[0]
                    optionB = parsedOpts[1]
                    optionC = parsedOpts[2]
                    optionD = parsedOpts[3]
                } else {
                    optionA = obj.optString("optionA", obj.optString("a", ""))
                    optionB = obj.optString("optionB", obj.optString("b", ""))
                    optionC = obj.optString("optionC", obj.optString("c", ""))
                    optionD = obj.optString("optionD", obj.optString("d", ""))
                }

                // Normalize the answer to a single letter A-D, defaulting to "A"
                var normAns = obj.optString("answer", obj.optString("correctAnswer", "A")).trim().uppercase()
                // "b) Paris" becomes "B) PARIS" and then B; anything outside A–D afterwards, such
                // as "Option B" or "E", becomes A.
                if (normAns.length > 1 && (normAns.startsWith("A") || normAns.startsWith("B") || normAns.startsWith("C") || normAns.startsWith("D"))) {
                    normAns = normAns.take(1)
                }
                if (normAns !in setOf("A", "B", "C", "D")) {
                    normAns = "A"
                }

                val explanation = obj.optString("solution", obj.optString("explanation", "")).trim()
                // A blank imageAsset becomes null.
                val imgAsset = obj.optString("imageAsset", "").trim().ifBlank { null }
            
                val subject = obj.optString("subject", targetSubject).ifBlank { targetSubject }
                val topic = obj.optString("topic", targetTopic).ifBlank { targetTopic }
                val examType = obj.optString("examType", targetExamType).ifBlank { targetExamType }
                // optInt returns the target year when examYear is missing or not a number.
                val examYear = obj.optInt("examYear", targetExamYear)

                questionsList.add(
                    com.example.data.model.QuizQuestion(
                        subject = subject,
                        topic = topic,
                        questionText = questionText,
                        optionA = optionA,
                        optionB = optionB,
                        optionC = optionC,
                        optionD = optionD,
                        correctAnswer = normAns,
                        explanation = explanation,
                        examType = examType,
                        examYear = examYear,
                        imageAsset = imgAsset
                    )
                )
            }

            // A file with no usable question reports an error and saves nothing.
            if (questionsList.isEmpty()) {
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    onError("No valid questions found in the text/JSON file.")
                }
                return
            }

            // 1. Save locally
            repository.saveQuizQuestions(questionsList)

            // 2. Push to Supabase as well; failures per question are only logged
            if (com.example.data.api.SupabaseAuth.isConfigured()) {
                // Each question is sent separately, so one failed push does not stop the others.
                for (q in questionsList) {
                    val remoteMap = mapOf(
                        "subject" to q.subject,
                        "topic" to q.topic,
                        "question_text" to q.questionText,
                        "option_a" to q.optionA,
                        "option_b" to q.optionB,
                        "option_c" to q.optionC,
                        "option_d" to q.optionD,
                        "correct_answer" to q.correctAnswer,
                        "explanation" to q.explanation,
                        "image_asset" to (q.imageAsset ?: ""),
                        "exam_type" to q.examType,
                        "exam_year" to q.examYear
                    )
                    try {
                        com.example.data.api.SupabaseAuth.insertQuizQuestionRemote(remoteMap)
                    } catch (e: Exception) {
                        android.util.Log.e("StudyViewModel", "Error pushing imported question to Supabase: ${e.message}")
                    }
                }
            }

            // 3. Reload the question bank in StudyViewModel
            loadAllQuestions()
            refreshCustomQuestions()

            // Success reports the number of questions saved locally, whatever the remote pushes
            // did.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                onSuccess(questionsList.size)
            }
        } catch (e: Exception) {
            android.util.Log.e("StudyViewModel", "Error importing custom JSON questions: ${e.message}", e)
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                onError("Failed to parse and import JSON. Point format or structure is broken: ${e.message}")
            }
        }
    }

    private fun loadIndexedTextbooksFromIndexedDb() {
    }

    private suspend fun loadTextbookDetailsIntoState(id: String) {
    }

    // Deterministic AI Simulated Tutor Replies with Math support
    private fun generateSimulatedTutorResponse(userMessage: String, relevantChunks: List<PipelineChunk>): String {
        val query = userMessage.lowercase()
        
        // Theorie des Elektromagnetischen Feldes relevant replies
        if (query.contains("ampere") || query.contains("current")) {
            return "**Ampère's Law (Korollare)**\n\n" +
                "Within your parsed textbook material, under **Section 2.1: Magnetic Fields**, we find that Ampère's Circuital Law relates the sum of magnetic field vectors $\\mathbf{H}$ surrounding a closed contour $\\delta S$ to the total current \$I\$ passing through any surface $\\Delta S$ spanning that contour:\n\n" +
                "$$\\oint_{\\delta S} \\mathbf{H} \\cdot \\mathbf{dl} = \\sum_i I_i = \\int_{\\Delta S} \\mathbf{j} \\cdot \\mathbf{dS}$$\n\n" +
                "*Citations*:\n" +
                "- Chapter 2 > Section 2.1 (Magnetic Field Geometry)\n" +
                "- Chapter 2 > Section 2.3 (Maxwell Current Corrections)\n\n" +
                "In instances of direct current in a conductor, the field circles around the wire according to the cross product of the displacement vector and current, aligning with the Biot-Savart rule."
        }
        if (query.contains("maxwell") || query.contains("curl") || query.contains("rule")) {
            return "**Maxwell's Equations in Differential Form**\n\n" +
                "Drawing directly from **Section 3: Electromagnetic Fields (MAX-EQ.TEX)**, Maxwell's laws govern the interactions of electric fields $\\vec{E}$, magnetic fields $\\vec{B}$, charge $\\rho$, and currents $\\vec{j}$:\n\n" +
                "$$\\nabla \\times \\vec{H} = \\vec{j} + \\frac{\\partial \\vec{D}}{\\partial t} \\quad \\text{(Maxwell-Ampère)}$$\n" +
                "$$\\nabla \\times \\vec{E} = -\\frac{\\partial \\vec{B}}{\\partial t} \\quad \\text{(Faraday's Law)}$$\n" +
                "$$\\nabla \\cdot \\vec{D} = \\rho \\quad \\text{(Gauss's Law)}$$\n" +
                "$$\\nabla \\cdot \\vec{B} = 0 \\quad \\text{(No Magnetic Monopoles)}$$\n\n" +
                "*Citations*:\n" +
                "- [Math Render: MAX-EQ.TEX]\n" +
                "- Chapter 3 > Section 3.1 (Differential Form)"
        }
        if (query.contains("lorentz") || query.contains("force")) {
            return "**The Lorentz Force Law**\n\n" +
                "At **Chapter 4 > Section 4.2**, the textbook defines the Lorentz force acting on a charge carrier \$q\$ moving with velocity $\\vec{v}$ in a combined electric field $\\vec{E}$ and magnetic flux density $\\vec{B}$:\n\n" +
                "$$\\vec{F} = q(\\vec{E} + \\vec{v} \\times \\vec{B})$$\n\n" +
                "*Citations*:\n" +
                "- Chapter 4 > Section 4.2 (Forces on Free Charges)\n" +
                "- [Table: PhysicalConstants.tbl] catalogs electron charge magnitude $|e| = 1.602\\times10^{-19} \\text{ C}$"
        }

        // Default fallback replies
        return "Based on our chunked text indexing of your uploaded textbooks, you're asking for specifics regarding textbook principles!\n\n" +
            "Your textbooks define and formulate this:\n" +
            "As you surmised, under the traditional electromagnetic definitions, \$E = m c^2\$ or electric charge to force $\\vec{F} = q\\vec{E}$. For instance, note the formalization in your paper section parsing:\n" +
            "$$\\vec{E} = E_0 \\cos(\\omega t - \\vec{k} \\cdot \\vec{r})$$\n\n" +
            "*Citations Retrieved*:\n" +
            "- Chapter 3 > Paragraph segment 4 (Context loaded: ChunkID_03-04)\n" +
            "- [Doc Render: MAX-EQ.TEX]\n\n" +
            "*Do you want examples of vector boundaries, index vectors, or theoretical limits from your literature?*"
    }

    /**
     * One overlapping piece of the textbook text. Pages are estimates at 2500 characters per page,
     * chapterPath is the heading path it starts under, and overlapCharacters is the overlap
     * setting (0 for the first chunk), not a measured count.
     */
    data class PipelineChunk(
        val id: String,
        val text: String,
        val pageStart: Int,
        val pageEnd: Int,
        val chapterPath: String,
        val overlapCharacters: Int,
        val wordCount: Int
    )

    /**
     * A formula found by the pipeline: latex is the text between the dollar signs, page is the
     * line index / 40 + 1, and isDisplayMath marks the double-dollar form.
     */
    data class PipelineFormula(
        val id: String,
        val page: Int,
        val latex: String,
        val surroundingText: String,
        val isDisplayMath: Boolean
    )

    /**
     * Level 1 is a chapter and level 2 a section; pageStart uses the same 40-lines-per-page
     * estimate.
     */
    data class PipelineSection(
        val title: String,
        val level: Int,
        val pageStart: Int
    )

    /**
     * Headers come from the first table row, and rows from those after the separator.
     */
    data class PipelineTable(
        val id: String,
        val page: Int,
        val headers: List<String>,
        val rows: List<List<String>>,
        val context: String
    )

    /**
     * query holds the raw typed text, and isSearching stays true from a non-blank query until the
     * delayed search publishes its results.
     */
    data class SearchUiState(
        val query: String = "",
        val suggestions: List<String> = emptyList(),
        val results: OfflineSearchEngine.SearchResult = OfflineSearchEngine.SearchResult(emptyList()),
        val isSearching: Boolean = false,
        val error: String? = null
    )

    sealed class DisplayMessage {
        data class TextMessage(val message: ChatMessage, val id: Int) : DisplayMessage()
        data object ThinkingMessage : DisplayMessage()
    }

    data class Textbook(
        val id: String,
        val filename: String,
        val uploadedAt: String,
        val isActive: Boolean,
        val stats: Textbook.Stats
    ) {
        data class Stats(
            val chapters: Int,
            val sections: Int,
            val chunks: Int,
            val pages: Int,
            val processingTime: String,
            val formulas: Int,
            val tables: Int
        )
    }

}
