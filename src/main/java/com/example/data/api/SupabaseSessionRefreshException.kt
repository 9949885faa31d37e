package com.example.data.api

/**
 * Thrown when refreshing the Supabase session fails, carrying the status code.
 */
class SupabaseSessionRefreshException(
    val statusCode: Int,
    message: String,
) : Exception(message)
