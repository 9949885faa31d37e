/*
 * Holds an email plus a type string that defaults to "signup" when not given.
 */
package com.example.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseResendConfirmationRequest(
    @Json(name = "type") val type: String = "signup",
    @Json(name = "email") val email: String
)
