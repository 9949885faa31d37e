package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.KnowledgeInterpreter
import com.example.data.api.LiteRTModelManager
import com.example.data.api.OfflineAiHelper
import com.example.data.api.PostHogAnalytics
import com.example.data.model.ChatMessage
import com.example.data.model.Conversation
import com.example.data.repository.StudyRepository
import com.example.search.OfflineRagEngine
import com.example.util.CalculatorToolBridge
import com.example.util.ConversationContextSelector
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = StudyRepository(application)

    private val offlineAiHelper = OfflineAiHelper()

    val languageLearner = AdaptiveLanguageLearner(application)

    /**
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves. Brief gaps, such as a configuration change, therefore do not restart the query.
     */
    val allNotes: StateFlow<List<StudyNote>> =
        repository.notes.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allFlashcards: StateFlow<List<Flashcard>> =
        repository.flashcards.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val storedQuestions: StateFlow<List<StoredQuestion>> =
        repository.questions.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val practiceExams: StateFlow<List<PracticeExamEntity>> =
        repository.practiceExams.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _ragCitations = MutableStateFlow<Map<String, List<String>>>(emptyMap())

    private val _selectedSubject = MutableStateFlow("Precalculus & Trigonometry")
    val selectedSubject: StateFlow<String> = _selectedSubject.asStateFlow()

    private val _isOfflineMode = MutableStateFlow(offlineAiHelper.isOfflineMode())
    val isOfflineMode: StateFlow<Boolean> = _isOfflineMode.asStateFlow()

    private val _chatHistory = MutableStateFlow<List<ChatMessage>>(emptyList())

    private val _activeThreadId = MutableStateFlow<String>(
        java.util.UUID.randomUUID().toString()
    )

    /**
     * memoryOwnerId() is evaluated once here, so this list stays bound to the owner at
     * construction.
     */
    val allThreads: StateFlow<List<Conversation>> = repository.getAllThreads(memoryOwnerId())
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val globalChatHistory: StateFlow<List<ChatMessage>> =
        _chatHistory.combine(_activeThreadId) { chats, threadId ->
            val ownerId = memoryOwnerId()
            // Only messages for the current owner and active thread are exposed. Switching
            // _activeThreadId re-filters without reloading.
            chats.filter { it.userId == ownerId && it.sessionId == threadId }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val chatHistory: StateFlow<List<ChatMessage>> = globalChatHistory

    val activeThreadId: StateFlow<String> = _activeThreadId.asStateFlow()

    private val _aiTutorState = MutableStateFlow<AiTutorState>(AiTutorState.Idle)

    @Volatile private var lastRagContext: OfflineRagEngine.Context? = null
    private var nativeConversationThreadId: String? = null

    private fun nextMessageIndex(history: List<ChatMessage>): Long =
        ConversationIdentity.nextIndex(history)

    private fun syncCurrentHistoryToThread() {
        viewModelScope.launch {
            val currentHistory = globalChatHistory.value
            // This runs in its own coroutine, concurrently with the reply job. It only acts once a
            // tutor message exists. It deletes the stored thread and rewrites it from the
            // in-memory list, so the stored copy ends up matching what is shown.
            if (currentHistory.any { it.role == "tutor" }) {
                repository.clearChatHistory(_activeThreadId.value, memoryOwnerId())
                repository.saveChatMessages(currentHistory)
            }
        }
    }

    @Volatile private var activeChatJob: Job? = null

    fun sendChatMessage(text: String) {
        if (text.isBlank()) return
        // Only one reply may be in flight; a send made while the previous job is still active is
        // dropped, not queued.
        if (activeChatJob?.isActive == true) return
        val conversationId = _activeThreadId.value
        val userId = memoryOwnerId()
        // The native model keeps its own conversation state, so it is reset whenever the thread
        // changes. Otherwise turns from the previous thread would leak into this one.
        if (nativeConversationThreadId != conversationId) {
            LiteRTModelManager.resetConversation()
            nativeConversationThreadId = conversationId
        }
        val scopedHistory = _chatHistory.value.filter {
            it.userId == userId && it.sessionId == conversationId
        }
        val userChat = ChatMessage(
            role = "user",
            text = text,
            sessionId = conversationId,
            userId = userId,
            messageIndex = nextMessageIndex(scopedHistory)
        )
        // This replaces the in-memory list with only this user's messages for this thread, so
        // messages from other threads are discarded from memory at this point.
        _chatHistory.value = scopedHistory + userChat
        syncCurrentHistoryToThread()
        _aiTutorState.value = AiTutorState.Loading

        activeChatJob = viewModelScope.launch {
            try {
                val now = System.currentTimeMillis()
                val activeThread = repository.getActiveConversation(userId)
                // A conversation row is written only when this thread is not already the user's
                // active one.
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

                // A non-blank command argument becomes the search query; otherwise the whole
                // message text is used.
                val ragCommandSubject = command?.argument?.takeIf { it.isNotBlank() } ?: text
                val contextText = performUnifiedRagSearch(ragCommandSubject, currentSubject).ifBlank { null }
                // This is read after performUnifiedRagSearch so that whatever context that call
                // stored is the one used for this message.
                val ragContext = lastRagContext
                // If loading the questions fails, the command still runs with an empty list.
                val textbookQuestions = try {
                    repository.getAllQuestionsRaw()
                } catch (e: Exception) {
                    emptyList()
                }

                // Commands are answered without the model, and the method returns before the
                // streaming path runs.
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
                        command = command,
                        currentSubject = currentSubject,
                        notes = notesSnap,
                        textbookQuestions = textbookQuestions
                    )
                    val commandTutor = ChatMessage(
                        role = "tutor",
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

                // When the search says grounding is required but no passage qualified, a fixed
                // reply is returned and the model is never called.
                if (ragContext?.requiresGrounding == true && !ragContext.isGrounded) {
                    val fallback = "I could not find a sufficiently relevant passage in the indexed Precalculus textbook. Please name the chapter, section, or topic and I will search again."
                    val tutor = ChatMessage(
                        role = "tutor",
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
                // This clamps the recent-message count to 8..12. For example, 4096 / 400 = 10
                // gives 10; 2048 gives 5, raised to 8; 8192 gives 20, capped at 12.
                val recentContextSize = (contextLimit / 400).coerceIn(8, 12)
                // If retrieval throws, the fallback is the last recentContextSize messages held in
                // memory.
                val retrievalResult = runCatching {
                    retrieveConversationContext(userId, conversationId, text, recentContextSize)
                }
                val conversationContext = retrievalResult.getOrDefault(
                    _chatHistory.value.takeLast(recentContextSize)
                )
                val actualHistory = ConversationContextSelector.select(
                    allMessages = conversationContext,
                    recentMessages = listOf(userChat),
                    maxMessages = recentContextSize + 1,
                    currentUserId = userId,
                    activeConversationId = conversationId
                )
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
                val tutorStartIndex = nextMessageIndex(_chatHistory.value)
                // This empty placeholder carries streamingId so each streamed update can replace
                // it in place. The same id later keys the citations and the saved row.
                val initialTutor = ChatMessage(
                    role = "tutor",
                    text = "",
                    sessionId = conversationId,
                    userId = userId,
                    messageIndex = tutorStartIndex,
                    id = streamingId
                )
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
                offlineAiHelper.explainConceptStreaming(
                    context = getApplication(),
                    question = text,
                    currentSubject = currentSubject,
                    chatHistory = actualHistory,
                    ragContext = contextText,
                    adaptationPrompt = adaptationPrompt,
                    relevantMemory = relevantMemoryWithCalculations
                ).collect { delta ->
                    currentTutorText = delta
                    // Update UI immediately with streamed token
                    _chatHistory.value = _chatHistory.value.map {
                        if (it.id == streamingId) it.copy(text = currentTutorText) else it
                    }
                    _aiTutorState.value = AiTutorState.Success(currentTutorText)
                }
                // Failure is judged from the output text alone. The text is still shown and saved
                // either way.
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
                // source labels, keyed by the streamed message id.
                if (ragContext?.isGrounded == true) {
                    _ragCitations.update { citations ->
                        citations + (streamingId to ragContext.sources.take(3).map { it.label })
                    }
                }
                _chatHistory.value = _chatHistory.value.map {
                    if (it.id == streamingId) it.copy(text = currentTutorText) else it
                }
                _aiTutorState.value = AiTutorState.Success(currentTutorText)
                rememberRelevantFact(text)

                // Save final tutor response
                val tutorChat = ChatMessage(
                    role = "tutor",
                    text = currentTutorText,
                    sessionId = conversationId,
                    userId = userId,
                    messageIndex = initialTutor.messageIndex,
                    id = streamingId
                )
                repository.saveChatMessage(tutorChat)

                syncCurrentHistoryToThread()
                if (isUserLoggedIn()) {
                    updateUserStat("total guides generated", 1)
                }

            } finally {
                // This is cleared in finally so that an exception or cancellation does not block
                // later sends.
                activeChatJob = null
            }
        }
    }
}
