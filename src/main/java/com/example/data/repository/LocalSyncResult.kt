/*
 * Per-outcome counts for one sync run, each defaulting to zero.
 */
package com.example.data.repository

data class LocalSyncResult(val acknowledged: Int = 0, val retained: Int = 0, val conflicts: Int = 0, val pulled: Int = 0)
