/*
 * Progress counters for one user in one subject and topic: questions completed and correct, XP
 * earned and streak.
 */
package com.example.data.model

/**
 * lastActivity and updatedAt each read the clock separately at construction, so their defaults may
 * differ by a few milliseconds.
 */
data class LocalLearningProgress(
    val userId: String,
    val subjectId: String,
    val topicId: String,
    val questionsCompleted: Int = 0,
    val questionsCorrect: Int = 0,
    val xpEarned: Int = 0,
    val streak: Int = 0,
    val lastActivity: Long = System.currentTimeMillis(),
    val version: Long = 1L,
    val updatedAt: Long = System.currentTimeMillis()
)
