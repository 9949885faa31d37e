package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.database.IndexedDbUtility
import com.example.data.model.Flashcard
import com.example.data.model.StudyNote
import com.example.data.repository.StudyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class StudyViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = StudyRepository(application)

    private val _activeNoteSpec = MutableStateFlow<StudyNote?>(null)
    val indexedDb = IndexedDbUtility(application)
    private val _authUserId = MutableStateFlow<String?>(null)

    /**
     * Deletes a saved study note and triggers a cloud backup
     */
    fun deleteNote(id: Int) {
        viewModelScope.launch {
            repository.deleteNote(id)
            // Clears the active note only when it is the one deleted, so other deletions leave it
            // selected.
            if (_activeNoteSpec.value?.id == id) {
                _activeNoteSpec.value = null
            }
            // Back up the changed progress to the cloud
            backupProgressToCloud()
        }
    }

    /**
     * Creates a custom Flashcard manually
     */
    fun addCustomFlashcard(subject: String, term: String, definition: String) {
        viewModelScope.launch {
            addCustomFlashcardTask(subject, term, definition, this@StudyViewModel)
        }
    }

    /**
     * Toggles the mastered flag of a Flashcard
     */
    fun toggleFlashcardMastered(card: Flashcard) {
        viewModelScope.launch {
            toggleFlashcardMasteredTask(card, this@StudyViewModel)
        }
    }

    /**
     * Deletes flashcard
     */
    fun deleteFlashcard(id: Int) {
        viewModelScope.launch {
            // Delete from the repository
            repository.deleteFlashcard(id)
            // Remove from IndexedDB
            indexedDb.delete("flashcards", "flashcard_$id")
            // Remove the cloud copy in the background if logged in
            if (isUserLoggedIn()) {
                // Read once here so the cloud delete uses this user id even if it changes before
                // the IO job runs.
                val userId = _authUserId.value
                if (userId != null) {
                    // Launched as a separate child of viewModelScope, so the backup below does not
                    // wait for the cloud delete, and both are cancelled when the ViewModel is
                    // cleared.
                    viewModelScope.launch(Dispatchers.IO) {
                        deleteFlashcardCloudTask(this@StudyViewModel, userId, id)
                    }
                }
            }
            // Back up the changed progress to the cloud
            backupProgressToCloud()
        }
    }

    /**
     * Runs the unified RAG search on the default dispatcher
     */
    suspend fun performUnifiedRagSearch(query: String, subjectFilter: String): String {
        // Callers suspend until the search returns, while the work itself runs off the main
        // thread.
        return withContext(Dispatchers.Default) {
            performUnifiedRagSearchTask(query, this@StudyViewModel, subjectFilter)
        }
    }
}
