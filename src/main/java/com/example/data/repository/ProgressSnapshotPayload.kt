/*
 * Immutable record of ten required fields: three String ids, four Int counters and three Long
 * values, annotated so Moshi handles its JSON conversion.
 */
package com.example.data.repository

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProgressSnapshotPayload(
    val userId: String,
    val subjectId: String,
    val topicId: String,
    val questionsCompleted: Int,
    val questionsCorrect: Int,
    val xpEarned: Int,
    val streak: Int,
    val lastActivity: Long,
    val version: Long,
    val updatedAt: Long,
)
