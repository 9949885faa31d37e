/*
 * Holds a note filed under a subject, stamped at construction in epoch milliseconds and not custom
 * by default.
 */
package com.example.data.model

data class StudyNote(
    val id: Int = 0,
    val subject: String,
    val title: String,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isCustom: Boolean = false
)
