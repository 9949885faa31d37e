/*
 * Records one user's attempt at one question, tagged by subject and topic, with its correctness
 * and timestamps.
 */
package com.example.data.model

data class LocalQuestionAttempt(
    val id: String,
    val userId: String,
    val questionId: String,
    val subjectId: String,
    val topicId: String,
    val answerCiphertext: String,
    val correct: Boolean,
    val attemptedAt: Long = System.currentTimeMillis(),
    val version: Long = 1,
    val updatedAt: Long = System.currentTimeMillis()
)
