/*
 * Checks OfflineRagEngine.retrieve, which picks textbook chunks and formulas for a question and
 * packs them into labelled prompt text. It also sets intent flags and a grounding verdict. The
 * tests cover synonyms, blank questions, intents, display versus inline formulas, merging of
 * repeated excerpts, the source cap and the character budget. The helpers put every chunk on pages
 * 3 to 4 and every formula on page 12, so the expected headers are fixed.
 */
package com.example.search

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineRagEngineTest {
    private val engine = OfflineRagEngine()
    private fun chunk(id: String, text: String, chapter: String = "Biology") = OfflineRagEngine.Chunk(id, text, 3, 4, chapter)
    private fun formula(id: String, latex: String, text: String, display: Boolean) =
        OfflineRagEngine.Formula(id, 12, latex, text, display)

    @Test
    fun synonymsReachTheRelevantChunkOnly() {
        val momentum = chunk("m", "Momentum is the product of mass and velocity:  p = mv.", "Physics > Dynamics")
        val plants = chunk("p", "Photosynthesis happens in the leaves of green plants.", "Biology > Plants")
        val context = engine.retrieve("What is the quantity of motion?", listOf(plants, momentum), emptyList())
        // Only the momentum chunk is returned. Its double space is squeezed to one, and its header
        // shows the book title, chapter path and page range.
        assertEquals(
            "TEXTBOOK EVIDENCE — use only as source material:\n[1] Precalculus — Physics > Dynamics, pp. 3-4\n" +
                "Momentum is the product of mass and velocity: p = mv.",
            context.promptText
        )
        assertEquals(listOf("text"), context.sources.map { it.kind })
    }

    @Test
    fun blankQuestionRetrievesNothing() {
        // Even the display formula, which other questions always receive, is dropped for a blank
        // question. The result is empty text and an ungrounded context.
        val context = engine.retrieve("   ", listOf(chunk("c", "Cells")), listOf(formula("f", "x = 1", "", display = true)))
        assertEquals("", context.promptText)
        assertTrue(context.sources.isEmpty())
        assertFalse(context.isGrounded)
    }

    @Test
    fun questionIntentsAreRead() {
        val formula = engine.retrieve("What is the formula for momentum?", emptyList(), emptyList())
        assertTrue(formula.isFormulaIntent)
        // A formula question alone needs no grounding. Asking to solve something according to the
        // textbook sets the solution, formula and grounding flags together.
        assertFalse(formula.isSolutionIntent || formula.isQuizIntent || formula.requiresGrounding)
        val solve = engine.retrieve("Solve x^2 = 4 according to the textbook", emptyList(), emptyList())
        assertTrue(solve.isSolutionIntent && solve.isFormulaIntent && solve.requiresGrounding)
        val quiz = engine.retrieve("Quiz me on cells", emptyList(), emptyList())
        assertTrue(quiz.isQuizIntent)
        assertFalse(quiz.isFormulaIntent || quiz.isSolutionIntent)
    }

    @Test
    fun displayFormulasAlwaysCountButOnlyFormulaQuestionsTakeSeveral() {
        val formulas = (1..4).map { formula("f$it", "y_$it = k", "Display identity $it", display = true) }
        // An unrelated question still takes one display formula, while a question that mentions a
        // formula takes three of the four.
        assertEquals(listOf("formula"), engine.retrieve("Tell me about plants", emptyList(), formulas).sources.map { it.kind })
        assertEquals(3, engine.retrieve("Which formula links these?", emptyList(), formulas).sources.size)
        // An unrelated display formula, placed first, does not lower a well-matched answer's confidence.
        val plants = chunk("p", "Photosynthesis happens in the leaves of green plants.")
        assertTrue(engine.retrieve("How does photosynthesis happen in green plants?", listOf(plants), formulas).isGrounded)
        val inline = formula("i", "z = 1", "unrelated", display = false)
        // An inline formula that does not match the question is not added at all.
        assertTrue(engine.retrieve("Tell me about plants", emptyList(), listOf(inline)).sources.isEmpty())
    }

    @Test
    fun repeatedExcerptsCollapseAndSourcesAreCapped() {
        val repeated = listOf(chunk("a", "Cells divide by mitosis."), chunk("b", "CELLS  DIVIDE BY MITOSIS."))
        // Two chunks that differ only in case and spacing count as one source.
        assertEquals(1, engine.retrieve("How do cells divide", repeated, emptyList()).sources.size)
        val chunks = (1..7).map { chunk("c$it", "Cells divide by mitosis, fact $it.") }
        // Seven matching chunks are capped at four sources for an explain question and five for a
        // solve question.
        assertEquals(4, engine.retrieve("Explain how cells divide", chunks, emptyList()).sources.size)
        assertEquals(5, engine.retrieve("Solve how cells divide", chunks, emptyList()).sources.size)
    }

    @Test
    fun evidenceIsPackedWithinTheCharacterBudget() {
        val chunks = (1..3).map { chunk("c$it", "Cells divide by mitosis $it. " + "detail ".repeat(60)) }
        // Each chunk runs past 400 characters. With a 300-character budget, the first is cut to
        // fit under its header and no [2] entry is started.
        val packed = engine.retrieve("How do cells divide", chunks, emptyList(), maxChars = 300).promptText
        assertTrue(packed.startsWith("TEXTBOOK EVIDENCE — use only as source material:\n[1] Precalculus — Biology, pp. 3-4\nCells divide"))
        assertTrue(packed.length <= 300)
        assertFalse(packed.contains("[2]"))
    }
}
