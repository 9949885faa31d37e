package com.example.data.model

// ─── Method Details Types ─────────────────────────────────────────────────────
internal data class MethodDetail(
    val methodId           : String,
    val type               : String, // "standard" | "alternative" | "exam-hack"
    val name               : String,
    val whenToUse          : String,
    val steps              : List<String>,
    val workedExample      : WorkedExample,
    val commonErrors       : List<String>,
    val visualAidDescription: String
)
