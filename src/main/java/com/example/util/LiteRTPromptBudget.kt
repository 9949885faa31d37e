/*
 * Sizes the reply for a LiteRT conversation and strips a repeated current question from the end of
 * chat history. The output budget is what the fixed model-state limit leaves after an estimated
 * prompt and a reserve. That budget is clamped between the safe minimum and maximum.
 */
package com.example.util

import com.example.data.model.ChatMessage

/**
 * Deterministic prompt budgeting for LiteRT conversations.
 *
 * Prompt size is estimated conservatively at about four characters per token.
 */
object LiteRTPromptBudget {
    const val MODEL_STATE_ENTRY_LIMIT = 1_022
    const val MAX_SAFE_OUTPUT_TOKENS = 384
    const val MIN_SAFE_OUTPUT_TOKENS = 96
    const val PROMPT_TOKEN_RESERVE = 48

    fun outputTokensForPrompt(promptChars: Int?, requestedTokens: Int): Int {
        if (promptChars == null) {
            return requestedTokens.coerceIn(MIN_SAFE_OUTPUT_TOKENS, MAX_SAFE_OUTPUT_TOKENS)
        }

        // This is the ceiling of chars/4, with negative counts treated as zero; e.g. 4,000 chars
        // gives 1,000 tokens, leaving 1022 − 1000 − 48 = −26, which is clamped up to 96.
        val estimatedPromptTokens = ((promptChars.coerceAtLeast(0) + 3) / 4)
        val remainingWindow = MODEL_STATE_ENTRY_LIMIT -
            estimatedPromptTokens -
            PROMPT_TOKEN_RESERVE

        return remainingWindow.coerceIn(
            MIN_SAFE_OUTPUT_TOKENS,
            MAX_SAFE_OUTPUT_TOKENS
        )
    }

    fun removeTrailingCurrentTurn(
        history: List<ChatMessage>,
        currentQuestion: String
    ): List<ChatMessage> {
        if (history.isEmpty()) return emptyList()
        // Finds the last message that is not a user copy of the question, so every trailing
        // duplicate is dropped; if all messages match, the result is empty.
        val lastRealMessageIndex = history.indexOfLast { message ->
            message.sender != "user" || message.text.trim() != currentQuestion.trim()
        }
        return if (lastRealMessageIndex < 0) emptyList() else history.take(lastRealMessageIndex + 1)
    }
}
