/*
 * Holds a titled study text tagged by source type, with empty keywords and no itemId by default.
 */
package com.example.data.model

data class StudyContent(
    val id: Int = 0,
    val sourceType: String,
    val title: String,
    val body: String,
    val keywords: String = "",
    val itemId: Int? = null
)
