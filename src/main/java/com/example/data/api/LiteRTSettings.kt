/*
 * Holds immutable generation settings for a local model: sampling temperature, topK and topP,
 * context and output token limits, a multi-token prediction flag and a default system prompt, each
 * overridable through copy().
 */
package com.example.data.api

data class LiteRTSettings(
    val temperature: Float = 0.7f,
    val topK: Int = 40,
    val topP: Float = 0.95f,
    val contextWindow: Int = 4096,
    val maxOutputTokens: Int = 1024,
    val multiTokenPrediction: Boolean = false,
    val systemPrompt: String = "You are Professor Sphere, a simple, concise, and respectful academic tutor. Provide direct answers without unnecessary repetition. If you don't know an answer, say so politely."
)
