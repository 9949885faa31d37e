package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.AdaptiveLanguageLearner
import com.example.data.api.LiteRTModelManager
import com.example.data.api.LocalBrainInferenceEngine
import com.example.data.api.OfflineAiHelper
import com.example.data.api.OfflineModelManager
import com.example.data.api.PostHogAnalytics
import com.example.data.api.SecurePreferences
import com.example.data.api.SupabaseAuth
import com.example.data.api.SupabaseProgressSync
import com.example.data.database.BackgroundSyncManager
import com.example.data.database.IndexedDbUtility
import com.example.data.database.SphereLearnDatabase
import com.example.data.model.Flashcard
import com.example.data.model.MathMethod
import com.example.data.model.PRELOADED_MATH_METHODS
import com.example.data.model.QuizAttempt
import com.example.data.model.StudyNote
import com.example.data.model.UserProfile
import com.example.data.model.UserRole
import com.example.data.repository.LocalFirstProgressStore
import com.example.data.repository.LocalFirstProgressSync
import com.example.data.repository.StudyRepository
import com.example.data.sync.ProgressSyncScheduler
import com.example.search.OfflineRagEngine
import com.example.search.OfflineSearchEngine
import com.example.util.LocalDataProtector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private val INITIAL_ADMIN_EMAILS = emptySet<String>()
    }

    private val db = SphereLearnDatabase.getInstance(application)
    private val repository = StudyRepository(db.studyDao(), db.searchDao())
    private val localProgressStore = LocalFirstProgressStore(db, LocalDataProtector(application))
    private val localProgressSync = LocalFirstProgressSync(application, db, repository)
    private val searchEngine = OfflineSearchEngine(db.searchDao())
    private val offlineRagEngine = OfflineRagEngine()
    private val offlineAiHelper = OfflineAiHelper()

    private val _ragCitations = kotlinx.coroutines.flow.MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val ragCitations = _ragCitations.asStateFlow()

    private val prefs = SecurePreferences.get(application)
    private val sessionInactivityLimitMillis = 21 * 24 * 60 * 60 * 1000L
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
    val isPremium = _isPremium.asStateFlow()

    private val _freeQuestionsRemaining = MutableStateFlow<Int?>(null)
    val freeQuestionsRemaining = _freeQuestionsRemaining.asStateFlow()

    private val _emailVerificationRequired = MutableStateFlow(
        prefs.getBoolean("auth_email_verification_required", _authAccessToken.value.isNullOrBlank().not())
    )
    val emailVerificationRequired = _emailVerificationRequired.asStateFlow()

    private val _authLoading = MutableStateFlow(false)
    val authLoading = _authLoading.asStateFlow()

    private val _authError = MutableStateFlow<String?>(null)
    val authError = _authError.asStateFlow()

    private val _emailValidation = MutableStateFlow(EmailValidationState())
    val emailValidation = _emailValidation.asStateFlow()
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
    private val _issuedCollaboratorKey = MutableStateFlow<IssuedCollaboratorKeyState?>(null)
    val issuedCollaboratorKey = _issuedCollaboratorKey.asStateFlow()
    private val _collaboratorManagementError = MutableStateFlow<String?>(null)
    val collaboratorManagementError = _collaboratorManagementError.asStateFlow()
    private val _collaboratorManagementLoading = MutableStateFlow(false)
    val collaboratorManagementLoading = _collaboratorManagementLoading.asStateFlow()
    private val _collaboratorAccountsLoading = MutableStateFlow(false)
    val collaboratorAccountsLoading = _collaboratorAccountsLoading.asStateFlow()
    private val _verifiedCollaboratorAccountIds = MutableStateFlow<Set<String>>(emptySet())
    val verifiedCollaboratorAccountIds = _verifiedCollaboratorAccountIds.asStateFlow()
    private val _accountVerificationLoading = MutableStateFlow(false)
    val accountVerificationLoading = _accountVerificationLoading.asStateFlow()
    private val _accountVerificationError = MutableStateFlow<String?>(null)
    val accountVerificationError = _accountVerificationError.asStateFlow()
    private val _referralCodeValidation = MutableStateFlow(ReferralCodeValidationState())
    val referralCodeValidation = _referralCodeValidation.asStateFlow()
    private val _referralCodeValidationLoading = MutableStateFlow(false)
    val referralCodeValidationLoading = _referralCodeValidationLoading.asStateFlow()

    val liteRTSettings = LiteRTModelManager.settings
    val liteRTDiagnostics = LiteRTModelManager.diagnostics

    private val _liteRTAdvancedMode = MutableStateFlow(prefs.getBoolean("litert_advanced_mode", false))
    val liteRTAdvancedMode = _liteRTAdvancedMode.asStateFlow()

    private val _analyticsEnabled = MutableStateFlow(PostHogAnalytics.isTrackingEnabled())
    val analyticsEnabled = _analyticsEnabled.asStateFlow()

    private val _liteRTDebugVisible = MutableStateFlow(false)
    val liteRTDebugVisible = _liteRTDebugVisible.asStateFlow()

    private val _passwordRecoveryActive = MutableStateFlow(false)
    val passwordRecoveryActive = _passwordRecoveryActive.asStateFlow()

    private val _failedPasswordAttempts = MutableStateFlow(0)
    val failedPasswordAttempts = _failedPasswordAttempts.asStateFlow()

    private val MAX_PASSWORD_ATTEMPTS = 12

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
    val currentUserRole = _currentUserRole.asStateFlow()

    private val _allUserProfiles = MutableStateFlow<List<UserProfile>>(emptyList())
    val allUserProfiles = _allUserProfiles.asStateFlow()
    
    // --- Legal Agreement State ---
    private val _hasAgreedToLegalTerms = MutableStateFlow(prefs.getBoolean("agreed_legal_terms_v1", false))
    val hasAgreedToLegalTerms = _hasAgreedToLegalTerms.asStateFlow()

    // --- Real-time Remote Maintenance & Update Counters ---
    private val _userStatsMap = MutableStateFlow<Map<String, Triple<Long, Double, Int>>>(emptyMap())
    val userStatsMap = _userStatsMap.asStateFlow()

    private val _cloudSyncStatus = MutableStateFlow("Synced")
    val cloudSyncStatus = _cloudSyncStatus.asStateFlow()

    private val languageLearner = AdaptiveLanguageLearner(application)
    private val indexedDb = IndexedDbUtility(repository)
    private val syncManager = BackgroundSyncManager(application, repository)
    private val supabaseProgressSync = SupabaseProgressSync(repository, indexedDb)

    val allIndexedDbRecords = repository.allIndexedDbRecords.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    val savedAnswers = allIndexedDbRecords.map { records ->
        records.filter { it.category == "answer_saved" }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    private val _learnedFeatures = MutableStateFlow<List<Pair<com.example.data.api.LearnedFeature, String?>>>(emptyList())
    val learnedFeatures = _learnedFeatures.asStateFlow()

    // --- UI Navigation ---
    private val _currentScreen = MutableStateFlow("dashboard")
    val currentScreen = _currentScreen.asStateFlow()

    private val _selectedSubject = MutableStateFlow("All")
    val selectedSubject = _selectedSubject.asStateFlow()

    private val _activeExamType = MutableStateFlow("GENERAL")
    private val _activeExamYear = MutableStateFlow(0)

    // --- Real-time Database Flow Streams ---
    private fun allItemsState(repository: StudyRepository): StateFlow<List<StudyNote>> {
        return repository.allItemsFlow.stateIn(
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

    val allNotes: StateFlow<List<StudyNote>> = allItemsState(repository)
    val allFlashcards: StateFlow<List<Flashcard>> = allFlashcardsState(repository)
    val allAttempts: StateFlow<List<QuizAttempt>> = repository.allAttempts
        .combine(_authUserEmail) { attempts, email ->
            if (email.isNullOrBlank()) attempts else attempts.filter { it.userId == email.hashCode() }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val allQuizQuestions: StateFlow<List<QuizQuestion>> = repository.allQuizQuestions.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )
    private val allPendingQuestions: StateFlow<List<com.example.data.model.PendingQuestion>> = repository.allPendingQuestions.stateIn(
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

    // --- Status Notifications ---
    private val _statusNotificationMessage = MutableStateFlow<com.example.data.api.StatusResponse?>(null)
    val statusNotificationMessage = _statusNotificationMessage.asStateFlow()

    private val _floatingTutorEnabled = MutableStateFlow(prefs.getBoolean("floating_tutor_enabled", true))
    val floatingTutorEnabled = _floatingTutorEnabled.asStateFlow()

    private val _isMaintenanceActive = MutableStateFlow(prefs.getBoolean("is_maintenance_active", false))
    val isMaintenanceActive = _isMaintenanceActive.asStateFlow()

    // --- App Theme ---
    private val currentAppVersion = "1.0"

    private val _themeMode = MutableStateFlow(prefs.getString("theme_mode", "system") ?: "system")
    val themeMode = _themeMode.asStateFlow()

    // --- Payment Transfers ---
    val paymentTransfers = allIndexedDbRecords.map { records ->
        records
            .filter { it.category == "payment_transfer" }
            .sortedByDescending { it.timestamp }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    // --- Rewards and Streak ---
    private val _userStreak = MutableStateFlow(prefs.getInt("user_streak", 0))
    val userStreak = _userStreak.asStateFlow()

    private val _remoteAchievementKeys = MutableStateFlow<Set<String>>(emptySet())
    val achievements = combine(allAttempts, userStreak, allNotes, allFlashcards, _remoteAchievementKeys) { attempts, streak, notes, cards, remoteKeys ->
        getAchievementsList(attempts, streak, notes.count { it.isCustom }, cards.count { it.isCustom }, remoteKeys)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _newlyUnlockedAchievement = MutableStateFlow<AchievementInfo?>(null)
    val newlyUnlockedAchievement = _newlyUnlockedAchievement.asStateFlow()

    // --- Note Generator & AI Specs Selection ---
    private val _activeNoteSpec = MutableStateFlow<NoteSpec?>(null)
    val activeNoteSpec = _activeNoteSpec.asStateFlow()

    private val _aiGeneratorLoading = MutableStateFlow(false)
    val aiGeneratorLoading = _aiGeneratorLoading.asStateFlow()

    private val _aiFlashcardLoading = MutableStateFlow(false)
    val aiFlashcardLoading = _aiFlashcardLoading.asStateFlow()

    private val _isOfflineMode = MutableStateFlow(true)
    val isOfflineMode = _isOfflineMode.asStateFlow()

    val liteRtModelState = LiteRTModelManager.modelState
    val importedLiteRTModel = LiteRTModelManager.importedModel

    val offlineModelState = OfflineModelManager.modelState
    val githubOfflineRepos = OfflineModelManager.githubOfflineRepos
    val activeRepoEngine = OfflineModelManager.activeRepoEngine

    private val _chatHistory = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatHistory = _chatHistory.asStateFlow()
    private val _relevantMemories = MutableStateFlow<List<LearnedFeature>>(emptyList())
    val relevantMemories = _relevantMemories.asStateFlow()

    private val maxRememberedFacts = 24

    private val _chatThreads = MutableStateFlow<List<ChatThread>>(emptyList())
    val chatThreads = _chatThreads.asStateFlow()

    private val _activeThreadId = MutableStateFlow<String>("default_thread")
    val activeThreadId = _activeThreadId.asStateFlow()

    private val _shouldNavigateToTutor = MutableStateFlow(false)
    val shouldNavigateToTutor = _shouldNavigateToTutor.asStateFlow()

    private val _aiTutorState = MutableStateFlow<AiTutorState>(AiTutorState.Idle)
    val aiTutorState = _aiTutorState.asStateFlow()

    private val _quizLoading = MutableStateFlow(false)
    val quizLoading = _quizLoading.asStateFlow()

    private val _isQuizRunning = MutableStateFlow(false)
    val isQuizRunning = _isQuizRunning.asStateFlow()

    private val _quizQuestions = MutableStateFlow<List<QuizQuestion>>(emptyList())
    val quizQuestions = _quizQuestions.asStateFlow()

    private val _currentQuizIndex = MutableStateFlow<Int>(0)
    val currentQuizIndex = _currentQuizIndex.asStateFlow()

    private val _selectedQuizAnswer = MutableStateFlow<String?>(null)
    val selectedQuizAnswer = _selectedQuizAnswer.asStateFlow()

    private val _hasAnsweredQuestion = MutableStateFlow(false)
    val hasAnsweredQuestion = _hasAnsweredQuestion.asStateFlow()

    private val _correctAnswersCount = MutableStateFlow(0)
    val correctAnswersCount = _correctAnswersCount.asStateFlow()

    private val _quizTopic = MutableStateFlow("Progress Test")
    val quizTopic = _quizTopic.asStateFlow()

    private val _quizFinishedState = MutableStateFlow(false)
    val quizFinishedState = _quizFinishedState.asStateFlow()

    private val _quizErrorMessage = MutableStateFlow<String?>(null)
    val quizErrorMessage = _quizErrorMessage.asStateFlow()

    // --- GitHub Bot Interactive State ---
    private val _githubSyncStatus = MutableStateFlow("Idle")
    val githubSyncStatus = _githubSyncStatus.asStateFlow()

    private val _isParsingQuestions = MutableStateFlow(false)
    val isParsingQuestions = _isParsingQuestions.asStateFlow()

    private val _parsingQuestionsProgress = MutableStateFlow(0f)
    val parsingQuestionsProgress = _parsingQuestionsProgress.asStateFlow()

    private val _parsingQuestionsError = MutableStateFlow<String?>(null)
    val parsingQuestionsError = _parsingQuestionsError.asStateFlow()
    
    private val _extractionAlert = MutableStateFlow<String?>(null)
    val extractionAlert = _extractionAlert.asStateFlow()

    // --- AI Question Solver ---
    private val _aiSolvingState = MutableStateFlow<Pair<com.example.data.api.QuizQuestion, String?>?>(null)
    val aiSolvingState = _aiSolvingState.asStateFlow()

    private val _aiDetailedExplanation = MutableStateFlow<String?>(null)
    val aiDetailedExplanation = _aiDetailedExplanation.asStateFlow()

    private val _useAiDuringImport = MutableStateFlow(false)
    val useAiDuringImport = _useAiDuringImport.asStateFlow()

    private val _githubRepoUrl = MutableStateFlow(prefs.getString("github_repo_url", "https://github.com/sample-user/sample-repo") ?: "https://github.com/sample-user/sample-repo")
    val githubRepoUrl = _githubRepoUrl.asStateFlow()

    init {
        // Clear any stored guest credentials.
        val storedAuthEmail = prefs.getString("auth_user_email", null)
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

        runCatching {
            com.example.data.api.LocalBrainInferenceEngine.initEngine(application)
        }.onFailure { Log.e("StudyViewModel", "Offline brain initialization skipped", it) }
        runCatching { LiteRTModelManager.restorePersistedModel(application) }.onFailure { Log.e("StudyViewModel", "LiteRT model restore skipped", it) }
        runCatching { checkOfflineModelStatus() }.onFailure { Log.e("StudyViewModel", "Offline model status check skipped", it) }
        runCatching { checkSessionLongevity() }.onFailure { Log.e("StudyViewModel", "Session longevity check skipped", it) }
        runCatching { restoreSupabaseSession() }.onFailure { Log.e("StudyViewModel", "Supabase session restore skipped", it) }
        runCatching { updateLearnedFeatures() }.onFailure { Log.e("StudyViewModel", "Learned-feature restore skipped", it) }
        runCatching { loadTextbookFromIndexedDb() }.onFailure { Log.e("StudyViewModel", "Textbook restore skipped", it) }
        runCatching { installBundledPrecalculusIfNeeded() }.onFailure { Log.e("StudyViewModel", "Bundled Precalculus restore skipped", it) }
        runCatching { loadRelevantMemories() }.onFailure { Log.e("StudyViewModel", "Relevant memory restore skipped", it) }
        runCatching { refreshCustomQuestions() }.onFailure { Log.e("StudyViewModel", "Custom-question refresh skipped", it) }
        runCatching { loadAllQuestions() }.onFailure { Log.e("StudyViewModel", "Question load skipped", it) }
        runCatching { loadChatHistory() }.onFailure { Log.e("StudyViewModel", "Chat history load skipped", it) }
        
        // Seed Math Methods reference section on startup
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.saveMathMethods(PRELOADED_MATH_METHODS)
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error seeding Math Methods: ${e.message}")
            }
        }
        
        // Signed-in users: schedule progress sync and load stats and role.
        val initEmail = _authUserEmail.value
        if (initEmail != null && initEmail.isNotBlank()) {
            ProgressSyncScheduler.enqueue(getApplication())
            loadUserStats(initEmail)
            resolveAndLoadUserRole(initEmail, _authDisplayName.value)
        } else {
            _currentUserRole.value = UserRole.USER
            prefs.edit().putString("auth_user_role", UserRole.USER.value).apply()
        }
        syncRemoteMaintenanceStatus()
        
        // Runs when the device comes back online
        syncManager.setOnOnlineCallback {
            handleBackOnline()
        }

        // Deferred question reload and search index rebuild off the main thread
        viewModelScope.launch(Dispatchers.IO) {
            try {
                loadAllQuestions()
                refreshCustomQuestions()
                triggerSearchIndexRebuild()
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Deferred question index refresh skipped: ${e.message}", e)
            }
        }

        // Observe achievements
        viewModelScope.launch {
            achievements.collect { list ->
            }
        }
    }

    private val _currentCardIndex = MutableStateFlow(0)
    val currentCardIndex = _currentCardIndex.asStateFlow()

    private val _isCardFlipped = MutableStateFlow(false)
    val isCardFlipped = _isCardFlipped.asStateFlow()

    private val _searchUiState = MutableStateFlow(SearchUiState())
    val searchUiState = _searchUiState.asStateFlow()

    private val _isPipelineRunning = MutableStateFlow(false)
    val isPipelineRunning = _isPipelineRunning.asStateFlow()

    private val _pipelineProgress = MutableStateFlow(0f)
    val pipelineProgress = _pipelineProgress.asStateFlow()

    private val _pipelineStats = MutableStateFlow<Any?>(null)
    val pipelineStats = _pipelineStats.asStateFlow()

    private val _pipelineChunks = MutableStateFlow<List<Any>>(emptyList())
    val pipelineChunks = _pipelineChunks.asStateFlow()

    private val _pipelineStructure = MutableStateFlow<List<Any>>(emptyList())
    val pipelineStructure = _pipelineStructure.asStateFlow()

    private val _pipelineTables = MutableStateFlow<List<Any>>(emptyList())
    val pipelineTables = _pipelineTables.asStateFlow()

    private val _pipelineFormulas = MutableStateFlow<List<Any>>(emptyList())
    val pipelineFormulas = _pipelineFormulas.asStateFlow()

    private val _textbookQaHistory = MutableStateFlow<List<Any>>(emptyList())
    val textbookQaHistory = _textbookQaHistory.asStateFlow()

    private val _textbookQaLoading = MutableStateFlow(false)
    val textbookQaLoading = _textbookQaLoading.asStateFlow()

    val localModelStatus = LocalBrainInferenceEngine.modelStatus
    val loadedBrainItems = LocalBrainInferenceEngine.loadedBrainItems
    val brainFilesList = LocalBrainInferenceEngine.brainFilesList

    private val _isSyncingQuestions = MutableStateFlow(false)
    val isSyncingQuestions = _isSyncingQuestions.asStateFlow()

    private val _syncMessage = MutableStateFlow<String?>(null)
    val syncMessage = _syncMessage.asStateFlow()

    private val _supabaseConfigured = MutableStateFlow(SupabaseAuth.isConfigured())
    val supabaseConfigured = _supabaseConfigured.asStateFlow()

    private val _isSupabaseSyncing = MutableStateFlow(false)
    val isSupabaseSyncing = _isSupabaseSyncing.asStateFlow()

    private val _supabaseSyncError = MutableStateFlow<String?>(null)
    val supabaseSyncError = _supabaseSyncError.asStateFlow()

    private val _customQuestions = MutableStateFlow<List<QuizQuestion>>(emptyList())
    val customQuestions = _customQuestions.asStateFlow()

    private val _allQuestionsList = MutableStateFlow<List<QuizQuestion>>(emptyList())
    val allQuestionsList = _allQuestionsList.asStateFlow()

    private fun resolveAndLoadUserRole(email: String?, displayName: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val normalizedEmail = email?.trim()?.lowercase(java.util.Locale.ROOT)
                if (normalizedEmail == null || normalizedEmail.isBlank() || normalizedEmail == "guest@guest.example") {
                    withContext(Dispatchers.Main) {
                        _currentUserRole.value = UserRole.USER
                        prefs.edit().putString("auth_user_role", UserRole.USER.value).apply()
                    }
                    return@launch
                }

                if (normalizedEmail in INITIAL_ADMIN_EMAILS) {
                    withContext(Dispatchers.Main) {
                        _currentUserRole.value = UserRole.ADMIN
                        prefs.edit().putString("auth_user_role", UserRole.ADMIN.value).apply()
                    }
                    return@launch
                }

                val existingProfile = db.adminDao().getUserProfileByEmail(normalizedEmail)
                
                // If the user exists but is NOT a default seed admin, downgrade the role
                var finalRole = UserRole.fromString(prefs.getString("auth_user_role", null))
                
                if (existingProfile == null) {
                    // Insert new profile
                    val newProfile = UserProfile(
                        email = normalizedEmail,
                        displayName = if (normalizedEmail == "owner@owner.example") "Owner" else (displayName ?: normalizedEmail.substringBefore("@")),
                        role = if (normalizedEmail == "owner@owner.example") UserRole.ADMIN.value else UserRole.USER.value
                    )
                    db.adminDao().insertOrUpdateUserProfile(newProfile)
                    finalRole = if (normalizedEmail == "owner@owner.example") UserRole.ADMIN else UserRole.USER
                } else {
                    // Check if user is in INITIAL_ADMIN_EMAILS, if not, enforce role = USER
                    if (normalizedEmail !in INITIAL_ADMIN_EMAILS && existingProfile.role == UserRole.ADMIN.value) {
                        db.adminDao().insertOrUpdateUserProfile(existingProfile.copy(role = UserRole.USER.value))
                        finalRole = UserRole.USER
                    } else {
                        finalRole = UserRole.fromString(existingProfile.role)
                    }
                }
                
                withContext(Dispatchers.Main) {
                    _currentUserRole.value = finalRole
                    prefs.edit().putString("auth_user_role", finalRole.value).apply()
                }
                
                // Load all user profiles from the local database
                loadAllUserProfiles()
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Failed to resolve user role: ${e.message}")
            }
        }
    }

    fun loadAllUserProfiles() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val localProfiles = db.adminDao().getAllUserProfiles()
                withContext(Dispatchers.Main) {
                    _allUserProfiles.value = localProfiles
                }
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Failed to load all user profiles: ${e.message}")
            }
        }
    }

}
