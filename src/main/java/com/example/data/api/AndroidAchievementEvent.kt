/*
 * Carries one user's achievement key; Moshi maps its two fields to the user_id and achievement_key
 * JSON names.
 */
package com.example.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AndroidAchievementEvent(
    @Json(name = "user_id") val userId: String,
    @Json(name = "achievement_key") val achievementKey: String
)
