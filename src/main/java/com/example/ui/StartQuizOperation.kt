package com.example.ui

import android.app.Application
import com.example.data.api.QuestionBankManifestClient
import com.example.data.model.ensureNoDuplicateQuestionsAcrossYears
import com.example.data.model.randomized
import com.example.util.PremiumEntitlement

class StartQuizOperation (
    private val subject: String,
    private val examYear: String?,
    private val resolvedExamType: String,
    private val viewModel: StudyViewModel
) {
    suspend fun run() {
        val isAll = subject.equals("All", ignoreCase = true)
        
        // Bank lookup for the selected board/year plus optional bundled fallback.
        val canonicalSubject = if (isAll) "General Study" else com.example.data.SubjectCatalog.canonicalize(subject)
        
        // 0. Board/year practice applies only to a parsed year with a known exam board.
        val yearIsYear = examYear?.toIntOrNull()
        // A null or non-numeric year, or any other board, skips both top-ups below and uses the
        // whole subject bank.
        val shouldDownload = yearIsYear != null && resolvedExamType in setOf("JAMB", "WAEC", "NECO")
        
        // 1. Fetch the stored question bank, filtered by exact board and year when available.
        var questions = if (shouldDownload) {
            viewModel.repository.getQuestionsForSubjectBoardAndYear(canonicalSubject, resolvedExamType, yearIsYear!!)
        } else {
            viewModel.repository.getQuestionsForSubject(canonicalSubject)
        }

        // With fewer than 50 stored questions the remote set is merged in. A failed load leaves
        // the questions unchanged.
        if (shouldDownload && questions.size < 50) {
            QuestionBankManifestClient.loadQuestionSet(
                context = viewModel.getApplication<Application>(),
                subject = canonicalSubject,
                examType = resolvedExamType,
                year = yearIsYear!!
            ).onSuccess { remoteSet ->
                questions = viewModel.mergeQuestionSetIntoLocalBank(questions, remoteSet)
            }
        }

        // This is checked again after the remote merge, so the bundled fallback is used only when
        // fewer than 50 remain.
        if (shouldDownload && questions.size < 50) {
            val ultimateFallback = viewModel.getFallbackQuestionsFor(canonicalSubject, resolvedExamType, yearIsYear!!)
            questions = viewModel.mergeQuestionSetIntoLocalBank(questions, ultimateFallback)
        }

        // Only records with text, all four options and an answer of A to D are kept. Duplicates
        // across years are removed afterwards.
        var fallbackQuestions = questions.filter { it.questionText.isNotEmpty() && it.optionA.isNotEmpty() && it.optionB.isNotEmpty() && it.optionC.isNotEmpty() && it.optionD.isNotEmpty() && (it.correctAnswer == "A" || it.correctAnswer == "B" || it.correctAnswer == "C" || it.correctAnswer == "D") }
        fallbackQuestions = fallbackQuestions.ensureNoDuplicateQuestionsAcrossYears()
        
        val needed = if (resolvedExamType == "JAMB" && canonicalSubject.equals("English Language", ignoreCase = true)) {
            60
        } else {
            50
        }
        
        val clean = viewModel.generateAdditionalQuestions(canonicalSubject, fallbackQuestions, needed)
        val finalGleaned = clean.map { it.randomized() }.shuffled()
        
        // 3. Apply the per-user cumulative free quota before starting a new session.
        val answeredQuestions = viewModel.toIntOrZero(viewModel._userStatsMap.value["total questions answered"])
        val remainingFreeQuestions = PremiumEntitlement.questionsRemaining(viewModel._isPremium.value, answeredQuestions)
        // A null remaining count means no cap. Otherwise the session is cut to the free questions
        // left, which may be zero.
        val effectiveQuestions = if (remainingFreeQuestions == null) {
            finalGleaned
        } else {
            finalGleaned.take(remainingFreeQuestions)
        }

        if (effectiveQuestions.isNotEmpty()) {
            viewModel._quizQuestions.value = effectiveQuestions
            val typeText = if (shouldDownload) "$resolvedExamType ${examYear ?: "Mock"}" else canonicalSubject
            viewModel._quizTopic.value = "$typeText Prep"
            viewModel._currentQuizIndex.value = 0
            viewModel._selectedQuizAnswer.value = null
            viewModel._hasAnsweredQuestion.value = false
            viewModel._correctAnswersCount.value = 0
            viewModel._quizFinishedState.value = false
            viewModel._aiSolvingState.value = null
            viewModel._aiDetailedExplanation.value = null
        } else {
            if (canonicalSubject.equals("Custom", ignoreCase = true)) {
                viewModel._quizErrorMessage.value = "You haven't added any Custom exam questions yet. Please go to the Library tab, click 'Custom Exams', and upload a past questions document or add them manually!"
            } else {
                // With zero remaining, the quota rather than the bank emptied the session.
                viewModel._quizErrorMessage.value = if (remainingFreeQuestions == 0) {
                    "Your 600 free questions have been used. Premium access is required for unlimited practice."
                } else {
                    "No validated local questions are available for '$canonicalSubject' for the selected board and year. Choose another year or board, or add verified records to the question bank."
                }
            }

        }
        // This runs on both branches, so loading ends whether or not a session started.
        viewModel._quizLoading.value = false
    }

}
