package com.example.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.LiteRTModelManager
import com.example.data.model.ChatMessage
import com.example.data.model.Conversation
import com.example.data.model.QuizQuestion
import com.example.data.repository.StudyRepository
import com.example.util.ConversationContextSelector
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file is an excerpt of StudyViewModel. It holds the chat thread handling:
// creating and deleting threads, building the message index and conversation context,
// and syncing the current history into its thread, plus the exposed state flows and
// small setters. It relies on these members declared elsewhere in the class:
//   fun selectThread(threadId: String)
//   private fun memoryOwnerId(): String
class StudyViewModel(application: Application) : AndroidViewModel(application) {

    private var nativeConversationThreadId: String? = null

    internal val repository: StudyRepository
    internal val prefs: SharedPreferences
    internal val _chatHistory: MutableStateFlow<List<ChatMessage>>

    private val _chatThreads = MutableStateFlow<List<ChatThread>>(emptyList())

    private val _activeThreadId = MutableStateFlow("thread_default")

    val aiTutorState: StateFlow<AiTutorState> = LiteRTModelManager.state

    // Quiz state
    val quizLoading: StateFlow<Boolean>
    val isQuizRunning: StateFlow<Boolean>
    val quizQuestions: StateFlow<List<QuizQuestion>>
    val currentQuizIndex: StateFlow<Int>
    val selectedQuizAnswer: StateFlow<String?>
    val hasAnsweredQuestion: StateFlow<Boolean>
    val correctAnswersCount: StateFlow<Int>

    private val _quizTopic = MutableStateFlow("Hybrid Retrieval")
    val quizTopic: StateFlow<String> = _quizTopic
    private val _quizFinishedState = MutableStateFlow(false)
    val quizFinishedState: StateFlow<Boolean> = _quizFinishedState

    private val _quizErrorMessage = MutableStateFlow("")
    val quizErrorMessage: StateFlow<String> = _quizErrorMessage

    // GitHub sync
    private val _githubSyncStatus = MutableStateFlow("Sync completed")
    val githubSyncStatus: StateFlow<String> = _githubSyncStatus

    private val _isParsingQuestions = MutableStateFlow(false)
    val isParsingQuestions: StateFlow<Boolean> = _isParsingQuestions

    private val _parsingQuestionsProgress = MutableStateFlow(0f)
    val parsingQuestionsProgress: StateFlow<Float> = _parsingQuestionsProgress

    private val _parsingQuestionsError = MutableStateFlow("")
    val parsingQuestionsError: StateFlow<String> = _parsingQuestionsError

    private val _extractionAlert = MutableStateFlow<String?>(null)
    val extractionAlert: StateFlow<String?> = _extractionAlert

    private val _aiSolvingState = MutableStateFlow("")
    val aiSolvingState: StateFlow<String> = _aiSolvingState

    private val _aiDetailedExplanation = MutableStateFlow("")
    val aiDetailedExplanation: StateFlow<String> = _aiDetailedExplanation

    private val _useAiDuringImport = MutableStateFlow(true)
    val useAiDuringImport: StateFlow<Boolean> = _useAiDuringImport

    private val _githubRepoUrl = MutableStateFlow("https://github.com/example-owner/example-repo")
    val githubRepoUrl: StateFlow<String> = _githubRepoUrl

    // Multi-Threaded Chat Thread Functions
    fun createNewThread(title: String, initialMessages: List<ChatMessage> = emptyList()) {
        val newId = "thread_${UUID.randomUUID()}"
        val ownerId = memoryOwnerId()
        // Clearing the native conversation and its thread id keeps the model session from carrying
        // the previous thread's context into the new one.
        LiteRTModelManager.resetConversation()
        nativeConversationThreadId = null
        val messages = if (initialMessages.isEmpty()) {
            listOf(
                ChatMessage(
                    sender = "tutor",
                    text = "Starting a new conversation. Ask me any questions or concepts!",
                    threadId = newId,
                    ownerId = ownerId,
                    messageIndex = 0L
                )
            )
        } else {
            // Copied messages are re-stamped with the new thread and owner and numbered from 0, so
            // nextMessageIndex continues after them.
            initialMessages.mapIndexed { index, message ->
                message.copy(
                    threadId = newId,
                    ownerId = ownerId,
                    messageIndex = index.toLong()
                )
            }
        }
        // A single timestamp is taken so createdAt and updatedAt start out equal.
        val now = System.currentTimeMillis()
        val newThread = ChatThread(id = newId, title = title, messages = messages)
        // In-memory state switches at once, while the database writes below run later on the IO
        // dispatcher.
        _chatThreads.value = _chatThreads.value + newThread
        _activeThreadId.value = newId
        _chatHistory.value = messages
        viewModelScope.launch(Dispatchers.IO) {
            // The owner's other conversations are deactivated before saving, so the new one is
            // left as the active conversation.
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

    fun deleteThread(threadId: String) {
        val currentThreads = _chatThreads.value
        val updated = currentThreads.filter { it.id != threadId }
        _chatThreads.value = updated
        // Only deleting the active thread needs a replacement: the first remaining thread, or a
        // fresh one when none remain, so there is always an active thread.
        if (_activeThreadId.value == threadId) {
            if (updated.isNotEmpty()) {
                selectThread(updated.first().id)
            } else {
                createNewThread("General Study Chat")
            }
        }
    }

    private fun nextMessageIndex(history: List<ChatMessage>): Long {
        // The result is one past the highest stored index, e.g. indices 0..4 give 5. The size
        // fallback only runs for an empty list, where it gives -1 + 1 = 0.
        return (history.maxOfOrNull { it.messageIndex } ?: (history.size - 1).toLong()) + 1L
    }

    private suspend fun retrieveConversationContext(
        ownerId: String,
        conversationId: String,
        query: String,
        recentLimit: Int
    ): List<ChatMessage> {
        // The order returned by the repository is reversed before selection.
        val recent = repository.getRecentChatHistory(ownerId, conversationId, recentLimit).asReversed()
        // Keywords are lowercase ASCII alphanumeric runs of at least 3 characters, at most 5
        // distinct. "What is RAG?" gives [what, rag], and other characters act as separators.
        val terms = query.lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 3 }
            .distinct()
            .take(5)
        if (terms.isEmpty()) {
            return ConversationContextSelector.select(recent, emptyList(), recentLimit, ownerId, conversationId)
        }
        // Up to 5 searches of 3 hits each give at most 15 candidates. Duplicates and messages
        // already in the recent window are dropped, and 6 are kept.
        val relevant = terms
            .flatMap { term -> repository.searchChatHistory(ownerId, conversationId, term, 3) }
            .distinctBy { it.id }
            .filterNot { olderMessage -> recent.any { recentMessage -> recentMessage.id == olderMessage.id } }
            .take(6)
        return ConversationContextSelector.select(recent, relevant, recentLimit, ownerId, conversationId)
    }

    private fun syncCurrentHistoryToThread() {
        val activeId = _activeThreadId.value
        val currentHistory = _chatHistory.value
        _chatThreads.value = _chatThreads.value.map { thread ->
            if (thread.id == activeId) {
                // Auto-title thread if it's still "New Chat"
                val newTitle = if (thread.title == "New Chat" && currentHistory.size >= 2) {
                    // With no user message yet, the title stays "New Chat" and is retried on the
                    // next sync.
                    val firstUserMessage = currentHistory.firstOrNull { it.sender == "user" }?.text ?: thread.title
                    // Long titles are cut to 22 characters plus "...", which keeps them at 25
                    // characters.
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

    fun setUseAiDuringImport(enabled: Boolean) {
        _useAiDuringImport.value = enabled
    }

    fun setGithubRepoUrl(url: String) {
        _githubRepoUrl.value = url
        // The URL is persisted under "github_repo_url". apply() writes asynchronously.
        prefs.edit().putString("github_repo_url", url).apply()
    }

    private fun seedDefaultAdminAccount() {}
}
