/*
 * Plain snapshot of analytics client flags, queued event count and last action text.
 */
package com.example.data.api

data class PostHogDiagnostics(
    val initialized: Boolean,
    val trackingEnabled: Boolean,
    val online: Boolean,
    val pendingEvents: Int,
    val lastAction: String
)
