/*
 * Keeps typed values as JSON records in StudyRepository, addressed by a store name and a key
 * within that store. A write serializes through a Moshi adapter for the given class and stamps the
 * record with the current time and a "pending" sync status. A read fetches the record and parses
 * it back with an adapter for the caller's class. Serialization and parsing errors are logged, not
 * thrown, which gives no write, a null or a skipped list entry.
 */
package com.example.data.database

import android.util.Log
import com.example.data.model.IndexedDbRecord
import com.example.data.repository.StudyRepository
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * IndexedDB-style key-value storage wrapper.
 * Values are serialized to JSON with moshi and kept as records in the repository.
 */
class IndexedDbUtility(private val repository: StudyRepository) {
    /**
     * Built once and shared by every call; KotlinJsonAdapterFactory goes last so built-in adapters
     * win and other Kotlin classes fall back to reflection.
     */
    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * Put/Store a key-value entry in the store.
     */
    suspend fun <T> put(storeName: String, key: String, value: T, clazz: Class<T>) {
        try {
            val adapter = moshi.adapter(clazz)
            val jsonValue = adapter.toJson(value)
            // For example, store "progress" and key "42" give "progress:42".
            val compositeKey = "$storeName:$key"
            
            // Each put sets a fresh timestamp and "pending", whether or not the key was stored
            // before.
            val record = IndexedDbRecord(
                compositeKey = compositeKey,
                storeName = storeName,
                recordKey = key,
                jsonValue = jsonValue!!,
                timestamp = System.currentTimeMillis(),
                syncStatus = "pending"
            )
            
            repository.saveRecord(record)
            Log.d("IndexedDbUtility", "IndexedDB [$storeName] PUT success for key: $key")
        } catch (e: Exception) {
            Log.e("IndexedDbUtility", "Error putting item into IndexedDB store: $storeName", e)
        }
    }

    /**
     * Get / Retrieves a key-value entry from the store.
     */
    suspend fun <T> get(storeName: String, key: String, clazz: Class<T>): T? {
        // A missing record returns null before any parsing, so a null result means either absent
        // or unparseable.
        val record = repository.getRecord(storeName, key) ?: return null
        return try {
            val adapter = moshi.adapter(clazz)
            adapter.fromJson(record.jsonValue)
        } catch (e: Exception) {
            Log.e("IndexedDbUtility", "Error deserializing from IndexedDB store: $storeName", e)
            null
        }
    }

    /**
     * Get all entries within a given store reactively as a Flow.
     */
    fun <T> getAllFlow(storeName: String, clazz: Class<T>): Flow<List<T>> {
        // One adapter serves every emission; each emitted list is parsed in full, and records that
        // fail or parse to null are dropped instead of ending the flow.
        val adapter = moshi.adapter(clazz)
        return repository.getRecordsByStore(storeName).map { records ->
            records.mapNotNull { record ->
                try {
                    adapter.fromJson(record.jsonValue)
                } catch (e: Exception) {
                    Log.e("IndexedDbUtility", "Error reading records flow mapping", e)
                    null
                }
            }
        }
    }

    /**
     * Delete item entry from store.
     */
    suspend fun delete(storeName: String, key: String) {
        repository.deleteRecord(storeName, key)
        Log.d("IndexedDbUtility", "IndexedDB [$storeName] Deleted key: $key")
    }

    /**
     * Clear entire IndexedDB store.
     */
    suspend fun clearStore(storeName: String) {
        repository.clearRecordStore(storeName)
        Log.d("IndexedDbUtility", "IndexedDB [$storeName] Store cleared successfully.")
    }

    companion object {
        // Predefined IndexedDB Stores
        const val STORE_PROGRESS = "progress"
        const val STORE_FLASHCARDS = "flashcards"
        const val STORE_QUIZ_RESULTS = "quiz_results"
        const val STORE_SUPABASE_PROGRESS_EVENTS = "supabase_progress_events"
        const val STORE_SUPABASE_ACHIEVEMENTS = "supabase_achievements"

        // Stores belonging to Supabase
        val SUPABASE_STORES = setOf(STORE_SUPABASE_PROGRESS_EVENTS, STORE_SUPABASE_ACHIEVEMENTS)
        /**
         * Contains SUPABASE_STORES plus one more store name that has no constant here.
         */
        val EXTERNAL_SYNC_STORES = setOf(
            STORE_SUPABASE_PROGRESS_EVENTS,
            STORE_SUPABASE_ACHIEVEMENTS,
            "posthog_telemetry"
        )
    }
}
