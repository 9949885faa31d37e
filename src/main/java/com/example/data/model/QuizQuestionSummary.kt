package com.example.data.model

/**
 * The columns of quiz_questions that lists and counts need, without the question bodies.
 */
data class QuizQuestionSummary(
    val id: Int,
    val subject: String,
    val topic: String,
    val examType: String,
    val examYear: Int
)
