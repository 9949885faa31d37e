package com.example.ui

import com.example.data.api.PostHogAnalytics
import com.example.data.model.Flashcard

internal class StudyViewModelAddFlashcard(
    private val subject: String,
    private val term: String,
    private val definition: String,
    private val model: StudyViewModel,
) {
    suspend fun run() {
        val flashcard = Flashcard(subject = subject, term = term, definition = definition, isCustom = true)
        model.repository.saveFlashcard(flashcard)
        // The key comes from the current time in milliseconds, e.g. "flashcard_12345".
        model.indexedDb.put("flashcards", "flashcard_${System.currentTimeMillis()}", flashcard, Flashcard::class.java)
        if (model.isUserLoggedIn()) {
            // Only signed-in users get the stat; guests still save the card locally.
            model.updateUserStat("total custom flashcards", 1)
        }
        // Sends only the text lengths, never the term or definition.
        PostHogAnalytics.capture(
            event = "custom_flashcard_added",
            properties = mapOf(
                "subject" to subject,
                "term_length" to term.length,
                "definition_length" to definition.length
            )
        )
    }
}
