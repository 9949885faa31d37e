package com.example.data.model

/**
 * A tutor answer the user kept, read back from the "saved_answers" record store; id is the record
 * key and isOnline tells whether a cloud model produced it.
 */
data class SavedAnswer(
    val id: String,
    val questionText: String,
    val subject: String,
    val topic: String,
    val dateTime: String,
    val answer: String,
    val isOnline: Boolean
)
