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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), SphereLearnDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        repository = StudyRepository(db.studyDao(), db.searchDao())
    }

    @After
    fun close() = db.close()

    @Test
    fun notesAndFlashcardsAreSavedAndTheirFlowsReEmitOnChange() = runBlocking {
        assertEquals(emptyList<StudyNote>(), repository.allNotes.first())
        repository.saveNote(StudyNote(subject = "Biology", title = "Cells", content = "Mitosis", timestamp = 1))
        repository.saveNote(StudyNote(subject = "Biology", title = "Plants", content = "Photosynthesis", timestamp = 2))
        assertEquals(listOf("Plants", "Cells"), repository.allNotes.first().map { it.title })

        repository.saveFlashcard(Flashcard(subject = "Physics", term = "Force", definition = "ma"))
        val card = repository.allFlashcards.first().single()
        repository.updateFlashcard(card.copy(isLearned = true))
        assertTrue(withTimeout(5_000) { repository.getFlashcards("Physics").first { cards -> cards.single().isLearned } }.isNotEmpty())
    }
}
