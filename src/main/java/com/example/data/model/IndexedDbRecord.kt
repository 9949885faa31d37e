/*
 * Holds one value stored as JSON text, with its store name and record key, and a sync status that
 * starts as "pending".
 */
package com.example.data.model

data class IndexedDbRecord(
    val compositeKey: String,
    val storeName: String,
    val recordKey: String,
    val jsonValue: String,
    val timestamp: Long = System.currentTimeMillis(),
    val syncStatus: String = "pending"
)
