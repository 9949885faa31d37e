package com.example.ui

import androidx.lifecycle.viewModelScope
import com.example.data.api.PostHogAnalytics
import com.example.data.model.Flashcard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun StudyViewModel.toggleFlashcardMastered(card: Flashcard) {
    val updated = card.copy(isLearned = !card.isLearned)
    repository.updateFlashcard(updated)
    indexedDb.put("flashcards", "flashcard_${card.id}", updated, Flashcard::class.java)
    // Skipped when logged out or with no user id; the repository and IndexedDB writes above still
    // happen.
    if (isUserLoggedIn()) {
        val userId = _authUserId.value
        if (userId != null) {
            // Runs in its own IO coroutine, so this function returns without waiting for the
            // progress write.
            viewModelScope.launch(Dispatchers.IO) {
                persistFlashcardMastered(userId, card, updated)
            }
        }
    }
    PostHogAnalytics.capture(
        "flashcard_mastery_toggled",
        mapOf(
            "subject" to card.subject,
            "term" to card.term,
            "is_learned" to updated.isLearned
        )
    )
    backupProgressToCloud()
}
