/*
 * Immutable study card that pairs a term with its definition under a subject.
 */
package com.example.data.model

data class Flashcard(
    val id: Int = 0,
    val subject: String,
    val term: String,
    val definition: String,
    val isLearned: Boolean = false,
    val isCustom: Boolean = false
)
