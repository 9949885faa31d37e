/*
 * Record describing one offline AI repository, with a flag for whether it has been imported.
 */
package com.example.data.api

/**
 * Equality and copy cover all eight fields, so copy(isImported = true) yields a distinct value.
 */
data class OfflineAiRepoInfo(
    val name: String,
    val repoUrl: String,
    val category: String,
    val description: String,
    val features: List<String>,
    val modelFormat: String,
    val hardwareSupport: String,
    val isImported: Boolean = false
)
