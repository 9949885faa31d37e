/*
 * Bundles two counts and a key set, each defaulting to zero or empty.
 */
package com.example.data.api

data class SupabaseSyncResult(
    val acknowledged: Int = 0,
    val retained: Int = 0,
    val remoteAchievementKeys: Set<String> = emptySet(),
)
