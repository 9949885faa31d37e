package com.example.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.example.data.sync.ProgressSyncScheduler
import kotlinx.coroutines.launch

fun StudyViewModel.deleteFlashcard(userId: String, id: Int) {
        viewModelScope.launch {
            // The deletion is recorded locally first, so the sync enqueued next can find it.
            localProgressStore.recordFlashcardDeleted(userId, id.toString(), "Unknown")
            ProgressSyncScheduler.enqueue(getApplication<Application>())
        }
    }
