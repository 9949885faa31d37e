/*
 * Holds only the title, keywords and body text, with no id or source fields.
 */
package com.example.data.model

data class StudyContentFts(
    val title: String,
    val keywords: String,
    val body: String
)
