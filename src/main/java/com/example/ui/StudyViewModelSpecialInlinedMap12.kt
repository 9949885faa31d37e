package com.example.ui

import com.example.data.model.IndexedDbRecord
import com.example.data.model.SavedAnswer
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * [FlowCollector] that turns records of the "saved_answers" store into [SavedAnswer] items
 * and emits them downstream; records that cannot be parsed are skipped.
 */
class SavedAnswersCollector<T>(private val downstream: FlowCollector<List<SavedAnswer>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value must be a List<IndexedDbRecord>; any other value throws ClassCastException
        // here.
        return downstream.emit(
        (value as List<IndexedDbRecord>).filter { it.storeName == "saved_answers" }.mapNotNull { record ->
            try {
                /**
                 * Missing fields fall back to an empty string or false, so only JSON that fails to
                 * parse drops a record.
                 */
                val json = JSONObject(record.jsonValue)
                SavedAnswer(
                    id = record.recordKey,
                    questionText = json.optString("questionText", ""),
                    subject = json.optString("subject", ""),
                    topic = json.optString("topic", ""),
                    dateTime = json.optString("dateTime", ""),
                    answer = json.optString("answer", ""),
                    isOnline = json.optBoolean("isOnline", false)
                )
            } catch (e: Exception) {
                null
            }
        }
    )
    }
}
