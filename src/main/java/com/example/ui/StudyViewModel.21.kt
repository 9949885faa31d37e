package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SubjectCatalog
import com.example.data.api.OfflineAiHelper
import com.example.data.api.PostHogAnalytics
import com.example.data.model.QuizQuestion
import com.example.data.repository.LocalFirstProgressStore
import com.example.data.repository.StudyRepository
import com.example.data.seed.SeedQuestionLoader
import com.example.data.sync.ProgressSyncScheduler
import com.example.util.PremiumEntitlement
import com.example.util.ValidationUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudyViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: StudyRepository
    private val localProgressStore: LocalFirstProgressStore
    private val offlineAiHelper: OfflineAiHelper

    init {
        val database = StudyDatabase.getDatabase(application)
        repository = StudyRepository(database.studyDao())
        localProgressStore = LocalFirstProgressStore(application)
        offlineAiHelper = OfflineAiHelper()
    }

    private val _authUserId = MutableStateFlow<String?>(null)

    private val _isPremium = MutableStateFlow(false)

    private val _userStatsMap = MutableStateFlow<Map<String, String>>(emptyMap())

    private val _selectedSubject = MutableStateFlow<String?>(null)
    
    private val _activeExamType = MutableStateFlow<String?>("GENERAL")
    
    private val _activeExamYear = MutableStateFlow<Int>(0) // 0 when no exam year is chosen

    private val _aiFlashcardLoading = MutableStateFlow(false)

    private val _isOfflineMode = MutableStateFlow(false)
    
    // Quiz screen state
    private val _quizLoading = MutableStateFlow(false)
    private val _isQuizRunning = MutableStateFlow(false)
    private val _quizQuestions = MutableStateFlow<List<QuizQuestion>>(emptyList())
    private val _currentQuizIndex = MutableStateFlow(0)
    private val _selectedQuizAnswer = MutableStateFlow<String?>(null)
    private val _hasAnsweredQuestion = MutableStateFlow(false)
    private val _correctAnswersCount = MutableStateFlow(0)
    private val _quizFinishedState = MutableStateFlow(false)
    private val _quizErrorMessage = MutableStateFlow<String?>(null)

    // AI explanation state for the current question
    private val _aiSolvingState = MutableStateFlow<String?>(null)
    private val _aiDetailedExplanation = MutableStateFlow<String?>(null)

    // Generates flashcards with the AI helper and saves them
    fun generateFlashcards(topic: String, subject: String) {
        if (topic.isBlank() || subject.isBlank()) return
        
        _aiFlashcardLoading.value = true
        viewModelScope.launch {
            val generated = offlineAiHelper.generateAiFlashcards(topic, subject, _isOfflineMode.value)
            // An empty result saves nothing and leaves the stat unchanged, but it is still
            // reported with count 0.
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

    private fun getFallbackQuestionsFor(subject: String, examType: String, examYear: Int): List<QuizQuestion> {
        val canonicalSubject = SubjectCatalog.canonicalize(subject)
        // Any loader failure is logged and turns into an empty list, so callers must handle an
        // empty result.
        return runCatching {
            SeedQuestionLoader.loadForSelection(
                context = getApplication(),
                subject = canonicalSubject,
                examType = examType,
                year = examYear
            )
        }
            .onFailure { error ->
                Log.e("StudyViewModel", "Selection-specific bundled fallback failed", error)
            }
            .getOrDefault(emptyList())
    }


    private fun generateAdditionalQuestions(subject: String, baseList: List<QuizQuestion>, targetSize: Int): List<QuizQuestion> {
        // This never adds questions. It drops exact duplicate texts, which unlike the merge are
        // compared case- and space-sensitively, then cuts to targetSize, so the result can be
        // shorter than targetSize.
        return baseList.distinctBy(QuizQuestion::questionText).take(targetSize)
    }

    /**
     * Incoming questions are deduplicated both against the existing bank and among themselves,
     * ignoring case and surrounding spaces, so " What is 2+2? " and "what is 2+2?" count once.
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

        // The filter relies on Set.add returning false for a key already seen, so only the first
        // copy of each question text is kept.
        val additions = incomingQuestions.filter { candidate ->
            seenQuestionText.add(candidate.questionText.trim().lowercase())
        }

        if (additions.isNotEmpty()) {
            // Saved as copies with the id reset to 0
            repository.saveQuizQuestions(additions.map { it.copy(id = 0) })
        }

        return existingQuestions + additions
    }

    // Start Quiz session
    fun startQuiz(
        subject: String, 
        isWaecJambMode: Boolean = false,
        examYear: String? = null,
        examType: String? = null
    ) {
        // The free-question limit is checked against answers counted before this quiz, so it is
        // not rechecked while a quiz is running.
        val answeredBeforeQuiz = _userStatsMap.value["total questions answered"].toIntOrZero()
        if (!PremiumEntitlement.canStartQuestions(_isPremium.value, answeredBeforeQuiz)) {
            _quizErrorMessage.value = "Your 600 free questions have been used. Premium access is required for unlimited practice."
            _isQuizRunning.value = false
            return
        }

        // An explicit examType wins. Otherwise JAMB is checked before NECO and WAEC, so a subject
        // naming both WAEC and JAMB becomes "JAMB". isWaecJambMode applies only when the subject
        // names no exam.
        val type = examType ?: when {
            subject.contains("JAMB", ignoreCase = true) -> "JAMB"
            subject.contains("NECO", ignoreCase = true) -> "NECO"
            subject.contains("WAEC", ignoreCase = true) -> "WAEC"
            isWaecJambMode -> "WAEC"
            else -> "GENERAL"
        }
        _activeExamType.value = type
        // A missing or non-numeric year such as "N/A" becomes 0.
        _activeExamYear.value = examYear?.toIntOrNull() ?: 0

        PostHogAnalytics.capture(
            "quiz_started", 
            mapOf("subject" to subject, "is_waec_jamb" to isWaecJambMode, "exam_year" to (examYear ?: "N/A"))
        )

        _quizLoading.value = true
        _quizErrorMessage.value = null
        _isQuizRunning.value = true

        viewModelScope.launch {
            loadQuizQuestions(subject, examYear, type)
        }
    }

    // Select an answer choice
    fun selectQuizAnswer(answer: String) {
        // Once the answer is submitted, the choice is locked until nextQuizQuestion resets the
        // flag.
        if (_hasAnsweredQuestion.value) return // Already answered
        val safeKey = ValidationUtils.sanitizeQuizAnswer(answer)
        _selectedQuizAnswer.value = safeKey
    }

    // Submit selected answer
    fun submitQuizAnswer() {
        val selected = _selectedQuizAnswer.value ?: return
        if (_hasAnsweredQuestion.value) return

        // The flag is set before any work, so a second submit for the same question returns early
        // and is not counted twice.
        _hasAnsweredQuestion.value = true
        val currentIdx = _currentQuizIndex.value
        val question = _quizQuestions.value.getOrNull(currentIdx)
        // With no question at this index, isCorrect is false, because selected is never null here.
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
                    // The sync is enqueued only after the local write has finished in the same
                    // coroutine.
                    ProgressSyncScheduler.enqueue(getApplication())
                }
            }
        }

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
        // On the last question the index is not advanced. The quiz finishes instead.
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
        // These values are read before launching, so a later exitQuiz reset does not change the
        // recorded result.
        val score = _correctAnswersCount.value
        val total = _quizQuestions.value.size
        val subject = _selectedSubject.value

        viewModelScope.launch {
            recordQuizResult(subject, score, total)
        }
    }

    // Exit Quiz
    fun exitQuiz() {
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

}
