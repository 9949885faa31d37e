package com.example.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only id is required; a user whose email is not yet confirmed has a null emailConfirmedAt.
 */
@JsonClass(generateAdapter = true)
data class SupabaseUserResponse(
    @Json(name = "id") val id: String,
    @Json(name = "email") val email: String? = null,
    @Json(name = "email_confirmed_at") val emailConfirmedAt: String? = null,
)
