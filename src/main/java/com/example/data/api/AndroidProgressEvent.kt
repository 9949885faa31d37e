/*
 * Describes one progress event for a user: the subject, exam type and year, questions attempted
 * and correct, and XP earned, each mapped to a snake_case JSON name.
 */
package com.example.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AndroidProgressEvent(
    @Json(name = "user_id") val userId: String,
    @Json(name = "event_id") val eventId: String,
    @Json(name = "subject") val subject: String,
    @Json(name = "exam_type") val examType: String,
    @Json(name = "exam_year") val examYear: Int,
    @Json(name = "questions_attempted") val questionsAttempted: Int,
    @Json(name = "questions_correct") val questionsCorrect: Int,
    @Json(name = "xp_earned") val xpEarned: Int
)
