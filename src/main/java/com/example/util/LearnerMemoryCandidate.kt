/*
 * Carries one extracted learner fact with its category and matching keywords.
 */
package com.example.util

data class LearnerMemoryCandidate(val category: String, val fact: String, val keywords: String)
