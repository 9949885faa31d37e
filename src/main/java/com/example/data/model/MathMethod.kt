package com.example.data.model

/**
 * List fields are stored as JSON text; prerequisites and exam hacks default to an empty array,
 * while methodsJson must always be supplied.
 */
data class MathMethod(
    val id: String,
    val topicSlug: String,
    val topicName: String,
    val ssLevel: Int,
    val waecCode: String?,
    val necoCode: String?,
    val jambCode: String?,
    val difficulty: Int = 2,
    val frequencyRank: Int = 1,
    val methodsJson: String,
    val prerequisitesJson: String = "[]",
    val examHacksJson: String = "[]",
    val creditRisk: String = "full-credit",
    val estimatedTimeMin: Int = 3,
    val marksWeight: Int = 5,
    val status: String = "production",
    val createdAt: Long = System.currentTimeMillis(),
    val reviewedBy: String = "teacher_001",
    val verifiedAgainstScheme: String = "WAEC/NECO/JAMB Consolidated",
    val keywordIndex: String = "",
    val relatedQuestionIds: String = ""
)
