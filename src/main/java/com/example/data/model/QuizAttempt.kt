package com.example.data.model

/**
 * One finished quiz: score correct answers out of totalQuestions, stamped at construction.
 */
data class QuizAttempt(
    val id: Int = 0,
    val subject: String,
    val topic: String,
    val score: Int,
    val totalQuestions: Int,
    val timestamp: Long = System.currentTimeMillis(),
    val userEmail: String
)
