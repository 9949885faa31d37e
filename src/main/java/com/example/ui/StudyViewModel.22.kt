package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.BrainKnowledgeItem
import com.example.data.api.LocalModelStatus
import com.example.data.api.OfflineAiHelper
import com.example.data.api.PostHogAnalytics
import com.example.data.repository.StudyRepository
import com.example.search.OfflineSearchEngine
import com.example.search.OfflineTextbookEngine
import com.example.util.ValidationUtils
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * lateinit fields must be assigned before any method that reads them runs, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var repository: StudyRepository
    private lateinit var offlineAiHelper: OfflineAiHelper
    private val _currentCardIndex = MutableStateFlow(0)
    private val _isCardFlipped = MutableStateFlow(false)

    // FLASHCARDS LOGIC
    fun nextFlashcard(countLimit: Int) {
        // Unflips first so the newly shown card starts on its front side.
        _isCardFlipped.value = false
        val next = _currentCardIndex.value + 1
        // Wraps to the first card after the last one, so with countLimit 5 index 4 becomes 0. A
        // countLimit of zero or less always resets the index to 0.
        _currentCardIndex.value = if (next < countLimit) next else 0
        PostHogAnalytics.capture("flashcard_navigated", mapOf("direction" to "next", "current_index" to _currentCardIndex.value))
    }

    fun prevFlashcard(countLimit: Int) {
        _isCardFlipped.value = false
        val prev = _currentCardIndex.value - 1
        // From index 0 this wraps to countLimit - 1. If countLimit is zero or less, the index
        // stays at 0.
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

    // SEMANTIC OFFLINE RAG SEARCH ENGINE STATE
    private lateinit var searchEngine: OfflineSearchEngine
    private var searchJob: kotlinx.coroutines.Job? = null
    private val _searchUiState = MutableStateFlow(SearchUiState())
    val searchUiState: StateFlow<SearchUiState> = _searchUiState

    fun triggerSearchIndexRebuild() {
        viewModelScope.launch {
            val notes = allNotes.value
            val flashcards = allFlashcards.value
            // If questions fail to load, the index is still rebuilt from notes and flashcards
            // alone.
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
        // groupBy keeps the order in which each type first appears and keeps item order within a
        // type.
        val grouped = result.items.groupBy { it.type }.flatMap { it.value.take(maxPerType) }
        return result.copy(items = grouped)
    }

    fun onSearchQueryChanged(query: String) {
        val sanitized = ValidationUtils.sanitizeSearchQuery(query)
        // The state keeps the raw query for display, while matching uses the sanitized form.
        // isSearching follows the raw query.
        _searchUiState.update { it.copy(query = query, isSearching = query.isNotBlank(), error = null) }
        // Suggestions take the first five matching terms in knownTerms order and then sort those
        // five. They are not the alphabetically first five matches overall.
        val suggestions = if (sanitized.length >= 2) {
            searchEngine.knownTerms
                .filter { it.startsWith(sanitized.lowercase(Locale.ROOT)) }
                .take(5)
                .sorted()
        } else {
            emptyList()
        }
        _searchUiState.update { it.copy(suggestions = suggestions) }
        // Cancels the previous search so an older, slower result cannot overwrite the results for
        // the newer query.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            val result = searchEngine.search(sanitized)
            // Caps each result type at five items, so 8 notes and 3 flashcards become 5 notes and
            // 3 flashcards.
            _searchUiState.update { it.copy(results = groupAndLimit(result, 5), isSearching = false) }
        }
    }

    fun onSearchSuggestionTapped(suggestion: String) {
        _searchUiState.update { it.copy(query = suggestion, suggestions = emptyList()) }
        onSearchQueryChanged(suggestion)
    }

    // ===== TEXTBOOK PIPELINE STATE =====
    lateinit var isPipelineRunning: StateFlow<Boolean>
        private set
    lateinit var pipelineProgress: StateFlow<Float>
        private set
    private val _pipelineStats = MutableStateFlow<Map<String, String>?>(null)
    val pipelineStats: StateFlow<Map<String, String>?> = _pipelineStats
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
    val textbookQaHistory: StateFlow<List<OfflineTextbookEngine.AnswerResult>> = _textbookQaHistory
    private val _textbookQaLoading = MutableStateFlow(false)
    val textbookQaLoading: StateFlow<Boolean> = _textbookQaLoading

    fun queryTextbookOffline(question: String) {
        if (question.isBlank()) return
        // Set before launching so the UI shows the busy state at once. Blank questions never reach
        // here.
        _textbookQaLoading.value = true
        viewModelScope.launch {
            val bookName = _pipelineStats.value?.get("Filename") ?: "Physics Textbook"
            val searchResult = OfflineTextbookEngine.queryTextbook(question, bookName, _pipelineChunks.value)
            // A failed lookup is recorded as-is and skips the model call.
            if (!searchResult.isSuccess) {
                // Assigns a new list so the StateFlow emits. Mutating the old list would not
                // notify collectors.
                _textbookQaHistory.value = _textbookQaHistory.value + searchResult
                _textbookQaLoading.value = false
                return@launch
            }
            // Let the local model explain the matched passage; fall back to the raw textbook answer
            val offlineAnswer = try {
                offlineAiHelper.explainConcept(
                    getApplication<Application>(),
                    question,
                    "Textbook: ${searchResult.sourceChapter}",
                    textbookContext = searchResult.matchedChunkText,
                    useTextbook = true
                )
            } catch (e: Throwable) {
                Log.e("StudyViewModel", "Offline textbook answer failed", e)
                searchResult.answer
            }
            val formattedAnswer = buildString {
                appendLine("**Offline AI Tutor Answer:**")
                appendLine()
                appendLine(offlineAnswer)
                appendLine()
                appendLine("---")
                append("**Source:** ${searchResult.sourceBook} > ${searchResult.sourceChapter} (Page ${searchResult.sourcePage})")
            }
            // Only the answer text is replaced. The source fields of the match are kept.
            _textbookQaHistory.value = _textbookQaHistory.value + searchResult.copy(answer = formattedAnswer)
            _textbookQaLoading.value = false
        }
    }

    // Local model status
    lateinit var localModelStatus: StateFlow<LocalModelStatus>
        private set

    // Loaded brain items
    private val _loadedBrainItems = MutableStateFlow<List<BrainKnowledgeItem>>(emptyList())
    val loadedBrainItems: StateFlow<List<BrainKnowledgeItem>> = _loadedBrainItems

    // Dynamic brain files folder status for UI
    private val _brainFilesList = MutableStateFlow<List<String>>(emptyList())
    val brainFilesList: StateFlow<List<String>> = _brainFilesList

    fun sendOfflineChatMessage(text: String) {
        sendChatMessage(text)
    }

}
