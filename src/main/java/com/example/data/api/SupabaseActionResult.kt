/*
 * Outcome of a backend call, holding a result map or an error message; both default to null.
 */
package com.example.data.api

data class SupabaseActionResult(
    val data: Map<String, Any>? = null,
    val error: String? = null
)
