package com.example.ui

import com.example.data.model.QuizAttempt

internal class StudyViewModelAttemptFilter {
    operator fun invoke(
        attempts: List<QuizAttempt>,
        email: String?,
    ): List<QuizAttempt> {
        // Exact, case-sensitive match; a null email is treated as empty.
        val userEmail = email.orEmpty()
        return attempts.filter { attempt -> attempt.userEmail == userEmail }
    }
}
