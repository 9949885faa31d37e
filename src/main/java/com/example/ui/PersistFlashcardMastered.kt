package com.example.ui

import com.example.data.model.Flashcard
import com.example.data.sync.ProgressSyncScheduler

/**
 * Writes the new mastered state to the local store, then enqueues a sync.
 */
internal suspend fun StudyViewModel.persistFlashcardMastered(
    userId: String,
    card: Flashcard,
    updated: Flashcard
) {
    // isMastered comes from updated, the already flipped copy, not from card.
    localProgressStore.recordFlashcardState(
        userId = userId,
        itemId = card.id.toString(),
        subject = card.subject,
        isMastered = updated.isLearned
    )
    ProgressSyncScheduler.enqueue(getApplication())
}
