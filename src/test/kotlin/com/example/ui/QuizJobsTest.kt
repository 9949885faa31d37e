/*
 * Tests quizzes and the question banks they draw on through StudyViewModel, over the real database
 * and the cloud server from ViewModelTestBase. The tests cover starting a quiz, answering, moving
 * on and finishing it, which records an attempt, updates the streak and sends progress to the
 * cloud. Question sets are downloaded by exam board and year from a refreshed index, and a
 * free-question allowance ends when it is used up and is lifted by an admin's premium grant.
 * Offline solutions are saved as answers, and questions are imported from JSON and from plain-text
 * past-paper files. Every asynchronous step is followed by awaitUntil before its result is read.
 */
package com.example.ui

import com.example.data.api.SupabaseAuth
import com.example.data.api.startDownloadStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Quizzes and the question bank they draw on, through the ViewModel and the real database. */
class QuizJobsTest : ViewModelTestBase() {
    /**
     * The quiz is ready once loading has ended and at least one question is present; tests that
     * need an exact count wait on the size themselves.
     */
    private fun awaitQuiz() = awaitUntil("the quiz questions") { !vm.quizLoading.value && vm.quizQuestions.value.isNotEmpty() }

    @Test
    fun quizStartedAnsweredAndFinishedRecordsAnAttemptThatCanBeDeleted() {
        // The two questions have different answers, B and C, so the scoring below can tell them
        // apart.
        saveQuestions(question("What resistance gives 2 A at 4 V?", "B"), question("What resistance gives 1 A at 3 V?", "C"))
        vm.selectSubject("Physics")
        vm.startQuiz("Physics")
        awaitUntil("the quiz questions") { !vm.quizLoading.value && vm.quizQuestions.value.size == 2 }

        vm.selectQuizAnswer(vm.quizQuestions.value[0].correctAnswer)
        vm.submitQuizAnswer()
        vm.nextQuizQuestion()
        // This takes the first letter that is not the correct one, so the answer is always wrong:
        // a correct "A" gives "B", any other gives "A", and the score ends at 1 of 2.
        val wrong = listOf("A", "B", "C", "D").first { it != vm.quizQuestions.value[1].correctAnswer }
        vm.selectQuizAnswer(wrong)
        vm.submitQuizAnswer()
        // Moving past the last question finishes the quiz, and that is what records the attempt.
        vm.nextQuizQuestion()

        awaitUntil("the recorded attempt") { vm.quizFinishedState.value && vm.allAttempts.value.isNotEmpty() }
        val attempt = vm.allAttempts.value.single()
        assertEquals(listOf(1, 2), listOf(attempt.score, attempt.totalQuestions))
        assertEquals("Physics", attempt.subject)
        // The first finished quiz of the day starts the streak at 1.
        assertEquals(1, vm.userStreak.value)
        vm.deleteAttempt(attempt.id)
        awaitUntil("the deleted attempt") { vm.allAttempts.value.isEmpty() }

        // The streak counts days of study: a second quiz the same day leaves it at one.
        vm.startQuiz("Physics")
        awaitQuiz()
        // Every answer is "A", because only the recording of the attempt matters here, not its
        // score.
        repeat(2) { vm.selectQuizAnswer("A"); vm.submitQuizAnswer(); vm.nextQuizQuestion() }
        awaitUntil("the second attempt") { vm.allAttempts.value.isNotEmpty() }
        assertEquals(1, vm.userStreak.value)
    }

    @Test
    fun boardAndYearQuizDownloadsItsSetFromTheRefreshedIndexThenExits() {
        // This serves the question-bank index and its set, and the finally block stops it so the
        // next test starts afresh.
        val downloads = startDownloadStandIn()
        try {
            // The account is created before sign-in, because the app's requests use the session
            // signed in last.
            val ada = account("ada@mail.example")
            assertEquals(true, signIn("ada@mail.example"))
            vm.syncQuestionsFromGitHub()
            awaitUntil("the index") { vm.syncMessage.value == "Question-bank index refreshed: 1 sets available." }

            vm.selectSubject("Mathematics")
            // In board-and-year mode the topic becomes the board, the year and "Prep", as the next
            // assertion shows.
            vm.startQuiz("Mathematics", isWaecJambMode = true, examYear = "2023", examType = "WAEC")
            awaitQuiz()
            assertEquals("WAEC 2023 Prep", vm.quizTopic.value)
            val questions = vm.quizQuestions.value
            assertEquals(3, questions.size)
            assertTrue(questions.all { it.subject == "Mathematics" && it.examType == "WAEC" && it.examYear == 2023 })
            // The downloaded set joins the local bank, and the quiz has the saved rows.
            val saved = runBlocking { repository.getQuestionsForSubjectBoardAndYear("Mathematics", "WAEC", 2023) }
            // The ids are compared as sets, because the quiz order need not match the stored
            // order.
            assertEquals(saved.map { it.id }.toSet(), questions.map { it.id }.toSet())

            // The finished quiz's progress reaches the learner's cloud totals.
            repeat(3) { vm.selectQuizAnswer(vm.quizQuestions.value[it].correctAnswer); vm.submitQuizAnswer(); vm.nextQuizQuestion() }
            awaitUntil("the cloud progress") { runBlocking { SupabaseAuth.getOwnProgress(ada.accessToken!!) }.isNotEmpty() }
            val progress = runBlocking { SupabaseAuth.getOwnProgress(ada.accessToken!!) }.single()
            // JSON numbers may come back as Long or Double, so each numeric field is turned into
            // an Int; for example, 2023L becomes 2023. Text fields are compared as they are.
            assertEquals(listOf("Mathematics", "WAEC", 2023, 3, 3), listOf("subject", "exam_type", "exam_year", "questions_attempted", "questions_correct").map { (progress[it] as? Number)?.toInt() ?: progress[it] })

            // Exiting stops the quiz and empties its questions, without waiting.
            vm.exitQuiz()
            assertFalse(vm.isQuizRunning.value)
            assertTrue(vm.quizQuestions.value.isEmpty())
        } finally {
            downloads.stop()
        }
    }

    @Test
    fun freeQuestionsRunOutUntilAnAdminGrantsPremium() {
        saveQuestions(question("What resistance gives 2 A at 4 V?", "B"))
        val ada = account("ada@mail.example")
        // Reading adminSession creates the admin account now, because account() signs in on
        // SupabaseAuth and must run before the learner's sign-in.
        adminSession
        assertEquals(true, signIn("ada@mail.example"))
        assertFalse(vm.isPremium().value)
        // A learner without premium starts with 600 free questions.
        assertEquals(600, vm.freeQuestionsRemaining.value)

        // Another device used the 600 free questions; the next sync counts them.
        runBlocking { SupabaseAuth.recordProgressEvent(ada.accessToken!!, "other-device", "Physics", "GENERAL", 0, 600, 300, 300) }
        vm.syncSupabaseData()
        awaitUntil("the synced count") { vm.freeQuestionsRemaining.value == 0 }
        vm.startQuiz("Physics")
        // With no questions left, startQuiz refuses at once: it sets the error and never starts a
        // quiz, so no wait is needed.
        assertTrue(vm.quizErrorMessage.value.orEmpty().startsWith("Your 600 free questions have been used"))
        assertFalse(vm.isQuizRunning.value)

        // Only an admin grants premium, in the profile; the learner's next sign-in reads it.
        logout()
        signInAsAdmin()
        var granted: Boolean? = null
        // The grant is made by the learner's user id while the admin is signed in.
        vm.setUserPremium(ada.user!!.id, true) { granted = it }
        awaitUntil("the grant") { granted != null }
        assertEquals(true, granted)
        logout()
        assertEquals(true, signIn("ada@mail.example"))
        awaitUntil("premium from the profile") { vm.isPremium().value }
        // A premium learner has no limit, so the remaining count becomes null rather than a
        // number.
        assertNull(vm.freeQuestionsRemaining.value)
        vm.startQuiz("Physics")
        awaitQuiz()
        assertNull(vm.quizErrorMessage.value)
    }

    @Test
    fun offlineSolutionIsShownAndSavedThenTheSavedAnswerDeleted() {
        saveQuestions(question("What resistance gives 2 A at 4 V?", "B"))
        // Collecting savedAnswers keeps its value in step with the database; without a collector
        // the check below would not see the new row.
        watch(vm.savedAnswers)
        vm.startQuiz("Physics")
        awaitQuiz()
        val asked = vm.quizQuestions.value.single()

        vm.runRealtimeAiSolveForActiveQuestion(asked)
        awaitUntil("the solution") { vm.aiSolvingState.value == "success" && vm.savedAnswers.value.isNotEmpty() }
        // The offline explanation names the correct answer, and it is also written onto the quiz
        // question.
        assertTrue(vm.aiDetailedExplanation.value!!.contains("**Correct answer:** ${asked.correctAnswer}"))
        assertEquals(vm.aiDetailedExplanation.value, vm.quizQuestions.value.single().explanation)
        val saved = vm.savedAnswers.value.single()
        // The answer is saved with isOnline false, because it was solved offline.
        assertEquals(asked.questionText to false, saved.questionText to saved.isOnline)

        vm.deleteSavedAnswer(saved.id)
        awaitUntil("the deleted answer") { vm.savedAnswers.value.isEmpty() }
    }

    @Test
    fun customQuestionsAreImportedFromJson() {
        // The text sits in a markdown code fence and uses two shapes of entry, options as a list
        // or as a map, plus an entry whose question is blank; only the two real questions are
        // imported.
        val json = """```json
            [{"question": "What is the unit of charge?", "options": ["Coulomb", "Volt", "Ohm", "Ampere"], "answer": "a) Coulomb"},
             {"questionText": "Which is a vector?", "options": {"A": "Mass", "B": "Velocity", "C": "Time", "D": "Energy"}, "correctAnswer": "b", "subject": "Physics"},
             {"question": " "}]
            ```"""
        var imported: Any? = null
        // Success and failure share one callback, so imported holds either the count or an error,
        // and the count 2 is expected.
        vm.importCustomJsonQuestions(json, "Custom", "WAEC", 2024, "Imported", { imported = it }, { imported = it })
        awaitUntil("the import") { imported != null }
        assertEquals(2, imported)

        awaitUntil("the custom list") { vm.customQuestions.value.isNotEmpty() }
        // Only the entry without a subject lands in the custom list; its answer "a) Coulomb"
        // becomes the letter A, and it takes the given topic.
        val custom = vm.customQuestions.value.single()
        assertEquals(listOf("What is the unit of charge?", "Coulomb", "A", "Imported"), listOf(custom.questionText, custom.optionA, custom.correctAnswer, custom.topic))
        val vector = runBlocking { repository.getQuestionsForSubject("Physics") }.single()
        // The entry that names Physics goes to that subject's bank, and its lowercase "b" becomes
        // B.
        assertEquals("Velocity" to "B", vector.optionB to vector.correctAnswer)
    }

    @Test
    fun pastQuestionsTextFileIsImportedWithProgress() {
        // A file that is not text is rejected at once with an error, and nothing is parsed.
        vm.parsePastQuestionsFile("scan.pdf", ByteArray(1))
        assertTrue(vm.parsingQuestionsError.value.orEmpty().startsWith("Invalid file format!"))

        // Questions are numbered, options are lettered A) to D), the answer comes after "Answer:"
        // or "Ans:", and a "Solution:" line is optional.
        val text = """
            1. What is the SI unit of force?
            A) Newton
            B) Joule
            C) Watt
            D) Pascal
            Answer: A
            Solution: Force is measured in newtons.
            2. What is the SI unit of power?
            A) Newton
            B) Joule
            C) Watt
            D) 0.001 kW
            Ans: C
        """.trimIndent()
        vm.parsePastQuestionsFile("physics-2019.txt", text.toByteArray())
        // The wait covers both the end of parsing and the two saved questions.
        awaitUntil("the import") { !vm.isParsingQuestions.value && vm.customQuestions.value.size == 2 }
        assertEquals(1.0f, vm.parsingQuestionsProgress.value)
        assertNull(vm.parsingQuestionsError.value)
        val byText = vm.customQuestions.value.sortedBy { it.questionText }
        assertEquals(listOf("A", "C"), byText.map { it.correctAnswer })
        // An option such as "0.001 kW" is kept whole, not cut at its digits or dot.
        assertEquals(listOf("Pascal", "0.001 kW"), byText.map { it.optionD })
        // A question with no Solution line gets an empty explanation.
        assertEquals(listOf("Force is measured in newtons.", ""), byText.map { it.explanation })
        // The topic is the file name without its extension.
        assertEquals(setOf("physics-2019"), byText.map { it.topic }.toSet())
    }
}
