/*
 * Picks a user's stored memories that relate to a question and formats them as a short bulleted
 * block. render calls select and returns null when nothing qualifies.
 */
package com.example.util

import com.example.data.model.UserMemory

object LearnerMemoryPrompt {
    /**
     * Keeps the user's memories that share a keyword with the question, plus identity and
     * preference ones, ranked by keyword overlap and then by most recent use.
     */
    fun select(userId: String, question: String, memories: List<UserMemory>, limit: Int = 5): List<UserMemory> {
        // Returns empty for a blank user id, no memories or a non-positive limit.
        if (userId.isBlank() || memories.isEmpty() || limit <= 0) return emptyList()
        val scoped = memories.filter { it.userId == userId }
        if (scoped.isEmpty()) return emptyList()
        // These are split the same way as the extractor's keywords, so overlap compares like with
        // like. For example, "help with calculus" gives {help, with, calculus}.
        val tokens = question.lowercase().split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 3 }.toSet()
        return scoped.map { memory ->
            val overlap = tokens.intersect(memory.keywords.split(" ").filter { it.isNotBlank() }.toSet()).size
            memory to overlap
        }.filter { (memory, overlap) ->
            overlap > 0 || memory.category == "identity" || memory.category == "preference"
        }.sortedWith(compareByDescending<Pair<UserMemory, Int>> { it.second }
            .thenByDescending { it.first.lastUsedAt })
            .take(limit).map { it.first }
    }

    fun render(userId: String, question: String, memories: List<UserMemory>, limit: Int = 5, maxChars: Int = 900): String? {
        val selected = select(userId, question, memories, limit)
        if (selected.isEmpty()) return null
        // Each line reads like "- goal: pass calculus", and the maxChars cut may end mid-line.
        val text = selected.joinToString("\n") { "- ${it.category}: ${it.fact}" }.take(maxChars)
        return text.takeIf { it.isNotBlank() }
    }
}
