/*
 * Scores a free-text theory answer against a question's marking guide by word overlap, and builds
 * a text prompt that carries that score on for further feedback. evaluate splits the guide into
 * weighted points, using the explanation when the guide is blank. It reduces the answer and each
 * point to sets of normalized terms, then sums the marks of the points whose terms are present.
 * The prompt builder takes that Result as its baseline, so evaluate runs first.
 */
package com.example.util

import com.example.data.model.QuizQuestion
import java.util.Locale

object TheoryAnswerEvaluator {
    data class Result(
        val score: Int,
        val maxScore: Int,
        val matchedPoints: List<String>,
        val missingPoints: List<String>
    ) {
        /**
         * Integer division truncates, so 2 of 3 gives 66.
         */
        val percentage: Int get() = if (maxScore == 0) 0 else score * 100 / maxScore
    }

    fun evaluate(question: QuizQuestion, studentAnswer: String): Result {
        // A maxScore of zero or less becomes 1, so the cap below always has a positive bound.
        val maxScore = question.maxScore.coerceAtLeast(1)
        val points = extractPoints(question.markingGuide.ifBlank { question.explanation })
        // A blank answer scores zero, with every point listed as missing.
        if (points.isEmpty() || studentAnswer.isBlank()) {
            return Result(0, maxScore, emptyList(), points.map { it.second })
        }

        val answerTerms = terms(studentAnswer)
        // A point counts as matched when at least 35% of its terms appear in the answer
        val matched = points.filter { (_, point) ->
            val pointTerms = terms(point)
            overlap(answerTerms, pointTerms) >= 0.35
        }
        // The sum can exceed the maximum: a guide of "2 for X; 2 for Y" with maxScore 3 sums to 4,
        // which is clipped to 3.
        val score = matched.sumOf { it.first }.coerceIn(0, maxScore)
        return Result(
            score,
            maxScore,
            matched.map { it.second },
            points.filterNot { it in matched }.map { it.second }
        )
    }

    fun buildOfflineFeedbackPrompt(question: QuizQuestion, studentAnswer: String, baseline: Result): String = """
        You are grading a student's theory answer offline. Do not invent marking points.
        Question: ${question.questionText}
        Official model answer: ${question.explanation}
        Marking guide: ${question.markingGuide.ifBlank { question.explanation }}
        Student answer: $studentAnswer
        Deterministic baseline: ${baseline.score}/${baseline.maxScore} (${baseline.percentage}%).
        Matched points: ${baseline.matchedPoints.joinToString("; ").ifBlank { "none" }}
        Missing points: ${baseline.missingPoints.joinToString("; ").ifBlank { "none" }}
        Return a concise, respectful explanation of what the student got right, what is missing,
        and whether the baseline score should be adjusted. Never claim this is an official exam mark.
    """.trimIndent()

    // Parses entries like "2 for X; 1 for Y" into (marks, point) pairs; otherwise the whole guide is one 1-mark point
    private fun extractPoints(guide: String): List<Pair<Int, String>> {
        // Digits, then "for", then text up to the next semicolon: "2 for osmosis; 1 for
        // diffusion." yields (2, "osmosis") and (1, "diffusion").
        val points = Regex("""(\d+)\s+for\s+([^;]+)""", RegexOption.IGNORE_CASE)
            .findAll(guide)
            .map { it.groupValues[1].toInt() to it.groupValues[2].trim().trimEnd('.') }
            .toList()
        return points.ifEmpty { listOf(1 to guide) }
    }

    /**
     * Any run of non-alphanumerics becomes a space, and only words of four or more characters are
     * kept.
     */
    private fun terms(text: String): Set<String> =
        text.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), " ")
            .split(" ")
            .filter { it.length >= 4 && it !in STOP_WORDS }
            .map { normalizeTerm(it) }
            .toSet()

    /**
     * The first matching branch wins, so "reading" becomes "read", while "cells" stays as it is
     * because it is not longer than five characters.
     */
    private fun normalizeTerm(term: String): String = when {
        term.endsWith("ality") -> term.removeSuffix("ality")
        term.endsWith("ing") && term.length > 6 -> term.removeSuffix("ing")
        term.endsWith("ed") && term.length > 5 -> term.removeSuffix("ed")
        term.endsWith("s") && term.length > 5 -> term.removeSuffix("s")
        else -> term
    }

    /**
     * The share of the point's terms found in the answer, so extra answer words never lower it; 1
     * of 3 terms is 0.33, below the 0.35 threshold.
     */
    private fun overlap(answer: Set<String>, point: Set<String>): Double =
        if (point.isEmpty()) 0.0 else answer.intersect(point).size.toDouble() / point.size

    private val STOP_WORDS = setOf("that", "with", "from", "into", "this", "when", "what", "should", "and", "the", "for")
}
