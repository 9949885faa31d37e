package com.example.data.model

/**
 * A question suggested by a user, waiting for an admin to approve it into quiz_questions or reject
 * it. submittedAt is epoch milliseconds.
 */
data class PendingQuestion(
    val id: Int = 0,
    val subject: String,
    val topic: String,
    val questionText: String,
    val optionA: String,
    val optionB: String,
    val optionC: String,
    val optionD: String,
    val correctAnswer: String,
    val explanation: String = "",
    val submittedByEmail: String,
    val submittedByRole: String,
    val submittedAt: Long = System.currentTimeMillis(),
    val status: String = "pending",
    val examType: String = "WAEC",
    val examYear: Int = 2026
)
