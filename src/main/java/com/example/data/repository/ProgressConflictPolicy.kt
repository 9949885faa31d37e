/*
 * Decides whether remote progress wins, using version first and a later updatedAt only when
 * versions are equal, and spaces retries; for example, 3 attempts waits 15000·8 = 120000 ms.
 */
package com.example.data.repository

object ProgressConflictPolicy {
    fun isRemoteNewer(remoteVersion: Long, remoteUpdatedAt: Long, localVersion: Long, localUpdatedAt: Long): Boolean =
        remoteVersion > localVersion || remoteVersion == localVersion && remoteUpdatedAt > localUpdatedAt

    // Exponential backoff from 30 s, capped at 6 hours.
    fun nextAttemptAt(now: Long, attempts: Int): Long = now + (15_000L * (1L shl attempts.coerceIn(1, 8))).coerceAtMost(21_600_000L)
}
