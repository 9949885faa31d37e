package com.example.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun StudyViewModel.deleteQuizQuestion(id: Int) {
        viewModelScope.launch {
            try {
                // 1. Delete from Supabase if configured
                if (com.example.data.api.SupabaseAuth.isConfigured()) {
                    val success = com.example.data.api.SupabaseAuth.deleteQuizQuestionRemote(id)
                    if (success) {
                        android.util.Log.d("StudyViewModel", "Successfully deleted question from Supabase.")
                    } else {
                        // A failed remote delete does not stop the local delete below.
                        android.util.Log.e("StudyViewModel", "Failed to delete from Supabase, deleting locally.")
                    }
                }

                // 2. Delete locally
                repository.deleteQuizQuestion(id)
                
                // 3. Reload global lists
                loadAllQuestions()
                refreshCustomQuestions()

                // 4. Update active quiz list and progress
                val currentQuiz = _quizQuestions.value
                val updatedQuiz = currentQuiz.filter { it.id != id }
                
                // A size change means the deleted question was in the active quiz. Otherwise the
                // quiz state is left alone.
                if (updatedQuiz.size != currentQuiz.size) {
                    _quizQuestions.value = updatedQuiz
                    // If current index is out of bounds or the quiz is empty, update progress
                    val currentIndex = _currentQuizIndex.value
                    // Removing the last question ends the quiz.
                    if (updatedQuiz.isEmpty()) {
                        _quizFinishedState.value = true
                    } else if (currentIndex >= updatedQuiz.size) {
                        // The index is clamped to the last question. For example, with 5 questions
                        // at index 4, deleting one leaves size 4, so the index becomes 3.
                        _currentQuizIndex.value = updatedQuiz.size - 1
                    }
                }
            } catch (e: Exception) {
                // Any exception is logged and swallowed, and the remaining steps are skipped.
                android.util.Log.e("StudyViewModel", "Error deleting quiz question: ${e.message}", e)
            }
        }
    }
