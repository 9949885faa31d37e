package com.example.data.model

/**
 * A question bank entry. Questions are MCQ worth one mark unless questionType is "THEORY", where
 * markingGuide holds the "2 for X; 1 for Y" points and maxScore the total. createdAt is an ISO date
 * string, unlike the epoch-millisecond timestamps of the other tables.
 */
data class QuizQuestion(
    val id: Int = 0,
    val subject: String,
    val topic: String = "General",
    val questionText: String,
    val optionA: String,
    val optionB: String,
    val optionC: String,
    val optionD: String,
    val correctAnswer: String,
    val explanation: String = "",
    val questionType: String = "MCQ",
    val markingGuide: String = "",
    val maxScore: Int = 1,
    val examType: String = "WAEC",
    val examYear: Int = 2026,
    val createdAt: String = java.time.Instant.now().toString(),
    val imageAsset: String? = null
)
