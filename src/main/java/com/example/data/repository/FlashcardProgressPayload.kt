/*
 * Carries one user's scheduling state for a card, with version and updatedAt for conflict checks;
 * dueAt and deletedAt are optional.
 */
package com.example.data.repository

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FlashcardProgressPayload(
    val userId: String,
    val cardId: String,
    val subjectId: String,
    val topicId: String,
    val interval: Int,
    val ease: Double,
    val dueAt: Long?,
    val deletedAt: Long?,
    val version: Long,
    val updatedAt: Long
)
