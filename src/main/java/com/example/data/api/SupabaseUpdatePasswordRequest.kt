/*
 * Request body with one required password field, written under the "password" key.
 */
package com.example.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseUpdatePasswordRequest(
    @Json(name = "password") val password: String,
)
