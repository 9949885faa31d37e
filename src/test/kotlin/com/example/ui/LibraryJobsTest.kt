/*
 * Drives the study library against the real local database: the bundled textbook at first and
 * later starts, an uploaded textbook indexed into its own tutor thread, offline textbook answers,
 * notes, flashcards and offline search. Indexing, database writes and generation finish
 * asynchronously, so each test starts an action and then waits with awaitUntil for the state it
 * exposes. restart shows what survives a new start. The search test advances the main looper's
 * clock by hand to get past the input debounce.
 */
package com.example.ui

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Notes, flashcards, the textbook and offline search, through the ViewModel and the real database. */
class LibraryJobsTest : ViewModelTestBase() {
    @Test
    fun bundledTextbookIsInstalledAtFirstStartRestoredAtTheNextAndUnmounted() {
        awaitStartUp()
        val titles = vm.chatThreads.value.map { it.title }
        // The textbook in place at start-up has its own tutor thread beside the general chat.
        assertTrue(titles.toString(), "General Study Chat" in titles)
        assertTrue(titles.toString(), titles.any { it.startsWith("Tutor: Precalculus") })
        val chunks = vm.pipelineChunks.value
        assertTrue(chunks.isNotEmpty())
        assertFalse(vm.isUserLoggedIn())
        // A signed-out user starts with 600 free questions.
        assertEquals(600, vm.freeQuestionsRemaining.value)

        restart()
        // After restart the chunks must equal the first run's exactly, and the formulas must come
        // back as well.
        awaitUntil("the restored textbook") { vm.pipelineChunks.value == chunks && vm.pipelineFormulas.value.isNotEmpty() }
        assertTrue(vm.pipelineStats.value!!.getValue("Filename").startsWith("Precalculus"))

        vm.unmountTextbook()
        awaitUntil("the unmounted textbook") { vm.pipelineStats.value == null && vm.pipelineChunks.value.isEmpty() }
        // Unmounting also deletes the stored chunk record, not only the state on screen.
        assertNull(runBlocking { repository.getRecord("textbook_store", "chunks") })
    }

    @Test
    fun uploadedTextbookIsIndexedIntoItsOwnTutorThreadAndReExtracted() {
        awaitStartUp()
        // Clears any tutor navigation pending from start-up, so the flag awaited below can only
        // come from this upload.
        vm.clearNavigateToTutor()
        // One chapter, one section, one display formula in $$ delimiters and one markdown table,
        // padded by 60 repeats of a sentence so the text spans two chunks.
        val text = "Chapter 1: Waves\n\nSection 1.1: Speed\nA wave's speed is its frequency times its wavelength.\n" +
            "\$\$v = f \\lambda\$\$\n| Wave | Speed |\n|---|---|\n| Sound | 340 m/s |\n\n" + "Waves carry energy. ".repeat(60)
        vm.processTextbookFile("waves.txt", text.toByteArray())
        awaitUntil("the indexed upload") { vm.pipelineStats.value?.get("Filename") == "waves.txt" && vm.shouldNavigateToTutor.value }
        val stats = vm.pipelineStats.value!!
        assertEquals(listOf("1", "1", "1", "2"), listOf("Chapters", "Sections", "Tables", "Chunks").map { stats.getValue(it) })
        // The display formula keeps its LaTeX without the $$ delimiters.
        assertEquals("v = f \\lambda", vm.pipelineFormulas.value.first { it.isDisplayMath }.latex)
        // The upload opens a new thread and makes it active, with a single message naming the
        // file.
        val thread = vm.chatThreads.value.single { it.id == vm.activeThreadId.value }
        assertEquals("Tutor: waves.txt", thread.title)
        assertTrue(thread.messages.single().text.contains("indexed your textbook: **waves.txt**"))

        // Re-extracting the same text with the arguments 400 and 100 yields five chunks.
        vm.retryTextbookExtraction(400, 100)
        awaitUntil("the re-extraction") { vm.pipelineStats.value?.get("Chunks") == "5" && !vm.isPipelineRunning.value }
        // The re-extraction keeps the file name.
        assertEquals("waves.txt", vm.pipelineStats.value!!.getValue("Filename"))

        // A chunk cut at a sentence end is still overlapped by the next, so no text between is lost.
        vm.processTextbookFile("light.txt", ("Refraction bends light. ".repeat(25) + "as Snell found " + "lenses focus rays ".repeat(40)).toByteArray())
        awaitUntil("the second upload") { vm.pipelineStats.value?.get("Filename") == "light.txt" && !vm.isPipelineRunning.value }
        // Snell sits where the two repeated blocks meet, which is near a cut. Finding it in some
        // chunk shows that text was kept.
        assertTrue(vm.pipelineChunks.value.any { "Snell" in it.text })
    }

    @Test
    fun indexedTextbookAnswersAQuestionOfflineWithItsSource() {
        awaitStartUp()
        vm.queryTextbookOffline("How do I solve a quadratic equation?")
        awaitUntil("the answer") { vm.textbookQaHistory.value.isNotEmpty() && !vm.textbookQaLoading.value }
        // single also asserts that the history holds just this one answer.
        val answer = vm.textbookQaHistory.value.single()
        assertTrue(answer.isFound)
        // With no model loaded the passage itself answers, under the chapter it comes from.
        assertTrue(answer.answer, answer.answer.contains("quadratic formula"))
        assertTrue(answer.matchedChapter, answer.matchedChapter.startsWith("Chapter 1: Fundamentals"))
        // The answer ends with its source page in parentheses, matching sourcePage.
        assertTrue(answer.answer.endsWith("(Page ${answer.sourcePage})"))
        vm.clearTextbookQaHistory()
        // Clearing takes effect at once, with no wait.
        assertTrue(vm.textbookQaHistory.value.isEmpty())
    }

    @Test
    fun notesAreAddedViewedAndDeleted() {
        vm.addCustomNote("Physics", "Ohm's law", "V = IR")
        awaitUntil("the note") { vm.allNotes.value.any { it.title == "Ohm's law" && it.isCustom } }
        val note = vm.allNotes.value.single { it.isCustom }
        vm.viewNoteDetail(note)
        // Viewing a note makes it the active note.
        assertEquals(note, vm.activeNoteSpec.value)

        vm.deleteNote(note.id)
        awaitUntil("the deleted note") { vm.allNotes.value.none { it.isCustom } }
        // Deleting the active note also clears activeNoteSpec.
        assertNull(vm.activeNoteSpec.value)
    }

    @Test
    fun aiStudyNotesAreGeneratedAndKept() {
        vm.generateAiNotes("Photosynthesis", "Biology")
        // Waits for loading to end and for the note to be saved under the AI Guide title.
        awaitUntil("the generated note") { !vm.aiGeneratorLoading.value && vm.allNotes.value.any { it.title == "AI Guide: Photosynthesis" } }
        val note = vm.activeNoteSpec.value!!
        // The note opens as saved, with its row id, so it can be deleted.
        assertEquals(vm.allNotes.value.single { it.title == "AI Guide: Photosynthesis" }, note)
        assertEquals("AI Guide: Photosynthesis" to "Biology", note.title to note.subject)
        assertTrue(note.content.contains("photosynthesis", ignoreCase = true))
    }

    @Test
    fun flashcardsAreAddedMasteredAndDeleted() {
        vm.addCustomFlashcard("Physics", "Ohm", "The unit of resistance")
        awaitUntil("the card") { vm.allFlashcards.value.any { it.term == "Ohm" && it.isCustom } }
        val card = vm.allFlashcards.value.single { it.term == "Ohm" }
        // Toggling sets isLearned on the stored card, which is seen once the write lands.
        vm.toggleFlashcardMastered(card)
        awaitUntil("the mastered card") { vm.allFlashcards.value.single { it.id == card.id }.isLearned }

        vm.deleteFlashcard(card.id)
        awaitUntil("the deleted card") { vm.allFlashcards.value.none { it.id == card.id } }
    }

    @Test
    fun aiFlashcardsAreGeneratedForATopic() {
        vm.generateFlashcards("Photosynthesis", "Biology")
        awaitUntil("the generated cards") { !vm.aiFlashcardLoading.value && vm.allFlashcards.value.isNotEmpty() }
        // Every generated card is filed under the requested subject, with a non-blank term and
        // definition.
        assertTrue(vm.allFlashcards.value.all { it.subject == "Biology" && it.term.isNotBlank() && it.definition.isNotBlank() })
    }

    @Test
    fun flashcardsAreStudiedForwardBackAndFlipped() {
        vm.flipCard()
        assertTrue(vm.isCardFlipped.value)
        vm.nextFlashcard(3)
        // Moving to the next card also turns it back to the front.
        assertEquals(1 to false, vm.currentCardIndex.value to vm.isCardFlipped.value)
        vm.nextFlashcard(3)
        // nextFlashcard takes the deck size and wraps around: with 3 cards it goes 0 to 1, 1 to 2,
        // then 2 back to 0.
        vm.nextFlashcard(3)
        assertEquals(0, vm.currentCardIndex.value)
        // prevFlashcard wraps the other way: from 0 with 3 cards it goes to 2.
        vm.prevFlashcard(3)
        assertEquals(2, vm.currentCardIndex.value)
    }

    @Test
    fun offlineSearchFindsNotesCardsAndQuestionsWithSuggestions() {
        // Asked again, once each answer is in, until the index gives the expected count; each
        // query first waits out the 300 ms debounce.
        fun search(query: String, found: Int) = awaitUntil("$found results for $query") {
            val state = vm.searchUiState.value
            // A search still in flight is not judged.
            if (state.isSearching) return@awaitUntil false
            // Both the query and the count must match, so results left over from an earlier query
            // do not pass.
            if (state.query == query && state.results.items.size == found) return@awaitUntil true
            // Otherwise it reissues the query and advances the main looper by 300 ms so the
            // debounced search runs.
            vm.onSearchQueryChanged(query)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            false
        }
        // Saved before the ViewModel's start-up index is built, so that index holds it.
        saveQuestions(question("Which process makes glucose by photosynthesis?", "A", subject = "Biology"))
        search("glucose", 1)

        vm.addCustomNote("Biology", "Photosynthesis in plants", "Light becomes chemical energy.")
        vm.addCustomFlashcard("Biology", "Chlorophyll", "The pigment that traps light for photosynthesis")
        awaitUntil("the note and card") { vm.allNotes.value.any { it.isCustom } && vm.allFlashcards.value.any { it.isCustom } }
        // The note and card were added after the index was built, so a rebuild is needed before
        // they can be found.
        vm.triggerSearchIndexRebuild()
        // The misspelt query still finds the note, the card and the question: three in all.
        search("photosinthesis", 3)
        // The corrected spelling is offered as didYouMean.
        assertEquals("photosynthesis", vm.searchUiState.value.results.didYouMean)
        vm.onSearchQueryChanged("chlo")
        // Suggestions are read right after typing, with no wait. Only the card's term begins with
        // the prefix, and it comes back in lower case.
        assertEquals(listOf("chlorophyll"), vm.searchUiState.value.suggestions)
    }
}
