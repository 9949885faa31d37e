package com.example.ui

import com.example.data.api.PostHogAnalytics
import com.example.data.model.QuizAttempt
import com.example.data.sync.ProgressSyncScheduler

suspend fun StudyViewModel.finishQuiz(subject: String, score: Int, total: Int) {
    // Save the quiz attempt
    val attempt = QuizAttempt(
        subject = if (subject == "All") "General Study" else subject,
        topic = _quizTopic.value,
        score = score,
        totalQuestions = total,
        userEmail = _authUserEmail.value ?: ""
    )
    // A subject of "All" is stored as "General Study", the same name sent in the analytics event.
    repository.saveAttempt(attempt)

    // Scholar level: one level per 10 correct answers across all attempts
    if (isUserLoggedIn()) {
        // Calculate and sync scholar levels reached
        val allAttempts = getAllAttempts().value
        // Adds this quiz's score to the stored attempts' total, e.g. stored scores 7 and 8 plus 6
        // give 21.
        val totalScore = allAttempts.sumOf { it.score } + score

        // Integer division: 21 correct answers is level 2, and 9 is level 0.
        val updatedLevel = totalScore / 10
        updateUserStatDirect("scholar levels reached", updatedLevel.toString())
    }

    // Save to IndexedDB quiz_results store
    indexedDb.put("quiz_results", "attempt_" + System.currentTimeMillis(), attempt, QuizAttempt::class.java)
    // Also save a progress entry in indexedDb progress store
    indexedDb.put("progress", "last_progress_stat", attempt, QuizAttempt::class.java)

    // Enqueue background sync with Supabase automatically
    if (isUserLoggedIn()) {
        ProgressSyncScheduler.enqueue(getApplication())
        syncSupabaseData()
    }

    // Set only after the save and sync calls above have been made.
    _quizFinishedState.value = true

    PostHogAnalytics.capture(
        eventName = "quiz_completed",
        properties = mapOf(
            "topic" to _quizTopic.value,
            "score" to score,
            "total" to total,
            "subject" to (if (subject == "All") "General Study" else subject)
        )
    )
}
