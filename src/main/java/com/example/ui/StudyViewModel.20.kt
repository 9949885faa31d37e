package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.LiteRTModelManager
import com.example.data.api.OfflineAiHelper
import com.example.data.model.ChatMessage
import com.example.data.model.StudyNote
import com.example.data.model.UserMemory
import com.example.data.repository.StudyRepository
import com.example.util.LearnerMemoryPrompt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StudyViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        val INITIAL_ADMIN_EMAILS = setOf(
            "admin1@mail.example",
            "admin2@mail.example",
            "admin3@mail.example"
        )
    }

    /**
     * This cast throws if the application is not a StudySparkApp.
     */
    private val repository = (application as StudySparkApp).repository
    private val offlineAiHelper = OfflineAiHelper(application.applicationContext)

    // Active note state
    private val _activeNoteSpec = MutableStateFlow<StudyNote?>(null)
    val activeNoteSpec: StateFlow<StudyNote?> = _activeNoteSpec.asStateFlow()

    // AI Study guide state
    private val _aiGeneratorLoading = MutableStateFlow(false)
    val aiGeneratorLoading: StateFlow<Boolean> = _aiGeneratorLoading.asStateFlow()

    private val _isOfflineMode = MutableStateFlow(true)
    val isOfflineMode: StateFlow<Boolean> = _isOfflineMode.asStateFlow()

    // Chat messages history
    private val _chatHistory = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatHistory: StateFlow<List<ChatMessage>> = _chatHistory.asStateFlow()

    // Learner memories loaded for the current question
    private val _relevantMemories = MutableStateFlow<List<UserMemory>>(emptyList())
    val relevantMemories: StateFlow<List<UserMemory>> = _relevantMemories.asStateFlow()

    private val maxRememberedFacts = LearnerMemoryPrompt.DEFAULT_MEMORY_SCAN_LIMIT

    private var nativeConversationThreadId: String? = null

    private suspend fun buildRelevantMemoryPrompt(prompt: String): String? {
        val activeUserName = memoryOwnerId()
        // A failed load counts as having no memories, so the question still goes ahead without
        // learner context.
        val memories = runCatching { repository.getUserMemories(activeUserName, 100) }
            .getOrDefault(emptyList())
        if (memories.isEmpty()) {
            _relevantMemories.value = emptyList()
            return null
        }
        // The exposed list is capped at maxRememberedFacts, but selection below still scans every
        // fetched memory (up to 100).
        _relevantMemories.value = memories.take(maxRememberedFacts)
        val selected = LearnerMemoryPrompt.select(activeUserName, prompt, memories)
        if (selected.isEmpty()) {
            return null
        }
        // Mark the selected memories as recently used
        val now = System.currentTimeMillis()
        // Each selected memory is saved again under the active owner with a fresh updatedAt, which
        // marks it as recently used.
        selected.forEach { memory ->
            repository.saveUserMemory(memory.copy(userName = activeUserName, updatedAt = now))
        }
        return LearnerMemoryPrompt.render(activeUserName, prompt, memories)
    }

    fun clearRelevantMemories() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.clearUserMemories(memoryOwnerId())
            _relevantMemories.value = emptyList()
        }
    }

    fun forgetRelevantMemory(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val activeUserName = memoryOwnerId()
            repository.deleteUserMemory(id, activeUserName)
            // This reads back with the same maxRememberedFacts cap, so the list matches what
            // buildRelevantMemoryPrompt exposes.
            _relevantMemories.value = repository.getUserMemories(activeUserName, maxRememberedFacts)
        }
    }

    // Tutor interaction UI state
    private val _aiTutorState = MutableStateFlow<AiTutorState>(AiTutorState.Idle)
    val aiTutorState: StateFlow<AiTutorState> = _aiTutorState.asStateFlow()

    // Active Thread ID
    private val _activeThreadId = MutableStateFlow("thread_default")

    fun clearChat() {
        viewModelScope.launch {
            val activeThread = _activeThreadId.value
            val activeUserName = memoryOwnerId()
            repository.clearChatHistory(activeUserName, activeThread)
            // The native conversation is reset after the stored history is cleared, then tied to
            // the active thread so both start empty together.
            LiteRTModelManager.resetConversation()
            nativeConversationThreadId = activeThread
            
            val welcomeMsg = ChatMessage(
                role = "tutor",
                content = "System reset done! Ask me another question to kickstart our study session!",
                userName = activeUserName,
                threadId = activeThread,
                id = 0L
            )
            repository.saveChatMessage(welcomeMsg)
            
            // The history is replaced with only the welcome message, not appended to, because the
            // stored thread was just cleared.
            _chatHistory.value = listOf(welcomeMsg)
            syncCurrentHistoryToThread()
            _aiTutorState.value = AiTutorState.Idle
        }
    }

    fun generateAiNotes(topic: String, subject: String) {
        // A blank topic returns before the loading flag is set, so no spinner appears.
        if (topic.isBlank()) return
        _aiGeneratorLoading.value = true
        viewModelScope.launch {
            // The mode is read once here, so toggling it while notes are generating does not
            // affect this request.
            val offlineMode = _isOfflineMode.value
            val generatedText = offlineAiHelper.generateStudyNotes(topic, subject, offlineMode)
            
            val aiNote = StudyNote(
                subject = subject,
                topic = "AI Guide: $topic",
                content = generatedText,
                isAiGenerated = true
            )
            
            // Save to the repository so it persists
            repository.saveNote(aiNote)
            _activeNoteSpec.value = aiNote
            
            // Keep track of user stats if logged in
            if (isUserLoggedIn()) {
                updateUserStat("total guides generated", 1)
            }
            
            _aiGeneratorLoading.value = false
        }
    }

}
