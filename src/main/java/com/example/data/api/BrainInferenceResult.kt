/*
 * Bundles a query with its response, matched topic and subject, source file, confidence score and
 * two flags.
 */
package com.example.data.api

data class BrainInferenceResult(
    val query: String,
    val responseText: String,
    val matchedTopic: String,
    val matchedSubject: String,
    val sourceBrainFile: String,
    val confidenceScore: Int,
    val isBrainMatchFound: Boolean,
    val modelActive: Boolean
)
