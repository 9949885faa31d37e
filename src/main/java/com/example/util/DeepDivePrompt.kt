/*
 * Prepends fixed Deep Dive instructions to a user's request, placing the trimmed request on the
 * line after the prefix.
 */
package com.example.util

object DeepDivePrompt {
    private const val PREFIX = """Deep Dive mode is active. Use the loaded on-device offline model only.
Treat the user's request below as a continuation of the current study conversation.
Explain the reasoning step by step, preserve every equation or key term, check assumptions,
and finish with a concise conclusion. If the request asks to check an answer, identify
what is correct, what is missing, and how to improve it. Do not invent a source or claim
that the response is an official examination marking.

User's Deep Dive request:"""

    fun build(userRequest: String): String {
        val normalized = userRequest.trim()
        // Blank or whitespace-only input throws IllegalArgumentException instead of producing a
        // prompt with no request.
        require(normalized.isNotEmpty()) { "Deep Dive request must not be blank" }
        return "$PREFIX\n$normalized"
    }
}
