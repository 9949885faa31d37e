/*
 * Carries an email and an optional redirect_to value, with redirectTo defaulting to null.
 */
package com.example.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseRecoverRequest(
    @Json(name = "email") val email: String,
    @Json(name = "redirect_to") val redirectTo: String? = null
)
