package com.example.data.database

/**
 * Plain data class for FTS search results returned by the search query.
 * This is NOT a Room entity.
 */
data class SearchResultRow(
    val id: Int,
    val sourceType: String,
    val title: String,
    val body: String,
    val keywords: String,
    val titleSnippet: String,
    val bodySnippet: String,
    val matchScore: Double
)
