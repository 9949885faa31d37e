/*
 * Exercises OfflineAiHelper, MathGenerationSafeguard and KnowledgeInterpreter with no on-device
 * model loaded. Every answer therefore comes from handbook text, fixed replies or computed checks.
 * resetTutorEngine before each test removes imported and downloaded models and restores default
 * settings, so a model left by another test cannot change a result. Failures are told apart from
 * answers through isFailureOutput and failureReason, not by their wording.
 */
package com.example.data.api

import com.example.data.model.QuizQuestion
import com.example.util.MathGenerationSafeguard
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tutoring without a loaded model: handbook answers, math checks, commands. */
@RunWith(RobolectricTestRunner::class)
class OfflineTutorTest {
    private val helper = OfflineAiHelper()

    @Before
    fun clean() = resetTutorEngine()

    @Test
    fun explainAConceptWithNoModelLoaded() = runBlocking {
        // A plain question with no retrieved context is answered from the Biology handbook and
        // does not count as a failure output.
        val handbook = helper.explainConcept(testApp, "photosynthesis", "Biology")
        assertTrue(handbook.contains("Photosynthesis", ignoreCase = true))
        assertEquals(false, helper.isFailureOutput(handbook))

        // Textbook context asks for the on-device model, which is not there.
        val noModel = helper.explainConcept(testApp, "What is osmosis?", "Biology", retrievedContext = "Osmosis moves water.")
        // The failure is recognised by isFailureOutput, and failureReason reads model_not_ready
        // instead of any handbook text.
        assertTrue(helper.isFailureOutput(noModel))
        assertEquals("model_not_ready", helper.failureReason(noModel))

        // A greeting gets one bridge reply, context or not.
        val greeting = helper.explainConceptStreaming(testApp, "Hello!", "Physics", retrievedContext = "Force is mass times acceleration.").toList()
        // The stream yields exactly one chunk, which names the subject and ends by pointing to the
        // model import in the tutor settings.
        assertEquals(1, greeting.size)
        assertTrue(greeting.single().startsWith("Hello! Ask me any Physics question"))
        assertTrue(greeting.single().endsWith("import a .litertlm model in AI Tutor → Settings."))
    }

    @Test
    fun handbookKeywordsMatchWholeWordsNotPartsOfOthers() = runBlocking {
        // "they" is no greeting, "greatest" no thanks, "you" no government and "forward" no war.
        assertTrue(helper.explainConcept(testApp, "Why do plants need light when they grow?", "Biology").contains("HANDBOOK: Biology"))
        assertTrue(helper.explainConcept(testApp, "What is the greatest common factor of 12 and 18?", "Mathematics").contains("HANDBOOK: Mathematics"))
        assertTrue(helper.explainConcept(testApp, "What do you need for good study habits?", "General").contains("HANDBOOK: General Studies"))
        // Study notes are checked the other way round: notes on forward differences must not pull
        // in the history section.
        assertFalse(helper.generateStudyNotes("Forward differences", "Mathematics").contains("French Revolution"))
    }

    @Test
    fun theoryFeedbackWithoutAModelBreaksItsLines() = runBlocking {
        // A theory question whose two-mark guide has two points separated by a semicolon.
        val question = QuizQuestion(subject = "Biology", questionText = "Explain osmosis.", optionA = "", optionB = "",
            optionC = "", optionD = "", correctAnswer = "", questionType = "THEORY",
            markingGuide = "Movement of water; through a semi-permeable membrane", maxScore = 2)
        // The streamed chunks are joined to rebuild the whole feedback before its layout is
        // checked.
        val feedback = helper.evaluateTheoryAnswerStreaming(testApp, question, "Water moves through a membrane.").toList().joinToString("")
        // The score line ends in a percentage in parentheses, and real blank lines separate it
        // from the next section.
        assertTrue(feedback, feedback.startsWith("Score: ") && feedback.contains("%)\n\nWhat you got right: "))
        // No literal backslash-n escape may reach the reader.
        assertFalse(feedback.contains("\\n"))
    }

    @Test
    fun washerVolumeUsesTheRadiiOfTheStatedRegion() {
        // Region under y = x^2 from x = 0 to 1, about x = -1: V = π∫₀¹[(2)² − (√y + 1)²]dy = 7π/6.
        val analysis = MathGenerationSafeguard.analyze("Use the washer method for the region bounded by y = x^2, y = 0 and x = 1, rotated about the line x = -1")
        // The outer radius 2 is the distance from x = 1 to the axis at x = -1. The inner radius is
        // the distance from the curve x = √y to that axis, which the fallback writes as √y - (-1).
        assertTrue(analysis.verification!!.contains("so V = 7/6π."))
        assertTrue(analysis.fallbackExplanation!!.contains("R = 2 and r(y) = √y - (-1)"))
        // With x = 2 the outer radius is 3 and y runs to 4: π∫₀⁴[9 − (√y + 1)²]dy = π(36 − 68/3) =
        // 40π/3.
        assertTrue(MathGenerationSafeguard.analyze("washer: y = x^2, y = 0, x = 2, about x = -1").verification!!.contains("V = 40/3π"))
    }

    @Test
    fun questionCommandKeepsToTheQuestionsOwnExamYear() {
        val questions = listOf(
            QuizQuestion(subject = "Biology", questionText = "Which process moves water into root hairs?", optionA = "Osmosis",
                optionB = "Transpiration", optionC = "Respiration", optionD = "Photosynthesis", correctAnswer = "A",
                explanation = "Water enters root hairs by osmosis.", examYear = 2019)
        )
        // Runs a parsed command against the single given question with no other context. If parse
        // returns null, the !! fails the test.
        fun run(input: String) = KnowledgeInterpreter.performOfflineCommandExecution(KnowledgeInterpreter.parse(input)!!, "Biology", emptyList(), questions)

        // The same subject and keywords find the 2019 question but not 2020, so the year is
        // matched against the question's own examYear.
        assertTrue(run("question -s [Biology, root hairs] [2019]").contains("CORRECT ANSWER: Option A"))
        assertTrue(run("question -s [Biology, root hairs] [2020]").startsWith("\u26a0\ufe0f No questions found"))
    }
}
