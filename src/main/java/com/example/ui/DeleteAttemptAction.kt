package com.example.ui

import com.example.data.model.QuizAttempt

/**
 * Asks the ViewModel to delete the given quiz attempt.
 */
internal fun DeleteAttemptAction(viewModel: StudyViewModel, attempt: QuizAttempt): () -> Unit {
    // Deletion runs each time the returned lambda is invoked, not when it is built.
    return {
        viewModel.deleteAttempt(attempt.id)
    }
}
