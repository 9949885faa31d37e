package com.example.ui

internal suspend fun reportEmptyJson(onError: (String) -> Unit) {
    // Passes a fixed message to the callback; nothing is thrown.
    onError("JSON content is empty.")
}
