package com.example.util

import com.example.data.model.QuizQuestion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TheoryAnswerEvaluatorTest {
    private fun theory(guide: String, maxScore: Int, explanation: String = "Model answer.") = QuizQuestion(
        subject = "Biology", questionText = "Explain transport in cells.", optionA = "", optionB = "", optionC = "",
        optionD = "", correctAnswer = "", explanation = explanation, questionType = "THEORY",
        markingGuide = guide, maxScore = maxScore
    )

    @Test
    fun answerEarnsTheMarksOfTheGuidePointsItCovers() {
        val question = theory("2 for water moves by osmosis through membranes; 1 for diffusion of gases.", 3)
        val result = TheoryAnswerEvaluator.evaluate(question, "Osmosis moves water across the membrane")
        assertEquals(2, result.score)
        assertEquals(3, result.maxScore)
        assertEquals(66, result.percentage)
        assertEquals(listOf("water moves by osmosis through membranes"), result.matchedPoints)
        assertEquals(listOf("diffusion of gases"), result.missingPoints)
        val prompt = TheoryAnswerEvaluator.buildOfflineFeedbackPrompt(question, "Osmosis moves water", result)
        assertTrue(prompt.contains("Deterministic baseline: 2/3 (66%).\nMatched points: water moves by osmosis through membranes\n" +
            "Missing points: diffusion of gases\n"))
    }

    @Test
    fun pointsMatchOnStemmedTermsAboveTheThreshold() {
        fun score(guide: String, answer: String, maxScore: Int = 5) =
            TheoryAnswerEvaluator.evaluate(theory(guide, maxScore), answer).score
        assertEquals(1, score("1 for boil when heated", "Boiling happens once it is heated"))
        assertEquals(1, score("1 for chlorophyll absorbs light energy for photosynthesis", "chlorophyll and light"))
        assertEquals(0, score("1 for chlorophyll absorbs light", "chlorophyll only"))
        assertEquals(0, score("1 for pH of a gas", "pH of a gas"))
        assertEquals(4, score("2 for nucleus control; 3 for ribosome protein", "nucleus control and ribosome protein", 4))
    }

    @Test
    fun blankAnswersAndMissingGuidesStillGiveAScore() {
        val blank = TheoryAnswerEvaluator.evaluate(theory("2 for nucleus; 1 for ribosome", 0), "  ")
        assertEquals(0, blank.score)
        assertEquals(1, blank.maxScore)
        assertEquals(listOf("nucleus", "ribosome"), blank.missingPoints)
        val fromExplanation = TheoryAnswerEvaluator.evaluate(theory(" ", 2, "Mitochondria release energy"), "mitochondria release energy")
        assertEquals(1, fromExplanation.score)
        assertEquals(listOf("Mitochondria release energy"), fromExplanation.matchedPoints)
    }
}
