package com.example.ui

import com.example.data.model.IndexedDbRecord
import com.example.data.model.SavedAnswer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps IndexedDB records of the saved_answers store to SavedAnswer items
 */
class SavedAnswersFlow(private val upstream: Flow<List<IndexedDbRecord>>) : Flow<List<SavedAnswer>> {
    override suspend fun collect(collector: FlowCollector<List<SavedAnswer>>) {
        // Every upstream list yields exactly one downstream list, which is empty when no record
        // belongs to saved_answers.
        upstream.collect(SavedAnswersCollector<List<IndexedDbRecord>>(collector))
    }
}
