package com.example.ui

internal suspend fun reportInvalidJson(onError: (String) -> Unit, e: Exception) {
    // Falls back to a generic message when the exception has none.
    onError(e.message ?: "Invalid JSON questions format")
}
