package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.PostHogAnalytics
import com.example.data.model.Flashcard
import com.example.data.model.IndexedDbRecord
import com.example.data.model.QuizQuestion
import com.example.data.model.StudyNote
import com.example.data.repository.StudyRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = StudyRepository(application)

    private val _currentScreen = MutableStateFlow("dashboard")
    private val _selectedSubject = MutableStateFlow("Commercial Law")
    private val _activeNoteSpec = MutableStateFlow<StudyNote?>(null)
    private val _quizQuestions = MutableStateFlow<List<QuizQuestion>>(emptyList())

    private val _githubSyncStatus = MutableStateFlow("")
    private val _aiSolvingState = MutableStateFlow<String?>(null) // null, "loading", "success", "error"
    private val _aiDetailedExplanation = MutableStateFlow<String?>(null)

    private val _currentCardIndex = MutableStateFlow(0)
    val currentCardIndex: StateFlow<Int> = _currentCardIndex.asStateFlow()

    private val _isCardFlipped = MutableStateFlow(false)
    val isCardFlipped: StateFlow<Boolean> = _isCardFlipped.asStateFlow()

    /**
     * Extracts owner and repository from a GitHub URL; falls back to the first two path parts.
     */
    fun parseGithubOwnerAndRepo(url: String): Pair<String, String>? {
        val cleanUrl = url.trim().replace("https://", "").replace("http://", "").replace("www.", "")
        val parts = cleanUrl.split("/")
        val githubIndex = parts.indexOfFirst { it.lowercase() == "github.com" }
        return if (githubIndex != -1 && parts.size > githubIndex + 2) {
            Pair(parts[githubIndex + 1], parts[githubIndex + 2])
        } else if (parts.size >= 2) {
            Pair(parts[0], parts[1])
        } else {
            null
        }
    }

    private fun parseRagJsonObject(obj: JSONObject, notes: MutableList<StudyNote>, cards: MutableList<Flashcard>) {
        // The "General" default applies only when the key is absent; a present but empty "subject"
        // stays empty.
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
        // "concept" also feeds the title above, so an object with "concept" and "content" but no
        // "term" produces both a note and a flashcard.
        val term = when {
            obj.has("term") -> obj.optString("term")
            obj.has("word") -> obj.optString("word")
            obj.has("concept") -> obj.optString("concept")
            else -> ""
        }
        // "definition" also counts as note content, and "content" counts as a definition here, so
        // one key can fill both outputs.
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
        // Both parameters are ignored; the call only sets the status message.
        _githubSyncStatus.value = "GitHub question scraping has been disabled. Only custom verified questions are supported."
        Log.d("StudyViewModel", "GitHub question scraping is disconnected.")
    }

    /**
     * Generates an offline locally-cached explanation and stores it for this question.
     */
    fun runRealtimeAiSolveForActiveQuestion(question: QuizQuestion) {
        // The old explanation is cleared together with the loading state, so a previous question's
        // text is never shown while this one is built.
        _aiSolvingState.value = "loading"
        _aiDetailedExplanation.value = null

        viewModelScope.launch {
            try {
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
                // This runs in its own coroutine and catches its own errors, so a failed answer
                // save never reaches the catch below.
                saveGeneratedAnswer(question.questionText, question.subject, question.topic, offlineSol, isOnline = false)
                // Persist the explanation, then update matching questions in the in-memory list.
                val updated = question.copy(explanation = offlineSol)
                // Only the copy carrying this question's id is persisted. The in-memory update
                // below also rewrites entries with the same text and subject under other ids.
                repository.saveQuizQuestions(listOf(updated))
                _quizQuestions.value = _quizQuestions.value.map {
                    if (it.id == question.id || (it.questionText == question.questionText && it.subject == question.subject)) {
                        it.copy(explanation = offlineSol)
                    } else it
                }
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Offline question solving failed", e)
                // The state is already "success" at this point, so a failure while persisting
                // turns it to "error" even though the explanation is already shown.
                _aiSolvingState.value = "error"
            }
        }
    }

    fun saveGeneratedAnswer(questionText: String, subject: String, topic: String, answer: String, isOnline: Boolean) {
        viewModelScope.launch {
            try {
                // The date string follows the device locale and is meant for display; "timestamp"
                // holds the numeric time.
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
                
                // The id comes from the clock in milliseconds, so two saves within the same
                // millisecond produce the same id. "timestamp" and the record timestamp are
                // separate clock reads and may differ slightly from it.
                val docId = "ans_${System.currentTimeMillis()}"
                val record = IndexedDbRecord(
                    id = "saved_answers:$docId",
                    collection = "saved_answers",
                    path = docId,
                    json = jsonObj,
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
                // Failures are only printed, and the caller gets no result either way.
                repository.deleteRecord("saved_answers", id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setScreen(screen: String) {
        _currentScreen.value = screen
        // Changing screens always closes any open note detail.
        _activeNoteSpec.value = null
    }

    fun selectSubject(subject: String) {
        _selectedSubject.value = subject
    }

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

    fun addCustomNote(subject: String, title: String, content: String) {
        viewModelScope.launch {
            addCustomNoteTask(subject, title, content, this@StudyViewModel)
        }
    }
}
