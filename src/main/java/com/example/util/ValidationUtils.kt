package com.example.util

import android.util.Log

object ValidationUtils {
    private const val TAG = "ValidationUtils"

    /**
     * Sanitizes search queries by removing quotes, comment markers, backslashes, HTML tags and control characters.
     */
    fun sanitizeSearchQuery(query: String?): String {
        // A null input gives an empty string, not an error.
        if (query == null) return ""
        // 1. Trim and handle multiple spaces
        var sanitized = query.trim().replace(Regex("\\s+"), " ")
        // 2. Remove quote, statement separator, comment and escape characters
        sanitized = sanitized
            .replace("'", "")
            .replace("\"", "")
            .replace(";", "")
            .replace("--", "")
            .replace("/*", "")
            .replace("*/", "")
            .replace("\\", "")
        // 3. Remove HTML tags
        sanitized = sanitized.replace(Regex("<[^>]*>"), "")
        // 4. Strip any control characters
        sanitized = sanitized.filter { !it.isISOControl() }.trim()
        Log.d(TAG, "sanitizeSearchQuery: Raw='$query', Sanitized='$sanitized'")
        return sanitized
    }

    /**
     * Sanitizes quiz answer inputs by removing quotes, comment markers, backslashes, HTML tags and control characters.
     */
    fun sanitizeQuizAnswer(answer: String?): String {
        if (answer == null) return ""
        // Tabs and newlines collapse to single spaces first, so they stay as spaces instead of
        // being removed by the control-character filter.
        var sanitized = answer.trim().replace(Regex("\\s+"), " ")
        // Strip quote, statement separator, comment and escape characters
        sanitized = sanitized
            .replace("'", "")
            .replace("\"", "")
            .replace(";", "")
            .replace("--", "")
            .replace("/*", "")
            .replace("*/", "")
            .replace("\\", "")
        // Remove HTML tags
        sanitized = sanitized.replace(Regex("<[^>]*>"), "")
        // Trimming again catches spaces exposed by removals, so "' hi" ends as "hi".
        sanitized = sanitized.filter { !it.isISOControl() }.trim()
        Log.d(TAG, "sanitizeQuizAnswer: Raw='$answer', Sanitized='$sanitized'")
        return sanitized
    }
}
