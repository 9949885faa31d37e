/*
 * Pins the helpers that build a tutor prompt. They size the output token budget, trim the current
 * question from history, and choose one user's messages within a count. They also turn a learner's
 * statement into one memory fact, rank and render stored memories, and flag maths questions. The
 * msg and memory helpers build ChatMessage and UserMemory values, with a timestamp of 1000 plus
 * the index.
 */
package com.example.util

import com.example.data.model.ChatMessage
import com.example.data.model.UserMemory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TutorContextTest {
    private fun msg(id: String, index: Long, user: String = "u1", session: String = "s1", sender: String = "user", text: String = id) =
        ChatMessage(sender, text, timestamp = 1_000L + index, sessionId = session, userId = user, messageIndex = index, id = id)

    private fun memory(category: String, fact: String, keywords: String, usedAt: Long, user: String = "u1") =
        UserMemory(userId = user, category = category, fact = fact, keywords = keywords, createdAt = 0L, lastUsedAt = usedAt)

    @Test
    fun outputTokensFollowThePromptWindow() {
        // With a null prompt size, the second argument is held between 96 and 384. With a size,
        // the second argument makes no difference here: 2000 gives 384, 3200 gives 174, 3201 gives
        // 173, and 5000 falls to the 96 floor.
        assertEquals(384, LiteRTPromptBudget.outputTokensForPrompt(null, 1_000))
        assertEquals(96, LiteRTPromptBudget.outputTokensForPrompt(null, 10))
        assertEquals(200, LiteRTPromptBudget.outputTokensForPrompt(null, 200))
        assertEquals(384, LiteRTPromptBudget.outputTokensForPrompt(2_000, 50))
        assertEquals(174, LiteRTPromptBudget.outputTokensForPrompt(3_200, 384))
        assertEquals(173, LiteRTPromptBudget.outputTokensForPrompt(3_201, 384))
        assertEquals(96, LiteRTPromptBudget.outputTokensForPrompt(5_000, 384))
        assertEquals(384, LiteRTPromptBudget.outputTokensForPrompt(-100, 10))
    }

    @Test
    fun historyDropsOnlyTrailingCopiesOfTheCurrentQuestion() {
        // Only the trailing run of messages equal to the question after trimming is dropped. The
        // earlier "a" stays because the reply "b" stops the run.
        val asked = msg("q", 3, text = " What is x? ")
        val history = listOf(msg("a", 1, text = "What is x?"), msg("b", 2, sender = "ai"), asked, msg("q2", 4, text = "What is x?"))
        assertEquals(listOf("a", "b"), LiteRTPromptBudget.removeTrailingCurrentTurn(history, "What is x?").map { it.id })
        assertEquals(history, LiteRTPromptBudget.removeTrailingCurrentTurn(history, "Something else"))
        assertEquals(emptyList<ChatMessage>(), LiteRTPromptBudget.removeTrailingCurrentTurn(listOf(asked), "What is x?"))
    }

    @Test
    fun contextKeepsOwnConversationInOrder() {
        // With a user and session, only that conversation is kept, the duplicate m1 appears once,
        // and messages are ordered by index. Without them, 4 recent plus 2 older minus the
        // duplicate gives 5.
        val recent = listOf(msg("m3", 3), msg("m1", 1), msg("other-user", 2, user = "u2"), msg("other-chat", 2, session = "s2"))
        val older = listOf(msg("m1", 1), msg("m0", 0))
        assertEquals(listOf("m0", "m1", "m3"),
            ConversationContextSelector.select(recent, older, 10, "u1", "s1").map { it.id })
        assertEquals(5, ConversationContextSelector.select(recent, older, 10).size)
        assertEquals(emptyList<ChatMessage>(), ConversationContextSelector.select(recent, older, 0))
    }

    @Test
    fun overBudgetContextGivesOlderMessagesAThird() {
        // With limit 9, three slots go to the oldest older messages and six to the newest recent
        // ones, all in index order.
        val older = (1L..5L).map { msg("o$it", it) }
        val recent = (11L..20L).map { msg("r$it", it) }
        assertEquals(listOf("o1", "o2", "o3", "r15", "r16", "r17", "r18", "r19", "r20"),
            ConversationContextSelector.select(recent, older, 9).map { it.id })
        val shared = (1L..5L).map { msg("m$it", it) }
        assertEquals(listOf("m1", "m4", "m5"), ConversationContextSelector.select(shared, listOf(shared[4]), 3).map { it.id })
    }

    @Test
    fun learnerDeclarationsBecomeOneMemoryFact() {
        // The fact is the wording after the trigger phrase, with end punctuation cut and spaces
        // collapsed. Keywords are lower-cased with some words dropped, such as the number 17 and
        // "my" and "is".
        assertEquals(LearnerMemoryCandidate("age", "17 years old", "years old"), LearnerMemoryExtractor.extract("I'm 17 years old"))
        assertEquals(LearnerMemoryCandidate("goal", "to pass", "pass"), LearnerMemoryExtractor.extract("My goal is to pass!"))
        assertEquals(LearnerMemoryCandidate("department", "Chemistry", "chemistry"),
            LearnerMemoryExtractor.extract("  I   STUDY    Chemistry. "))
        assertEquals(LearnerMemoryCandidate("note", "my name is Ada", "name ada"),
            LearnerMemoryExtractor.extract("Remember that my name is Ada"))
        assertEquals("I find algebra difficult", LearnerMemoryExtractor.extract("I find algebra\n difficult")?.fact)
        assertEquals("exam", LearnerMemoryExtractor.extract("I am preparing for WAEC 2025")?.category)
        // Thirty words give a fact cut to exactly 180 characters and 12 keywords.
        val long = LearnerMemoryExtractor.extract("I prefer " + (1..30).joinToString(" ") { "word$it" })!!
        assertEquals(180, long.fact.length)
        assertEquals(12, long.keywords.split(" ").size)
    }

    @Test
    fun learnerMessagesWithoutAFactGiveNoMemory() {
        assertNull(LearnerMemoryExtractor.extract("hi"))
        assertNull(LearnerMemoryExtractor.extract("What is osmosis?"))
        assertNull(LearnerMemoryExtractor.extract("My name is ."))
        assertNull(LearnerMemoryExtractor.extract("My name is " + "a".repeat(240)))
    }

    @Test
    fun memoryPromptPicksRelevantOwnMemories() {
        // Goal shares two words with the question and difficulty one. Identity fills the third
        // slot ahead of the more recently used exam memory, and Bola, who belongs to u2, is never
        // chosen. maxChars 12 keeps only "- goal: pass".
        val memories = listOf(
            memory("difficulty", "fractions", "fractions", usedAt = 1),
            memory("goal", "pass algebra and fractions", "pass algebra fractions", usedAt = 2),
            memory("exam", "WAEC", "waec", usedAt = 9),
            memory("identity", "Ada", "ada", usedAt = 3),
            memory("identity", "Bola", "bola", usedAt = 5, user = "u2"),
        )
        val question = "Help me with algebra fractions"
        assertEquals(listOf("goal", "difficulty", "identity"),
            LearnerMemoryPrompt.select("u1", question, memories).map { it.category })
        assertEquals(listOf("goal"), LearnerMemoryPrompt.select("u1", question, memories, limit = 1).map { it.category })
        assertTrue(LearnerMemoryPrompt.select(" ", question, memories).isEmpty())
        assertEquals("- goal: pass algebra and fractions\n- difficulty: fractions\n- identity: Ada",
            LearnerMemoryPrompt.render("u1", question, memories))
        assertEquals("- goal: pass", LearnerMemoryPrompt.render("u1", question, memories, maxChars = 12))
        assertNull(LearnerMemoryPrompt.render("u3", question, memories))
    }

    @Test
    fun mathQuestionsAreDetectedAndLongOnesNeedSteps() {
        // The Unicode minus counts as maths, and analyze leaves verification null here.
        val simple = MathGenerationSafeguard.analyze("Solve 2x + 3 = 7")
        assertTrue(simple.isMathematics)
        assertFalse(simple.isMultiStep)
        assertTrue(MathGenerationSafeguard.analyze("What is 5 \u2212 3").isMathematics)
        assertTrue(MathGenerationSafeguard.analyze("Differentiate x^2").isMultiStep)
        assertTrue(MathGenerationSafeguard.analyze("Find the area of a circle whose diameter measures exactly 14 cm").isMultiStep)
        val prose = MathGenerationSafeguard.analyze("Who wrote Things Fall Apart, and then what happened to the author next?")
        assertFalse(prose.isMathematics)
        assertFalse(prose.isMultiStep)
        assertNull(MathGenerationSafeguard.analyze("Solve 2x + 3 = 7").verification)
    }
}
