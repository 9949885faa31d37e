/*
 * Suspend operations for full-text search, 20 rows by default, and for clearing, filling and
 * listing searchable content.
 */
package com.example.data.database

import com.example.data.model.StudyContent

interface SearchDao {
    suspend fun searchFts(ftsQuery: String, limit: Int = 20): List<SearchResultRow>

    suspend fun clearSearchableContent()

    suspend fun insertSearchableContent(content: List<StudyContent>)

    suspend fun getAllSearchableContent(): List<StudyContent>
}
