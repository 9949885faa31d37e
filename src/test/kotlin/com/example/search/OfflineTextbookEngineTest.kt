/*
 * Checks OfflineTextbookEngine.queryTextbook on a question that no passage matches. It also checks
 * that an OfflineRagEngine context takes its confidence from its strongest source. Both use one
 * biology chunk and one physics chunk.
 */
package com.example.search

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineTextbookEngineTest {
    private val chunks = listOf(
        OfflineRagEngine.Chunk("c1", "Cells divide by mitosis into two identical daughter cells.", 40, 41, "Biology > Cell division"),
        OfflineRagEngine.Chunk("c2", "Momentum is the product of mass and velocity.", 88, 88, "Physics > Dynamics")
    )

    @Test
    fun aQuestionNoPassageMatchesIsNotFound() {
        // With no matching passage the answer is not found and carries no source page.
        val missing = OfflineTextbookEngine.queryTextbook("Who painted the Mona Lisa?", "Biology Text", chunks)
        assertFalse(missing.isFound)
        assertEquals(null, missing.sourcePage)
    }

    @Test
    fun confidenceIsTheBestSourceEvenWhenAWeakFormulaComesFirst() {
        // A display formula always scores 4 and is placed first; the strong passage decides.
        val formula = OfflineRagEngine.Formula("f", 3, "a^2 + b^2 = c^2", "unrelated", isDisplayMath = true)
        // The formula comes first, yet confidence is 15 or more. So confidence follows the best
        // source's score, not the first source's.
        val context = OfflineRagEngine().retrieve("How do cells divide by mitosis?", chunks, listOf(formula))
        assertEquals("formula", context.sources.first().kind)
        assertTrue(context.confidence >= 15)
        assertTrue(context.isGrounded)
    }
}
