/*
 * Holds the question bank record plus two helpers used before questions are shown. One reorders a
 * question's options while keeping the answer letter pointed at the same option text. The other
 * drops questions whose text repeats.
 */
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

/**
 * The same question with its four options in a random order; correctAnswer names the letter its
 * option moved to. A question whose answer is not one of A to D is returned unchanged.
 */
fun QuizQuestion.randomized(): QuizQuestion {
    val letters = listOf("A", "B", "C", "D")
    /**
     * This guard is needed because for an answer outside A to D, such as a theory answer,
     * indexOfFirst would give -1 and letters[-1] would throw.
     */
    if (correctAnswer !in letters) return this
    /**
     * Each letter stays paired with its original option text, so after shuffling, the pair
     * carrying the old answer letter marks the right option and its new index picks the new
     * letter. For example, if the answer is B with text "x" and (B, "x") lands at index 3, then
     * optionD becomes "x" and correctAnswer becomes D.
     */
    val shuffled = letters.zip(listOf(optionA, optionB, optionC, optionD)).shuffled()
    return copy(
        optionA = shuffled[0].second,
        optionB = shuffled[1].second,
        optionC = shuffled[2].second,
        optionD = shuffled[3].second,
        correctAnswer = letters[shuffled.indexOfFirst { it.first == correctAnswer }]
    )
}

/**
 * Keeps the first of questions with the same text (case and surrounding spaces aside), so a question
 * set again in a later year appears once.
 */
fun List<QuizQuestion>.ensureNoDuplicateQuestionsAcrossYears(): List<QuizQuestion> =
    distinctBy { it.questionText.trim().lowercase() }
