package com.example.ui

import com.example.search.OfflineSearchEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Offline search for the given query.
 * Delegates to [OfflineSearchEngine] and publishes the grouped result.
 */
suspend fun searchAndGroupQuery(
    sanitized: String,
    model: StudyViewModel,
) {
    // A blank query clears the results at once, skipping both the delay and the engine call.
    if (sanitized.isBlank()) {
        model._searchUiState.update {
            it.copy(result = OfflineSearchEngine.SearchResult(emptyList()), isSearching = false, error = null)
        }
        return
    }

    // Subtle debounce to avoid filtering on every keystroke
    delay(300)

    val result = model.searchEngine.search(sanitized)
    // At most three results per subject; the empty-result message below checks this grouped list.
    val grouped = model.groupAndLimit(result, maxPerSubject = 3)
    model._searchUiState.update {
        it.copy(
            result = grouped,
            isSearching = false,
            error = if (grouped.items.isEmpty()) {
                "No results found. Try different keywords or check spelling."
            } else null
        )
    }
}
