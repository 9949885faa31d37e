/*
 * Review-scheduling state for one card and one user: interval, ease factor, optional due time and
 * deletion time, plus a version counter.
 */
package com.example.data.model

/**
 * updatedAt is read from the clock when the object is built, so each copy made without it gets a
 * fresh time.
 */
data class LocalFlashcardProgress(
    val userId: String,
    val cardId: String,
    val subjectId: String,
    val topicId: String = "General",
    val interval: Int = 0,
    val ease: Double = 2.5,
    val dueAt: Long? = null,
    val deletedAt: Long? = null,
    val version: Long = 1L,
    val updatedAt: Long = System.currentTimeMillis()
)
