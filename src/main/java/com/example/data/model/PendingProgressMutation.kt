/*
 * Stores one queued change to a user resource: an encrypted payload, base and local versions, and
 * the retry count, next-attempt time and last error.
 */
package com.example.data.model

data class PendingProgressMutation(
    val mutationId: String,
    val userId: String,
    val resourceType: String,
    val resourceId: String,
    val operation: String,
    val payloadCiphertext: String,
    val baseVersion: Long,
    val localVersion: Long,
    val createdAt: Long = System.currentTimeMillis(),
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0L,
    val lastError: String? = null,
)
