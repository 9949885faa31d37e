/*
 * A plain data holder for one exam hack; it has no Room entity annotation.
 */
package com.example.data.model

data class ExamHackDetail(
    val hackId: String,
    val name: String,
    val description: String,
    val validatedInSchemes: List<String>,
    val creditRisk: String,
    val cbtRelevance: String
)
