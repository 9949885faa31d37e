/*
 * Feeds literal strings to both ValidationUtils sanitizers, held to identical outputs, and to
 * QuestionTextPresentation.cleanQuestionText.
 */
package com.example.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Robolectric because ValidationUtils logs through android.util.Log.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InputTextTest {
    @Test
    fun searchAndAnswerInputLoseQuotesCommentsTagsAndControls() {
        listOf(ValidationUtils::sanitizeSearchQuery, ValidationUtils::sanitizeQuizAnswer).forEach { sanitize ->
            assertEquals("", sanitize(null))
            // Tags vanish without leaving a space, so photo<b>syn</b>thesis joins into one word.
            // Tabs and newlines collapse into single spaces.
            assertEquals("photosynthesis in leaves", sanitize("  photo<b>syn</b>thesis\t in\n leaves  "))
            // Quotes, semicolons, comment markers, backslashes and control characters are dropped,
            // and a leading quote leaves no space.
            assertEquals("x OR 1=1", sanitize("x' OR \"1\"=\"1\";--"))
            assertEquals("a b", sanitize("a/* b */\\"))
            assertEquals("hi", sanitize("' hi"))
            assertEquals("ab", sanitize("a\u0000b\u0007"))
        }
    }

    @Test
    fun questionTextLosesGeneratedPrefixesOnly() {
        // Prefixes are stripped only at the start, in any case and with loose spacing. A prefix
        // naming 1999 is kept, so not every year qualifies.
        assertEquals("What is osmosis?",
            QuestionTextPresentation.cleanQuestionText("  Practice item 12: For 2024 JAMB revision, What is osmosis? "))
        assertEquals("Define a cell.", QuestionTextPresentation.cleanQuestionText("for 2019 waec revision ,Define a cell."))
        assertEquals("Define a cell.", QuestionTextPresentation.cleanQuestionText("PRACTICE ITEM 3 : Define a cell."))
        assertEquals("Name Practice item 2: parts", QuestionTextPresentation.cleanQuestionText("Name Practice item 2: parts"))
        assertEquals("For 1999 JAMB revision, x", QuestionTextPresentation.cleanQuestionText("For 1999 JAMB revision, x"))
    }
}
