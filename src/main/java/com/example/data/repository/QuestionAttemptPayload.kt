/*
 * Immutable record of ten required fields: six Strings, one Boolean and three Longs, annotated so
 * Moshi handles its JSON conversion.
 */
package com.example.data.repository

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QuestionAttemptPayload(
    val id: String,
    val userId: String,
    val questionId: String,
    val subjectId: String,
    val topicId: String,
    val answer: String,
    val correct: Boolean,
    val attemptedAt: Long,
    val version: Long,
    val updatedAt: Long,
)
