package com.example.ui

import com.example.data.api.PostHogAnalytics
import com.example.data.model.StudyNote

internal class StudyViewModelAddNote(
    private val subject: String,
    private val title: String,
    private val content: String,
    private val model: StudyViewModel,
) {
    suspend fun run() {
        val note = StudyNote(subject = subject, title = title, content = content, isCustom = true)
        model.repository.saveNote(note)
        // Sends only lengths, never the title or content.
        PostHogAnalytics.capture(
            event = "custom_note_added",
            properties = mapOf(
                "subject" to subject,
                "title_length" to title.length,
                "content_length" to content.length
            )
        )
        // Runs after the save, so the backup includes the new note.
        model.backupProgressToCloud()
    }
}
