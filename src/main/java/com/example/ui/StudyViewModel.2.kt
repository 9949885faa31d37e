package com.example.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.AdaptiveLanguageLearner
import com.example.data.api.BrainKnowledgeItem
import com.example.data.api.ImportedLiteRTModel
import com.example.data.api.LiteRTDiagnostics
import com.example.data.api.LiteRTModelState
import com.example.data.api.LiteRTSettings
import com.example.data.api.LocalModelStatus
import com.example.data.api.OfflineAiHelper
import com.example.data.api.OfflineAiRepoInfo
import com.example.data.api.OfflineModelState
import com.example.data.api.SupabaseProgressSync
import com.example.data.database.BackgroundSyncManager
import com.example.data.database.IndexedDbUtility
import com.example.data.database.SphereLearnDatabase
import com.example.data.model.ChatMessage
import com.example.data.model.IndexedDbRecord
import com.example.data.model.QuizQuestion
import com.example.data.model.SavedAnswer
import com.example.data.model.StudyAchievement
import com.example.data.model.StudyNote
import com.example.data.model.UserMemory
import com.example.data.model.UserProfile
import com.example.data.model.UserRole
import com.example.data.repository.LocalFirstProgressStore
import com.example.data.repository.LocalFirstProgressSync
import com.example.data.repository.StudyRepository
import com.example.search.OfflineRagEngine
import com.example.search.OfflineSearchEngine
import com.example.search.OfflineTextbookEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class StudyViewModel(
    application: Application
) : AndroidViewModel(application) {

    companion object {
        /**
         * This is the seed for _activeThreadId. It is a separate value from
         * LEGACY_DEFAULT_SESSION_ID.
         */
        const val DEFAULT_THREAD_ID = "default_thread"
        const val LEGACY_DEFAULT_SESSION_ID = "default"
        val INITIAL_ADMIN_EMAILS = setOf(
            "founder@acmestudy.example",
            "founder@acmestudy-alt.example"
        )
    }

    @Volatile private var activeChatJob: Job? = null
    internal var lastFileBytes: ByteArray? = null
    internal var lastFileName: String? = null
    @Volatile internal var lastRagContext: OfflineRagEngine.Context? = null
    private var nativeConversationThreadId: String? = null
    private var searchJob: Job? = null
    internal var sessionRefreshInProgress = false

    // --- Database & Repositories ---
    internal lateinit var db: SphereLearnDatabase
    internal lateinit var repository: StudyRepository
    internal lateinit var localProgressStore: LocalFirstProgressStore
    private lateinit var localProgressSync: LocalFirstProgressSync
    internal lateinit var searchEngine: OfflineSearchEngine
    internal lateinit var offlineRagEngine: OfflineRagEngine
    private lateinit var offlineAiHelper: OfflineAiHelper

    private val _ragCitations = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    private val ragCitations: StateFlow<Map<String, List<String>>> = _ragCitations.asStateFlow()

    // --- Authentication & User Profile State ---
    internal lateinit var prefs: SharedPreferences
    // Security: Session timeout for 15 minutes of inactivity
    private val sessionInactivityLimitMillis = 15 * 60 * 1000L
    private val authLastActiveAtKey: String

    internal val _authUserEmail = MutableStateFlow("")
    private val authUserEmail: StateFlow<String> = _authUserEmail.asStateFlow()

    internal val _authDisplayName = MutableStateFlow("")
    private val authDisplayName: StateFlow<String> = _authDisplayName.asStateFlow()

    internal val _authUserId = MutableStateFlow("")
    private val authUserId: StateFlow<String> = _authUserId.asStateFlow()

    internal val _authAccessToken = MutableStateFlow("")
    private val authAccessToken: StateFlow<String> = _authAccessToken.asStateFlow()

    internal val _isPremium = MutableStateFlow(false)
    private val isPremium: StateFlow<Boolean> = _isPremium.asStateFlow()

    /**
     * Every new instance starts with 4 free questions. The count is not read from prefs here.
     */
    private val _freeQuestionsRemaining = MutableStateFlow(4)
    private val freeQuestionsRemaining: StateFlow<Int> = _freeQuestionsRemaining.asStateFlow()

    private val _emailVerificationRequired = MutableStateFlow(false)
    private val emailVerificationRequired: StateFlow<Boolean> = _emailVerificationRequired.asStateFlow()

    private val _authLoading = MutableStateFlow(false)
    private val authLoading: StateFlow<Boolean> = _authLoading.asStateFlow()

    internal val _authError = MutableStateFlow("")
    private val authError: StateFlow<String> = _authError.asStateFlow()

    internal val _emailValidation =
        MutableStateFlow(EmailValidationState.idle())
    private val emailValidation: StateFlow<EmailValidationState> = _emailValidation.asStateFlow()

    internal val _myReferralSummary = MutableStateFlow(ReferralSummaryState())
    private val myReferralSummary: StateFlow<ReferralSummaryState> = _myReferralSummary.asStateFlow()

    internal val _adminReferralRows =
        MutableStateFlow<List<AdminReferralRowState>>(emptyList())
    private val adminReferralRows: StateFlow<List<AdminReferralRowState>> = _adminReferralRows.asStateFlow()

    internal val _collaboratorAccounts =
        MutableStateFlow<List<CollaboratorAccountCandidate>>(emptyList())
    private val collaboratorAccounts: StateFlow<List<CollaboratorAccountCandidate>> = _collaboratorAccounts.asStateFlow()

    internal val _referralActivity =
        MutableStateFlow<List<ReferralActivityState>>(emptyList())
    private val referralActivity: StateFlow<List<ReferralActivityState>> = _referralActivity.asStateFlow()

    internal val _referralReportError = MutableStateFlow("")
    private val referralReportError: StateFlow<String> = _referralReportError.asStateFlow()

    internal val _issuedCollaboratorKey =
        MutableStateFlow<IssuedCollaboratorKeyState?>(null)
    private val issuedCollaboratorKey: StateFlow<IssuedCollaboratorKeyState?> = _issuedCollaboratorKey.asStateFlow()

    internal val _collaboratorManagementError = MutableStateFlow("")
    private val collaboratorManagementError: StateFlow<String> = _collaboratorManagementError.asStateFlow()

    internal val _collaboratorManagementLoading = MutableStateFlow(false)
    private val collaboratorManagementLoading: StateFlow<Boolean> = _collaboratorManagementLoading.asStateFlow()

    internal val _collaboratorAccountsLoading = MutableStateFlow(false)
    private val collaboratorAccountsLoading: StateFlow<Boolean> = _collaboratorAccountsLoading.asStateFlow()

    internal val _verifiedCollaboratorAccountIds = MutableStateFlow<Set<String>>(emptySet())
    private val verifiedCollaboratorAccountIds: StateFlow<Set<String>> = _verifiedCollaboratorAccountIds.asStateFlow()

    internal val _accountVerificationLoading = MutableStateFlow(false)
    private val accountVerificationLoading: StateFlow<Boolean> = _accountVerificationLoading.asStateFlow()

    internal val _accountVerificationError = MutableStateFlow("")
    private val accountVerificationError: StateFlow<String> = _accountVerificationError.asStateFlow()

    internal val _referralCodeValidation =
        MutableStateFlow(ReferralCodeValidationState.idle())
    private val referralCodeValidation: StateFlow<ReferralCodeValidationState> = _referralCodeValidation.asStateFlow()

    internal val _referralCodeValidationLoading = MutableStateFlow(false)
    private val referralCodeValidationLoading: StateFlow<Boolean> = _referralCodeValidationLoading.asStateFlow()

    /**
     * These are the same flows that LiteRTModelManager exposes, so changes made through the
     * manager appear here without any copying.
     */
    private val liteRTSettings: StateFlow<LiteRTSettings> = LiteRTModelManager.settings
    private val liteRTDiagnostics: StateFlow<LiteRTDiagnostics> = LiteRTModelManager.diagnostics
    /**
     * The initial value comes from the "liteRTAdvancedMode" preference and is false when it is
     * unset. The key must match the string used when the preference is written.
     */
    private val _liteRTAdvancedMode = MutableStateFlow(prefs.getBoolean("liteRTAdvancedMode", false))
    private val liteRTAdvancedMode: StateFlow<Boolean> = _liteRTAdvancedMode.asStateFlow()

    /**
     * Analytics is opt-in and stays false until the "analyticsEnabled" preference is stored as
     * true.
     */
    private val _analyticsEnabled = MutableStateFlow(prefs.getBoolean("analyticsEnabled", false))
    private val analyticsEnabled: StateFlow<Boolean> = _analyticsEnabled.asStateFlow()

    /**
     * The debug panel is visible by default only in debug builds, following BuildConfig.DEBUG.
     */
    private val _liteRTDebugVisible = MutableStateFlow(BuildConfig.DEBUG)
    private val liteRTDebugVisible: StateFlow<Boolean> = _liteRTDebugVisible.asStateFlow()

    // Screen for password recovery
    internal val _passwordRecoveryActive = MutableStateFlow(false)
    private val passwordRecoveryActive: StateFlow<Boolean> = _passwordRecoveryActive.asStateFlow()

    // Security: Brute-force lockout tracking
    private val _failedPasswordAttempts = MutableStateFlow(0)
    private val failedPasswordAttempts: StateFlow<Int> = _failedPasswordAttempts.asStateFlow()
    /**
     * This is the threshold paired with _failedPasswordAttempts above. It holds 3 attempts.
     */
    private val MAX_PASSWORD_ATTEMPTS = 3

    // --- RBAC & User Roles State ---
    internal val _currentUserRole = MutableStateFlow(UserRole.USER)
    private val currentUserRole: StateFlow<UserRole> = _currentUserRole.asStateFlow()

    internal val _allUserProfiles = MutableStateFlow<List<UserProfile>>(emptyList())
    private val allUserProfiles: StateFlow<List<UserProfile>> = _allUserProfiles.asStateFlow()

    // Legal terms agreement
    private val _hasAgreedToLegalTerms = MutableStateFlow(
        prefs.getBoolean("hasAgreedToLegalTerms", false)
    )
    private val hasAgreedToLegalTerms: StateFlow<Boolean> = _hasAgreedToLegalTerms.asStateFlow()

    internal val _userStatsMap = MutableStateFlow<Map<String, String>>(emptyMap())
    private val userStatsMap: StateFlow<Map<String, String>> = _userStatsMap.asStateFlow()

    /**
     * This starts as "Local only" until a sync updates it.
     */
    private val _cloudSyncStatus = MutableStateFlow("Local only")
    private val cloudSyncStatus: StateFlow<String> = _cloudSyncStatus.asStateFlow()

    private lateinit var languageLearner: AdaptiveLanguageLearner
    private lateinit var indexedDb: IndexedDbUtility
    private lateinit var syncManager: BackgroundSyncManager
    internal lateinit var supabaseProgressSync: SupabaseProgressSync

    private lateinit var allIndexedDbRecords: StateFlow<List<IndexedDbRecord>>
    private lateinit var savedAnswers: StateFlow<List<SavedAnswer>>

    // Adaptive Learning Log State
    private val _learnedFeatures = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    private val learnedFeatures: StateFlow<List<Pair<String, String>>> = _learnedFeatures.asStateFlow()

    // --- Navigation & State ---
    private val _currentScreen = MutableStateFlow("dashboard")
    private val currentScreen: StateFlow<String> = _currentScreen.asStateFlow()

    /**
     * "All" here is the sentinel that achievements treats as "every major subject".
     */
    private val _selectedSubject = MutableStateFlow("All")
    private val selectedSubject: StateFlow<String> = _selectedSubject.asStateFlow()

    private val _activeExamType = MutableStateFlow("JAMB")
    /**
     * Exam type and year start at "JAMB" and 2023 until they are changed.
     */
    private val _activeExamYear = MutableStateFlow(2023)

    // --- Database streams ---
    private val allNotes = repository.getAllNotes()
    private val allFlashcards = repository.getAllFlashcards()
    private val allAttempts = repository.getAllAttempts()
    private val allQuizQuestions = repository.getAllQuizQuestionProjections()
    private val allPendingQuestions = repository.getAllPendingQuestions()
    private val mathMethods = repository.getMathMethods()

    internal val _statusNotificationMessage = MutableStateFlow<String>("")
    private val statusNotificationMessage: StateFlow<String> = _statusNotificationMessage.asStateFlow()

    private val _floatingTutorEnabled = MutableStateFlow(true)
    private val floatingTutorEnabled: StateFlow<Boolean> = _floatingTutorEnabled.asStateFlow()

    private val _isMaintenanceActive = MutableStateFlow(false)
    private val isMaintenanceActive: StateFlow<Boolean> = _isMaintenanceActive.asStateFlow()

    private val currentAppVersion: String = "v1.0.0"

    // Dark/Light/System theme preference
    private val _themeMode = MutableStateFlow("System")
    private val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    // Stream of payment transfers
    private val paymentTransfers = repository.getAllPaymentTransfers()

    // --- Dynamic Streak & Achievements System ---
    private val _userStreak = MutableStateFlow(1)
    private val userStreak: StateFlow<Int> = _userStreak.asStateFlow()

    private val _remoteAchievementKeys = MutableStateFlow<Set<String>>(emptySet())
    /**
     * This recomputes whenever the remote key set or the selected subject changes. The body reads
     * only the subject. It is shared eagerly in viewModelScope and starts as an empty list until
     * the first emission.
     */
    private val achievements: StateFlow<List<StudyAchievement>> = combine(_remoteAchievementKeys, selectedSubject) { keys, subject ->
        val majors = listOf("Mathematics", "English", "Physics", "Chemistry", "Biology", "Government", "Economics")
        // "All" is a sentinel that keeps every major. Any other value keeps only an exact entry
        // from majors, so a subject outside that list leaves activeSubjects empty and filters out
        // every row.
        val activeSubjects = if (subject == "All") majors else majors.filter { it == subject }

        // Every progress value in this template is 0. Economics is in majors but has no row here,
        // so selecting Economics yields a report with no rows.
        val baseTemplate = """
            {
              "report": [
                { "subject": "Mathematics", "progress": 0, "total": 25 },
                { "subject": "English Language", "progress": 0, "total": 25 },
                { "subject": "Physics", "progress": 0, "total": 20 },
                { "subject": "Chemistry", "progress": 0, "total": 30 },
                { "subject": "Biology", "progress": 0, "total": 20 },
                { "subject": "Government", "progress": 0, "total": 20 }
              ]
            }
        """.trimIndent()

        // ignoreUnknownKeys lets the template carry fields that AchievementRing does not declare.
        // isLenient tolerates relaxed JSON syntax. The template is decoded again on every
        // emission.
        val ringObj = kotlinx.serialization.json.Json {
            ignoreUnknownKeys = true
            isLenient = true
        }.decodeFromString<com.example.data.model.AchievementRing>(baseTemplate)

        // Filter out non-selected or unknown subjects
        val filteredRing = ringObj.copy(
            report = ringObj.report.filter { progSubject ->
                activeSubjects.any { active ->
                    val activeNorm = active.lowercase().trim()
                    val subjNorm = progSubject.subject.lowercase().trim()
                    // Names are compared after lowercasing and trimming. Four names also match by
                    // substring. For example, "English" matches "English Language", and
                    // "Mathematics" matches any subject that contains "math".
                    activeNorm == subjNorm ||
                    (activeNorm == "english" && subjNorm.contains("english")) ||
                    (activeNorm == "mathematics" && subjNorm.contains("math")) ||
                    (activeNorm == "government" && subjNorm.contains("government")) ||
                    (activeNorm == "economics" && subjNorm.contains("economics"))
                }
            }
        )

        // With "All", the decoded ring is used unfiltered. Filtering would keep the same six rows
        // anyway, because every template subject matches some major.
        val finalRing = if (subject == "All") {
            ringObj
        } else {
            filteredRing
        }

        // This always yields exactly one achievement, unlocked, with fixed points. Its
        // metadataJson is the ring re-encoded with the default Json settings, so only the subject
        // filter changes between emissions.
        listOf(
            StudyAchievement(
                key = "report_card",
                title = "Report",
                description = "Review of your subject mastery and competencies",
                points = 45,
                target = 100,
                isUnlocked = true,
                metadataJson = kotlinx.serialization.json.Json.encodeToString(com.example.data.model.AchievementRing.serializer(), finalRing)
            )
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    internal val _newlyUnlockedAchievement = MutableStateFlow<StudyAchievement?>(null)
    private val newlyUnlockedAchievement: StateFlow<StudyAchievement?> = _newlyUnlockedAchievement.asStateFlow()

    // --- AI Generator & Tutor States (State properties) ---
    private val _activeNoteSpec = MutableStateFlow<StudyNote?>(null)
    private val activeNoteSpec: StateFlow<StudyNote?> = _activeNoteSpec.asStateFlow()

    private val _aiGeneratorLoading = MutableStateFlow(false)
    private val aiGeneratorLoading: StateFlow<Boolean> = _aiGeneratorLoading.asStateFlow()

    private val _aiFlashcardLoading = MutableStateFlow(false)
    private val aiFlashcardLoading: StateFlow<Boolean> = _aiFlashcardLoading.asStateFlow()

    /**
     * Offline mode defaults to true when the preference is unset, so a first launch takes the
     * offline branches of activeRepoEngine.
     */
    private val _isOfflineMode = MutableStateFlow(prefs.getBoolean("isOfflineMode", true))
    private val isOfflineMode: StateFlow<Boolean> = _isOfflineMode.asStateFlow()

    private val liteRtModelState: StateFlow<LiteRTModelState> = LiteRTModelManager.state
    private val importedLiteRTModel: StateFlow<ImportedLiteRTModel?> =
        LiteRTModelManager.importedModel
    /**
     * This follows OfflineModelManager.state. Its selectedModelId picks the catalogue entry in
     * activeRepoEngine.
     */
    private val offlineModelState: StateFlow<OfflineModelState> = OfflineModelManager.state

    // Offline AI models list
    private val githubOfflineRepos = listOf(
        OfflineAiRepoInfo(
            id = "gemini_local",
            modelName = "Gemini 1.5 Flash",
            title = "Google Gemini 1.5 Flash (Local/Cloud)",
            publisher = "Google Generative AI Platform",
            sizeMb = 0,
            description = "The high-performance multimodal AI processing agent. Preferred choice for complex question solving, auto-notes compilation, and high speed retrieval over local knowledge.",
            stars = 18500,
            readmeContent = """
                # Google Gemini 1.5 Flash
                State-of-the-art foundation model highly optimized for lightning fast multimodal tasks.
                - **Speed**: Under 150ms token delivery rate
                - **Offline Behavior**: Connected locally via API configuration, switches automatically to the installed local model adapters if network syncs are lost.
                - **Competencies**: Reading images/snapshots of question papers to auto-index into course databases, formulating robust walkthroughs for Math Methods and competitive scenarios.
            """.trimIndent()
        ),
        OfflineAiRepoInfo(
            id = "llama32_bitnet",
            modelName = "Llama 3.2 1B (BitNet)",
            title = "Meta Llama 3.2 1B Quantized",
            publisher = "Community Adapters (CuAI)",
            sizeMb = 1200,
            description = "Lightweight quantization model designed to execute efficiently on high-end processors. Ideal base for offline auto-suggestion completions and simple formula-matching.",
            stars = 4200,
            repoUrl = "https://github.com/Cu-AI-Labs/llama32_bitnet",
            readmeContent = """
                # Llama 3.2 1B BitNet Quantization
                Highly compressed LLM architecture running on 1-bit weights.
                - **Context Size**: 2048 tokens
                - **Usage**: Inference loop works natively within the local device arena.
                - **Configs**: Thermal conditions dynamic downsampling to prevent device heat spikes during local processing.
            """.trimIndent()
        ),
        OfflineAiRepoInfo(
            id = "mistral_7b_offline",
            modelName = "Mistral 7B Instruct v0.3",
            title = "Mistral 7B Instruct v0.3 (Oobabooga Backend)",
            publisher = "Community Quantization Hub",
            sizeMb = 4900,
            description = "Hyper intelligent 7B parameter instructions model running on batch matrix kernels. Reliable for complex math quiz generation and comprehensive text reasoning.",
            stars = 31000,
            repoUrl = "https://github.com/oobabooga/text-generation-webui",
            readmeContent = """
                # Mistral 7B Instruct v0.3
                Advanced generative language AI.
                - **Recommended Specs**: 6GB Free RAM
                - **Inference Engine**: oobabooga-loader / llama.cpp compatibility.
                - **Capabilities**: Formulating specific questions matching to the JAMB syllabus exactly, creating structured flashcards.
            """.trimIndent()
        )
    )
    /**
     * The branch order decides which engine is shown, and only the first match counts. An imported
     * model wins whenever offline mode is on, even if settings are configured or a catalogue entry
     * is selected. When offline mode is off, the three online branches cover every premium and
     * terms combination, so the branches after them are reached only in offline mode.
     */
    private val activeRepoEngine: StateFlow<OfflineAiRepoInfo> = combine(_isOfflineMode, importedLiteRTModel, liteRTSettings, offlineModelState, isPremium, hasAgreedToLegalTerms) { offline, imported, settings, githubState, premium, agreedToTerms ->
        when {
            // The id is built from the display name's hashCode, so two imports with the same
            // display name get the same id, and a negative hash puts a minus sign in the id. The
            // size uses integer division and truncates. For example, 1,500,000,000 bytes gives
            // 1,464,843 KiB and then 1,430 MB. Any file under 1 MiB shows as 0.
            offline && imported != null -> com.example.data.api.OfflineAiRepoInfo(
                id = "imported_gguf_${imported.displayName.hashCode()}",
                modelName = imported.displayName,
                title = "On-Device Model",
                publisher = "Local",
                sizeMb = (imported.sizeBytes / 1024 / 1024).toInt(),
                description = "Imported ${imported.format} model ready for local inference.",
                readmeContent = ""
            )
            !offline && !premium -> com.example.data.api.OfflineAiRepoInfo(
                id = "upgrade_required",
                modelName = "Upgrade Required",
                title = "Premium Tutor Required",
                publisher = "Acme Study",
                sizeMb = 0,
                description = "Upgrade to Premium to unlock the AI Tutor.",
                readmeContent = ""
            )
            // This is reached only for premium users who are online. The terms flag is read from
            // prefs once, when the object is built, and changes only through
            // _hasAgreedToLegalTerms.
            !offline && premium && !agreedToTerms -> com.example.data.api.OfflineAiRepoInfo(
                id = "terms_required",
                modelName = "Agree to Terms",
                title = "Terms Required",
                publisher = "Acme Study",
                sizeMb = 0,
                description = "You must agree to the Terms of Service and disclaimers on the Legal Profile & Compliance page before accessing AI features.",
                readmeContent = ""
            )
            !offline && premium && agreedToTerms -> OfflineAiRepoInfo(
                id = "gemini_cloud_flash_fallback",
                modelName = "Gemini 2.5 Flash (Cloud)",
                title = "Google Gemini 2.5 Flash",
                publisher = "Google Generative AI",
                sizeMb = 0,
                description = when {
                    // Only the first failing condition is reported. The build flags are checked
                    // before the key, so a build with AI disabled reports that even when it has a
                    // valid key.
                    !BuildConfig.ENABLE_AI_FEATURES -> "AI tutor disabled for this build."
                    !BuildConfig.ENABLE_CLOUD_AI -> "Cloud AI disabled for this build."
                    !GeminiAIHelper.hasValidGeminiKey(BuildConfig.GEMINI_API_KEY) ->
                        "Gemini key missing from this build."
                    else -> "Cloud AI key configured for this build."
                },
                readmeContent = ""
            )
            // This branch is reached only in offline mode with no imported model, so configured
            // settings never override an import.
            offline && settings.isConfigured -> com.example.data.api.OfflineAiRepoInfo(
                id = "local_gguf_model",
                modelName = settings.modelName,
                title = settings.status,
                publisher = settings.runtime,
                sizeMb = 0,
                description = "Installed ${settings.backend} model for fully on-device inference.",
                readmeContent = ""
            )
            // A selected id that matches no catalogue entry falls back to the first entry, as the
            // else branch and the stateIn seed do. The first entry of githubOfflineRepos is
            // therefore the default engine, and reordering that list changes what users see before
            // any selection.
            offline && githubState.selectedModelId != null -> githubOfflineRepos.find { it.id == githubState.selectedModelId } ?: githubOfflineRepos[0]
            else -> githubOfflineRepos[0]
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, githubOfflineRepos[0])

    internal val _chatHistory = MutableStateFlow<List<ChatMessage>>(emptyList())
    private val chatHistory: StateFlow<List<ChatMessage>> = _chatHistory.asStateFlow()

    private val _relevantMemories = MutableStateFlow<List<UserMemory>>(emptyList())
    private val relevantMemories: StateFlow<List<UserMemory>> = _relevantMemories.asStateFlow()
    private val maxRememberedFacts: Int

    private val _chatThreads = MutableStateFlow<List<ChatThread>>(emptyList())
    private val chatThreads: StateFlow<List<ChatThread>> = _chatThreads.asStateFlow()

    /**
     * The default thread is active until another thread id is set.
     */
    private val _activeThreadId = MutableStateFlow(DEFAULT_THREAD_ID)
    private val activeThreadId: StateFlow<String> = _activeThreadId.asStateFlow()

    internal val _shouldNavigateToTutor = MutableStateFlow(false)
    private val shouldNavigateToTutor: StateFlow<Boolean> = _shouldNavigateToTutor.asStateFlow()

    /**
     * This seed question appears before any tutor request. correctAnswer is one of the options
     * strings, and no option is selected or revealed yet.
     */
    internal val _aiTutorState = MutableStateFlow(
        AiTutorState(
            question = "Solve: A solid metal sphere of diameter 6cm is melted into a cone of base diameter 8cm. Find the height of the cone.",
            options = listOf(
                "4.50 cm",
                "8.00 cm",
                "12.00 cm",
                "14.00 cm"
            ),
            correctAnswer = "12.00 cm",
            initialSolutionSteps = listOf(
                "Set up: Volume of a sphere with radius R fused into the cone equals volume of cone: (2/3)πR³ = (1/3)π(2r₀)²·h",
                "For spherical root R = 3 and r₀ = 8cm: (2/3)π(3)³ = (1/3)π(8)²·h",
                "Multiply both sides by 3/π: 2(3)³ = (8)²·h",
                "54 = 64h → h = 54/64 = 0.84375cm"
            ),
            selectedOption = null,
            isRevealed = false
        )
    )
    private val aiTutorState: StateFlow<AiTutorState> = _aiTutorState.asStateFlow()

    // --- Quiz Engine States ---
    internal val _quizLoading = MutableStateFlow(false)
    private val quizLoading: StateFlow<Boolean> = _quizLoading.asStateFlow()

    private val _isQuizRunning = MutableStateFlow(false)
    private val isQuizRunning: StateFlow<Boolean> = _isQuizRunning.asStateFlow()

    internal val _quizQuestions = MutableStateFlow<List<QuizQuestion>>(emptyList())
    private val quizQuestions: StateFlow<List<QuizQuestion>> = _quizQuestions.asStateFlow()

    internal val _currentQuizIndex = MutableStateFlow(0)
    private val currentQuizIndex: StateFlow<Int> = _currentQuizIndex.asStateFlow()

    internal val _selectedQuizAnswer = MutableStateFlow<String?>(null)
    private val selectedQuizAnswer: StateFlow<String?> = _selectedQuizAnswer.asStateFlow()

    internal val _hasAnsweredQuestion = MutableStateFlow(false)
    private val hasAnsweredQuestion: StateFlow<Boolean> = _hasAnsweredQuestion.asStateFlow()

    internal val _correctAnswersCount = MutableStateFlow(0)
    private val correctAnswersCount: StateFlow<Int> = _correctAnswersCount.asStateFlow()

    internal val _quizTopic = MutableStateFlow("General Studies")
    private val quizTopic: StateFlow<String> = _quizTopic.asStateFlow()

    internal val _quizFinishedState = MutableStateFlow(false)
    private val quizFinishedState: StateFlow<Boolean> = _quizFinishedState.asStateFlow()

    internal val _quizErrorMessage = MutableStateFlow<String?>(null)
    private val quizErrorMessage: StateFlow<String?> = _quizErrorMessage.asStateFlow()

    // GitHub repository synchronization status
    private val _githubSyncStatus = MutableStateFlow<String?>(null)
    private val githubSyncStatus: StateFlow<String?> = _githubSyncStatus.asStateFlow()

    // --- GitHub Pending Questions Local Parse state ---
    internal val _isParsingQuestions = MutableStateFlow(false)
    private val isParsingQuestions: StateFlow<Boolean> = _isParsingQuestions.asStateFlow()

    internal val _parsingQuestionsProgress = MutableStateFlow(0f)
    private val parsingQuestionsProgress: StateFlow<Float> = _parsingQuestionsProgress.asStateFlow()

    internal val _parsingQuestionsError = MutableStateFlow<String?>(null)
    private val parsingQuestionsError: StateFlow<String?> = _parsingQuestionsError.asStateFlow()

    // Alert message on extraction failure
    private val _extractionAlert = MutableStateFlow<String?>(null)
    private val extractionAlert: StateFlow<String?> = _extractionAlert.asStateFlow()

    // AI solving process details for imported pending PDF questions
    internal val _aiSolvingState = MutableStateFlow<String?>(null)
    private val aiSolvingState: StateFlow<String?> = _aiSolvingState.asStateFlow()

    internal val _aiDetailedExplanation = MutableStateFlow<String?>(null)
    private val aiDetailedExplanation: StateFlow<String?> = _aiDetailedExplanation.asStateFlow()

    /**
     * AI use during import defaults to on when the "useAiDuringImport" preference is unset.
     */
    private val _useAiDuringImport = MutableStateFlow(prefs.getBoolean("useAiDuringImport", true))
    private val useAiDuringImport: StateFlow<Boolean> = _useAiDuringImport.asStateFlow()

    /**
     * getString is declared nullable, so the elvis repeats the same default. Both literals must
     * stay equal, or a null result would give a different repository than a missing key does.
     */
    private val _githubRepoUrl = MutableStateFlow(prefs.getString("githubRepoUrl", "https://repo.example/study-questions/2023-jamb-biology") ?: "https://repo.example/study-questions/2023-jamb-biology")
    private val githubRepoUrl: StateFlow<String> = _githubRepoUrl.asStateFlow()

    // --- Flashcards States ---
    private val _currentCardIndex = MutableStateFlow(0)
    private val currentCardIndex: StateFlow<Int> = _currentCardIndex.asStateFlow()

    private val _isCardFlipped = MutableStateFlow(false)
    private val isCardFlipped: StateFlow<Boolean> = _isCardFlipped.asStateFlow()

    // --- Advanced Offline Search States ---
    internal val _searchUiState = MutableStateFlow(SearchUiState())
    private val searchUiState: StateFlow<SearchUiState> = _searchUiState.asStateFlow()

    // --- Multi-Format Pipeline Offline Parsing States ---
    internal val _isPipelineRunning = MutableStateFlow(false)
    private val isPipelineRunning: StateFlow<Boolean> = _isPipelineRunning.asStateFlow()

    internal val _pipelineProgress = MutableStateFlow(0f)
    private val pipelineProgress: StateFlow<Float> = _pipelineProgress.asStateFlow()

    internal val _pipelineStats = MutableStateFlow<Map<String, String>>(emptyMap())
    private val pipelineStats: StateFlow<Map<String, String>> = _pipelineStats.asStateFlow()

    internal val _pipelineChunks = MutableStateFlow<List<PipelineChunk>>(emptyList())
    private val pipelineChunks: StateFlow<List<PipelineChunk>> = _pipelineChunks.asStateFlow()

    internal val _pipelineStructure = MutableStateFlow<List<PipelineSection>>(emptyList())
    private val pipelineStructure: StateFlow<List<PipelineSection>> = _pipelineStructure.asStateFlow()

    internal val _pipelineTables = MutableStateFlow<List<PipelineTable>>(emptyList())
    private val pipelineTables: StateFlow<List<PipelineTable>> = _pipelineTables.asStateFlow()

    internal val _pipelineFormulas = MutableStateFlow<List<PipelineFormula>>(emptyList())
    private val pipelineFormulas: StateFlow<List<PipelineFormula>> = _pipelineFormulas.asStateFlow()

    internal val _textbookQaHistory = MutableStateFlow<List<OfflineTextbookEngine.AnswerResult>>(emptyList())
    private val textbookQaHistory: StateFlow<List<OfflineTextbookEngine.AnswerResult>> = _textbookQaHistory.asStateFlow()

    internal val _textbookQaLoading = MutableStateFlow(false)
    private val textbookQaLoading: StateFlow<Boolean> = _textbookQaLoading.asStateFlow()

    // Maps the LiteRT model state to a local model status
    private val localModelStatus: StateFlow<LocalModelStatus> = liteRtModelState.map { model ->
        LocalModelStatus(
            isAvailable = model is LiteRTModelState.Ready,
            status = when (model) {
                is LiteRTModelState.Ready -> "available"
                is LiteRTModelState.Missing -> "missing"
                else -> "missing"
            },
            modelName = when (model) {
                is LiteRTModelState.Ready -> model.modelName
                else -> null
            },
            runtime = "Google LiteRT",
            backend = null
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        LocalModelStatus(
            isAvailable = false,
            status = "missing",
            modelName = null,
            runtime = "Google LiteRT",
            backend = null
        )
    )

    // --- Managed Brain Dump State ---
    private val loadedBrainItems: StateFlow<List<BrainKnowledgeItem>> = kotlinx.coroutines.flow.MutableStateFlow<List<BrainKnowledgeItem>>(emptyList())
    /**
     * This is typed as a read-only StateFlow, so nothing here can push a value, and it keeps its
     * empty starting list.
     */
    private val brainFilesList: StateFlow<List<String>> = kotlinx.coroutines.flow.MutableStateFlow<List<String>>(emptyList())

    // --- GitHub QA Sync & Local Questions Data Store States ---
    private val _isSyncingQuestions = MutableStateFlow(false)
    private val isSyncingQuestions: StateFlow<Boolean> = _isSyncingQuestions.asStateFlow()

    private val _syncMessage = MutableStateFlow("")
    private val syncMessage: StateFlow<String> = _syncMessage.asStateFlow()

    // Supabase live questions sync status
    private val _supabaseConfigured = MutableStateFlow(SupabaseApiClient.isConfigured())
    private val supabaseConfigured: StateFlow<Boolean> = _supabaseConfigured.asStateFlow()
    private val _isSupabaseSyncing = MutableStateFlow(false)
    private val isSupabaseSyncing: StateFlow<Boolean> = _isSupabaseSyncing.asStateFlow()
    private val _supabaseSyncError = MutableStateFlow("")
    private val supabaseSyncError: StateFlow<String> = _supabaseSyncError.asStateFlow()

    // --- Practice Target Exam Preparations States ---
    private val _customQuestions = MutableStateFlow<List<QuizQuestion>>(emptyList())
    private val customQuestions: StateFlow<List<QuizQuestion>> = _customQuestions.asStateFlow()

    private val _allQuestionsList = MutableStateFlow<List<QuizQuestion>>(emptyList())
    private val allQuestionsList: StateFlow<List<QuizQuestion>> = _allQuestionsList.asStateFlow()
}
