package com.example.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.database.SphereLearnDatabase
import com.example.data.model.Flashcard
import com.example.data.model.PendingQuestion
import com.example.data.model.QuizAttempt
import com.example.data.model.QuizQuestion
import com.example.data.model.StudyNote
import com.example.data.repository.StudyRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudyRepositoryTest {
    private lateinit var db: SphereLearnDatabase
    private lateinit var repository: StudyRepository

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), SphereLearnDatabase::class.java).build()
        repository = StudyRepository(db.studyDao(), db.searchDao())
    }

    @After
    fun close() = db.close()

    /** Every emission of the flow, collected in the background until the test ends. */
    private fun <T> CoroutineScope.emissions(flow: Flow<T>): ReceiveChannel<T> {
        val channel = Channel<T>(Channel.UNLIMITED)
        launch(Dispatchers.IO) { flow.collect { channel.send(it) } }
        return channel
    }

    private suspend fun <T> ReceiveChannel<T>.next(): T = withTimeout(5_000) { receive() }

    @Test
    fun notesAndFlashcardsAreSavedAndTheirFlowsReEmitOnChange() = runBlocking {
        val notes = emissions(repository.allNotes)
        assertEquals(emptyList<StudyNote>(), notes.next())
        repository.saveNote(StudyNote(subject = "Biology", title = "Cells", content = "Mitosis", timestamp = 1))
        assertEquals(listOf("Cells"), notes.next().map { it.title })
        repository.saveNote(StudyNote(subject = "Biology", title = "Plants", content = "Photosynthesis", timestamp = 2, isCustom = true))
        assertEquals(listOf("Plants" to true, "Cells" to false), notes.next().map { it.title to it.isCustom })

        val cards = emissions(repository.getFlashcards("Physics"))
        assertEquals(emptyList<Flashcard>(), cards.next())
        repository.saveFlashcard(Flashcard(subject = "Physics", term = "Force", definition = "mass times acceleration"))
        val card = cards.next().single()
        repository.updateFlashcard(card.copy(isLearned = true))
        assertEquals(listOf(card.copy(isLearned = true)), cards.next())
        coroutineContext.cancelChildren()
    }

    @Test
    fun questionsAttemptsAndPendingQuestionsAreSavedAndReadBack() = runBlocking {
        val question = QuizQuestion(
            subject = "Physics", topic = "Motion", questionText = "What is the SI unit of force?",
            optionA = "Newton", optionB = "Joule", optionC = "Watt", optionD = "Pascal", correctAnswer = "A",
            explanation = "Force is measured in newtons.", examType = "WAEC", examYear = 2023
        )
        val summaries = emissions(repository.allQuizQuestions)
        assertEquals(0, summaries.next().size)
        repository.saveQuizQuestions(listOf(question, question.copy(questionText = "What is the SI unit of work?", examYear = 2024)))
        assertEquals(listOf(2023, 2024), summaries.next().map { it.examYear }.sorted())
        val stored = repository.getQuestionsForSubjectBoardAndYear("Physics", "WAEC", 2023).single()
        assertEquals(question.copy(id = stored.id), stored)
        repository.updateQuizQuestion(stored.copy(correctAnswer = "B", imageAsset = "force.png"))
        assertEquals(listOf("B" to "force.png"), repository.searchQuizQuestions("unit of force").map { it.correctAnswer to it.imageAsset })

        val attempts = emissions(repository.allAttempts)
        assertEquals(0, attempts.next().size)
        repository.saveAttempt(QuizAttempt(subject = "Physics", topic = "Motion", score = 7, totalQuestions = 10, timestamp = 1, userEmail = "ada@example.com"))
        attempts.next()
        repository.saveAttempt(QuizAttempt(subject = "Physics", topic = "Motion", score = 9, totalQuestions = 10, timestamp = 2, userEmail = "ada@example.com"))
        assertEquals(listOf(9, 7), attempts.next().map { it.score })

        val pending = emissions(repository.allPendingQuestions)
        assertEquals(0, pending.next().size)
        repository.savePendingQuestion(
            PendingQuestion(
                subject = "Physics", topic = "Motion", questionText = "What is the SI unit of power?",
                optionA = "Watt", optionB = "Joule", optionC = "Newton", optionD = "Volt", correctAnswer = "A",
                submittedByEmail = "ada@example.com", submittedByRole = "STUDENT"
            )
        )
        val saved = pending.next().single()
        assertEquals("pending" to "ada@example.com", saved.status to saved.submittedByEmail)
        repository.deletePendingQuestion(saved.id)
        assertEquals(0, pending.next().size)
        coroutineContext.cancelChildren()
    }
}
