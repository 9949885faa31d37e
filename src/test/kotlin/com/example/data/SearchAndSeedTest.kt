/*
 * Checks offline search and the bundled seed questions under Robolectric. Search must tolerate
 * typos over an index rebuilt from notes, and seed JSON parsing must keep only complete questions
 * while filling in defaults. A fresh in-memory database backs each test.
 */
package com.example.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.database.SphereLearnDatabase
import com.example.data.model.SourceType
import com.example.data.model.StudyNote
import com.example.data.seed.SeedQuestionLoader
import com.example.search.OfflineSearchEngine
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchAndSeedTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: SphereLearnDatabase

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(context, SphereLearnDatabase::class.java).build()
    }

    @After
    fun close() = db.close()

    @Test
    fun offlineSearchFindsASavedNoteFromAMisspeltWord() = runBlocking {
        val engine = OfflineSearchEngine(db.searchDao())
        engine.rebuildSearchIndex(
            listOf(
                StudyNote(id = 1, subject = "Biology", title = "Photosynthesis in green plants", content = "Light energy becomes chemical energy."),
                StudyNote(id = 2, subject = "Biology", title = "Respiration in plants", content = "Glucose is broken down.")
            ),
            emptyList(),
            emptyList()
        )

        // "photosinthesis" is misspelt. The engine suggests the corrected query and returns only
        // the photosynthesis note, listed as a TOPIC.
        val result = engine.search("photosinthesis plants")

        assertEquals("photosynthesis plants", result.didYouMean)
        assertEquals(listOf(SourceType.TOPIC to "Photosynthesis in green plants"), result.items.map { it.type to it.fullTitle })
        // The shared word "plants" matches both notes.
        assertEquals(2, engine.search("plants").items.size)
    }

    /**
     * Builds one JSON object from pairs: strings are quoted and anything else goes in through
     * toString, so item("a" to "x", "n" to 2) gives {"a":"x","n":2}. Nothing is escaped, so values
     * must not contain quotes.
     */
    private fun item(vararg pairs: Pair<String, Any>) = pairs.joinToString(",", "{", "}") { (k, v) ->
        "\"$k\":" + if (v is String) "\"$v\"" else v.toString()
    }

    @Test
    fun seedLoaderKeepsCompleteQuestionsAndDropsTheRest() {
        // 80 characters, long enough to pass the check that "too short" fails.
        val explanation = "E".repeat(80)
        val options = arrayOf("optionA" to "1", "optionB" to "2", "optionC" to "3", "optionD" to "4")
        // Seven candidates, of which only the first two are complete. The rest fail on a short
        // explanation, a missing optionD, answer letter E, a theory marking guide that is too
        // short, or blank question text.
        val json = listOf(
            item("subject" to " ", "questionText" to "Good MCQ", *options, "correctAnswer" to "b", "explanation" to explanation, "examType" to " neco ", "examYear" to 2019),
            item("questionText" to "Good theory", "questionType" to "theory", "explanation" to explanation, "maxScore" to 0),
            item("questionText" to "Short explanation", *options, "correctAnswer" to "A", "explanation" to "too short"),
            item("questionText" to "Missing option", "optionA" to "1", "optionB" to "2", "optionC" to "3", "correctAnswer" to "A", "explanation" to explanation),
            item("questionText" to "Bad letter", *options, "correctAnswer" to "E", "explanation" to explanation),
            item("questionText" to "Theory with short guide", "questionType" to "THEORY", "markingGuide" to "2 for X", "explanation" to explanation),
            item("questionText" to " ", *options, "correctAnswer" to "A", "explanation" to explanation)
        ).joinToString(",", "[", "]")

        val questions = SeedQuestionLoader.parse(json)

        assertEquals(listOf("Good MCQ", "Good theory"), questions.map { it.questionText })
        val mcq = questions[0]
        // A blank subject becomes "General Study" and a missing topic becomes "General". The
        // answer letter is upper-cased, the exam type is trimmed and upper-cased, and the given
        // year is kept.
        assertEquals(listOf("General Study", "General", "B", "NECO", "2019"), listOf(mcq.subject, mcq.topic, mcq.correctAnswer, mcq.examType, mcq.examYear.toString()))
        val theory = questions[1]
        // The theory type is upper-cased to THEORY, and the explanation serves as the marking
        // guide when none is given. A maxScore of 0 is raised to 1, and the default exam type and
        // year are filled in.
        assertEquals(listOf("THEORY", explanation, "1", "WAEC", "2026"), listOf(theory.questionType, theory.markingGuide, theory.maxScore.toString(), theory.examType, theory.examYear.toString()))

        // The selection text is trimmed and matched without regard to case, which returns the two
        // bundled Physics questions.
        val bundled = SeedQuestionLoader.loadForSelection(context, " physics ", "waec", 2024)
        assertEquals(2, bundled.size)
        assertEquals(setOf("Physics"), bundled.map { it.subject }.toSet())
    }
}
