package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.search.OfflineSearchEngine

/**
 * AndroidViewModel holds the Application, not an Activity, so this can outlive configuration
 * changes without keeping a screen context.
 */
class StudyViewModel(application: Application) : AndroidViewModel(application) {

    data class PipelineChunk(
        val id: String,
        val text: String,
        val pageStart: Int,
        val pageEnd: Int,
        val chapterPath: String,
        val overlapCharacters: Int,
        val wordCount: Int
    )

    data class PipelineFormula(
        val id: String,
        val page: Int,
        val latex: String,
        val surroundingText: String,
        val isDisplayMath: Boolean
    )

    data class PipelineSection(
        val title: String,
        val level: Int,
        val pageStart: Int
    )

    data class PipelineTable(
        val id: String,
        val page: Int,
        val headers: List<String>,
        val rows: List<List<String>>,
        val context: String
    )

    /**
     * Every field has a default, so SearchUiState() is the starting state: blank query, no
     * suggestions, an empty non-null result and no loading.
     */
    data class SearchUiState(
        val query: String = "",
        val suggestions: List<String> = emptyList(),
        val results: OfflineSearchEngine.SearchResult = OfflineSearchEngine.SearchResult(emptyList()),
        val isLoading: Boolean = false,
        val emptyMessage: String? = null
    )

}
