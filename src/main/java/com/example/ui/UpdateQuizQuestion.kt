package com.example.ui

import android.util.Log
import com.example.data.api.SupabaseAuth
import com.example.data.model.QuizQuestion

suspend fun StudyViewModel.updateQuizQuestion(question: QuizQuestion) {
    try {
        // Without Supabase configured, the edit is applied locally only.
        if (SupabaseAuth.isConfigured()) {
            val dataMap = mutableMapOf<String, Any>(
                "subject" to question.subject,
                "topic" to question.topic,
                "exam_type" to question.examType,
                "exam_year" to question.examYear,
                "question_text" to question.questionText,
                "option_a" to question.optionA,
                "option_b" to question.optionB,
                "option_c" to question.optionC,
                "option_d" to question.optionD,
                "correct_answer" to question.correctAnswer,
                "explanation" to question.explanation
            )
            // The map holds only non-null values, so image_asset is added only when present.
            question.imageAsset?.let {
                dataMap["image_asset"] = it
            }

            val success = SupabaseAuth.updateQuizQuestionRemote(
                questionId = question.id,
                updatedData = dataMap
            )
            if (success) {
                Log.d("StudyViewModel", "Successfully updated question on Supabase.")
            } else {
                // A failed remote update is only logged; the local update below still runs.
                Log.e("StudyViewModel", "Failed to update on Supabase, updating locally.")
            }
        }

        // update locally
        repository.updateQuizQuestion(question)
        loadAllQuestions()
        refreshCustomQuestions()

        // Replace the edited question in the active quiz list
        _quizQuestions.value = _quizQuestions.value.map {
            if (it.id == question.id) question else it
        }
    } catch (e: Exception) {
        // Any exception, remote or local, skips the remaining steps and is only logged.
        Log.e("StudyViewModel", "Error updating quiz question: ${e.message}", e)
    }
}
