package com.example.ui

internal suspend fun reportNoValidQuestions(onError: (String) -> Unit) {
    // The error for input that yields zero usable questions.
    onError("No valid questions could be extracted from JSON.")
}
