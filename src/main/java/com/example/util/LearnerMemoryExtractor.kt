/*
 * Turns one short learner message into at most one categorized memory fact. extract collapses
 * whitespace, tries an age pattern first and then a fixed list of trigger phrases in order. The
 * text after the first matching phrase becomes the fact, and lowercase keywords are derived from
 * it for later matching against questions.
 */
package com.example.util

/** Extracts a single memory fact from simple, learner-authored declarations. */
object LearnerMemoryExtractor {
    fun extract(message: String): LearnerMemoryCandidate? {
        val clean = message.replace(Regex("\\s+"), " ").trim()
        // Messages shorter than 6 or longer than 240 characters after normalizing are ignored.
        if (clean.length !in 6..240) return null
        val lower = clean.lowercase()
        val age = Regex("\\b(?:i am|i'm)\\s+(\\d{1,3})\\s+years?\\s+old\\b").find(lower)
        // Only the first matching branch counts, so "my age is" beats "my name is" in one message.
        // The fact is sliced from clean, keeping the original casing, after the phrase's first
        // occurrence.
        val split = if (age != null) "age" to "${age.groupValues[1]} years old" else when {
            lower.contains("my age is") -> "age" to clean.drop(lower.indexOf("my age is") + "my age is".length).trim()
            lower.contains("my department is") -> "department" to clean.drop(lower.indexOf("my department is") + "my department is".length).trim()
            lower.contains("i study") -> "department" to clean.drop(lower.indexOf("i study") + "i study".length).trim()
            lower.contains("my class is") -> "class" to clean.drop(lower.indexOf("my class is") + "my class is".length).trim()
            lower.contains("i am in class") -> "class" to clean.drop(lower.indexOf("i am in class") + "i am in class".length).trim()
            lower.contains("i'm in class") -> "class" to clean.drop(lower.indexOf("i'm in class") + "i'm in class".length).trim()
            lower.contains("remember that") -> "note" to clean.drop(lower.indexOf("remember that") + "remember that".length).trim()
            lower.contains("my name is") -> "identity" to clean.drop(lower.indexOf("my name is") + "my name is".length).trim()
            lower.contains("call me") -> "identity" to clean.drop(lower.indexOf("call me") + "call me".length).trim()
            lower.contains("my goal is") -> "goal" to clean.drop(lower.indexOf("my goal is") + "my goal is".length).trim()
            lower.contains("i prefer") -> "preference" to clean.drop(lower.indexOf("i prefer") + "i prefer".length).trim()
            lower.contains("i struggle with") -> "difficulty" to clean.drop(lower.indexOf("i struggle with") + "i struggle with".length).trim()
            // Here the whole sentence is kept as the fact.
            lower.contains("i find") && lower.contains("difficult") -> "difficulty" to clean
            lower.contains("i am preparing for") -> "exam" to clean.drop(lower.indexOf("i am preparing for") + "i am preparing for".length).trim()
            lower.contains("i'm preparing for") -> "exam" to clean.drop(lower.indexOf("i'm preparing for") + "i'm preparing for".length).trim()
            else -> null
        } ?: return null
        // Trims surrounding punctuation: "My name is Sam." gives identity "Sam".
        val fact = split.second.trim().trim('.', '!', '?')
        // Rejects one-character facts such as "Call me J.".
        if (fact.length < 2) return null
        // Non-alphanumeric characters split words, and only words of three or more characters
        // count, up to twelve distinct ones.
        val keywords = fact.lowercase().split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 3 }.distinct().take(12).joinToString(" ")
        // Keywords come from the full fact even when the stored fact is cut to 180 characters.
        return LearnerMemoryCandidate(split.first, fact.take(180), keywords)
    }
}
