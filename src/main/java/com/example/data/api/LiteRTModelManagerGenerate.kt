package com.example.data.api

/**
 * Suspends until the stream completes, returning all chunks joined, or an empty string when none
 * arrive.
 */
suspend fun LiteRTModelManager.generate(prompt: String): String {
    val result = StringBuilder()
    generateStreaming(prompt).collect(GenerateCollector(result))
    return result.toString()
}
