package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.LiteRTModelManager
import com.example.data.model.ChatMessage
import com.example.data.model.Conversation
import com.example.data.repository.StudyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StudyViewModel(
    application: Application,
    private val repository: StudyRepository = StudyRepository(application)
) : AndroidViewModel(application) {
    private val _chatHistory = MutableStateFlow<List<ChatMessage>>(emptyList())
    private val _chatThreads = MutableStateFlow<List<ChatThread>>(emptyList())

    private val _activeThreadId = MutableStateFlow("")
    val activeThreadId: StateFlow<String> = _activeThreadId

    private val _shouldNavigateToTutor = MutableStateFlow(false)
    val shouldNavigateToTutor: StateFlow<Boolean> = _shouldNavigateToTutor

    private var nativeConversationThreadId: String? = null

    fun clearNavigateToTutor() {
        _shouldNavigateToTutor.value = false
    }

    fun selectThread(threadId: String) {
        // A blank id is ignored, so the empty initial value of _activeThreadId never counts as a
        // chosen thread.
        if (threadId.isBlank()) return
        val currentId = _activeThreadId.value
        // The model conversation is reset only on a real switch, so reselecting the current thread
        // keeps its context.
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
            // Deactivate first, then save, so only this thread stays active for the user.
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

    private fun loadChatHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            val userId = memoryOwnerId()
            // A failed read counts as no conversations, which creates the default thread below.
            val allConvos = runCatching { repository.getConversations(userId) }.getOrDefault(emptyList())
            var activeConvo = allConvos.find { it.isActive }
            if (activeConvo == null) {
                // The fallback order is the active conversation, then the first stored one, then a
                // new default.
                activeConvo = allConvos.firstOrNull() ?: Conversation(
                    id = "default_thread",
                    userId = userId,
                    title = "General Study Chat",
                    isActive = true
                )
                if (allConvos.isEmpty()) {
                    repository.saveConversation(activeConvo)
                    val welcome = ChatMessage(
                        role = "tutor",
                        content = "Hello there! I'm your AI Study Buddy. Ask me any question, request step-by-step math answers, or prompt me to create a customized study guide on any science topic! What are we studying today?",
                        conversationId = activeConvo.id,
                        userId = userId,
                        id = 0L
                    )
                    // The welcome message is saved only when the user had no conversations.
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
            // If the re-read returns nothing, a single thread built from activeConvo keeps threads
            // non-empty, so first() cannot throw.
            val threads = if (fetchedThreads.isEmpty()) {
                val msgs = repository.getRecentChatHistory(userId, activeConvo.id, 500).asReversed()
                listOf(ChatThread(activeConvo.id, activeConvo.title, msgs))
            } else fetchedThreads
            _chatThreads.value = threads
            // Falls back to the first thread when the active one is not in the list.
            val selectedThreadId = threads.find { it.id == activeConvo.id }?.id ?: threads.first().id
            _activeThreadId.value = selectedThreadId
            _chatHistory.value = threads.first { it.id == selectedThreadId }.messages
            nativeConversationThreadId = null
        }
    }

    companion object {
        val INITIAL_ADMIN_EMAILS: Set<String> = setOf("admin@mail.example")
    }
}
