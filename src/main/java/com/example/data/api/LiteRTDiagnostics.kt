/*
 * Immutable snapshot of runtime timings, throughput and backend choice; every field has a default,
 * so a no-argument instance reads as zeros, CPU and no error.
 */
package com.example.data.api

data class LiteRTDiagnostics(
    val lastUpdated: Long = 0L,
    val initLatencyMs: Long = 0L,
    val ttftMs: Long = 0L,
    val tokensPerSecond: Float = 0f,
    val requestedBackend: String = "CPU",
    val resolvedBackend: String = "CPU",
    val lastError: String? = null,
)
