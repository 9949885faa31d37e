package com.example.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ImportedLiteRTModel
import com.example.data.api.LiteRTModelManager
import com.example.data.api.LiteRTModelState
import com.example.data.api.OfflineAiRepoInfo
import com.example.data.api.OfflineModelManager
import com.example.data.api.OfflineModelState
import com.example.data.model.ChatMessage
import com.example.data.model.QuizAttempt
import com.example.data.model.StudyAchievement
import com.example.data.model.StudyNote
import com.example.data.model.UserMemory
import com.example.data.repository.StudyRepository
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This cast throws unless the app's Application class is StudyApplication.
     */
    private val repository: StudyRepository = (application as StudyApplication).repository

    private val prefs: SharedPreferences = application.getSharedPreferences("student_account", Context.MODE_PRIVATE)

    // User Account State
    private val _authUserEmail = MutableStateFlow<String?>(prefs.getString("email", null))

    // Streaks are stored per account under a key derived from the sanitized email
    private val _userStreak = MutableStateFlow<Int>(
        _authUserEmail.value?.let { email ->
            val sanitized = email.lowercase(Locale.ROOT).replace(Regex("[^a-zA-Z0-9]"), "_")
            prefs.getInt("user_streak_$sanitized", prefs.getInt("user_streak", 0))
        } ?: prefs.getInt("user_streak", 0)
    )
    val userStreak: StateFlow<Int> = _userStreak.asStateFlow()

    private val allAttemptsFlow = repository.allAttemptsFlow
    private val notesFlow = repository.allNotesFlow
    private val cardsFlow = repository.allFlashcardsFlow

    /**
     * Nothing is emitted until each of the four flows has emitted at least once.
     */
    private val _achievements = combine(allAttemptsFlow, notesFlow, cardsFlow, _userStreak) { attempts, notes, cards, streak ->
        getAchievementsList(
            attempts = attempts,
            streak = streak,
            customNotesCount = notes.size,
            customCardsCount = cards.size
        )
    }
    /**
     * The seed uses the current streak with zero counts, so "streak_3" can already show before the
     * repository emits. WhileSubscribed(5000) keeps the upstream running for 5 s after the last
     * collector leaves, which covers a quick resubscribe such as a rotation.
     */
    val achievements: StateFlow<List<StudyAchievement>> = _achievements.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        getAchievementsList(
            attempts = emptyList(),
            streak = _userStreak.value,
            customNotesCount = 0,
            customCardsCount = 0
        )
    )

    private val _newlyUnlockedAchievement = MutableStateFlow<StudyAchievement?>(null)
    val newlyUnlockedAchievement: StateFlow<StudyAchievement?> = _newlyUnlockedAchievement.asStateFlow()

    private val _activeNoteSpec = MutableStateFlow<StudyNote?>(null)
    val activeNoteSpec: StateFlow<StudyNote?> = _activeNoteSpec.asStateFlow()

    private val _aiGeneratorLoading = MutableStateFlow(false)
    val aiGeneratorLoading: StateFlow<Boolean> = _aiGeneratorLoading.asStateFlow()

    private val _aiFlashcardLoading = MutableStateFlow(false)
    val aiFlashcardLoading: StateFlow<Boolean> = _aiFlashcardLoading.asStateFlow()

    private val _isOfflineMode = MutableStateFlow(false)
    val isOfflineMode: StateFlow<Boolean> = _isOfflineMode.asStateFlow()

    /**
     * These flows belong to the manager objects, so their state outlives this ViewModel and is
     * shared by every instance.
     */
    val liteRtModelState: StateFlow<LiteRTModelState> = LiteRTModelManager.modelState
    val importedLiteRTModel: StateFlow<ImportedLiteRTModel?> = LiteRTModelManager.importedModel

    val offlineModelState: StateFlow<OfflineModelState> = OfflineModelManager.modelState
    val githubOfflineRepos: List<OfflineAiRepoInfo> = OfflineModelManager.githubOfflineRepos
    val activeRepoEngine: StateFlow<OfflineAiRepoInfo?> = OfflineModelManager.activeRepoEngine

    private val _chatHistory = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatHistory: StateFlow<List<ChatMessage>> = _chatHistory.asStateFlow()

    private val _relevantMemories = MutableStateFlow<List<UserMemory>>(emptyList())
    val relevantMemories: StateFlow<List<UserMemory>> = _relevantMemories.asStateFlow()

    private val _chatThreads = MutableStateFlow<List<ChatThread>>(emptyList())
    val chatThreads: StateFlow<List<ChatThread>> = _chatThreads.asStateFlow()

    fun clearNewlyUnlockedAchievement() {
        _newlyUnlockedAchievement.value = null
    }

    /**
     * A key in remoteAchievementKeys unlocks the achievement with the same id whatever the local
     * counts are. The achievements flow passes no keys, so there only local data applies.
     */
    fun getAchievementsList(
        attempts: List<QuizAttempt>,
        streak: Int,
        customNotesCount: Int,
        customCardsCount: Int,
        remoteAchievementKeys: Set<String> = emptySet()
    ): List<StudyAchievement> {
        val totalSessions = attempts.size
        // Only a full score counts. With totalQuestions of 0, a score of 0 gives NaN and is not
        // counted, while a positive score gives Infinity and is counted.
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
     * The new value is published to the flow before it is persisted. apply() writes
     * asynchronously, so a crash right after this call can lose the increment.
     */
    fun incrementStreak() {
        // A missing or empty email is treated as signed out, so the count goes to the unscoped
        // key.
        val email = _authUserEmail.value ?: ""
        val newStreak = _userStreak.value + 1
        _userStreak.value = newStreak
        if (email.isNotEmpty()) {
            // This must produce the same key as the derivation used when the streak is first
            // loaded, or the saved streak is never read back.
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

    fun initializeLiteRTModel(onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            // Any Throwable, including errors, is turned into false, so onComplete still runs on
            // every path.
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

    fun downloadLiteRTModel(onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val result = LiteRTModelManager.downloadModel(getApplication<Application>())
            if (result.isSuccess) {
                // Offline mode is switched on only after both the download and the engine start
                // succeed. onComplete is called exactly once on each branch.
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
}
