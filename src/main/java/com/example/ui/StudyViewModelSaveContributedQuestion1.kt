package com.example.ui

import android.util.Log
import com.example.data.api.SupabaseAuth
import com.example.data.model.QuizQuestion

/**
 * Saves to Supabase when configured, otherwise locally. A rejected remote insert falls back to the
 * local database. Any exception is logged and swallowed.
 */
suspend fun StudyViewModel.saveContributedQuestion(question: QuizQuestion) {
    try {
        if (SupabaseAuth.isConfigured()) {
            val payload = mutableMapOf<String, Any?>(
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
            // Only a non-null image adds the image_asset key, so a null leaves it out of the
            // payload.
            question.imageAsset?.let { payload["image_asset"] = it }
            
            val success = SupabaseAuth.insertQuizQuestionRemote(payload)
            if (success) {
                Log.d("StudyViewModel", "Successfully saved new question to Supabase.")
                // On remote success there is no local save. The question reaches the app through
                // this sync.
                syncQuestionsWithSupabase()
            } else {
                Log.e("StudyViewModel", "Failed to save to Supabase, falling back to local database.")
                repository.saveQuizQuestion(question)
                refreshCustomQuestions()
                loadAllQuestions()
            }
        } else {
            repository.saveQuizQuestion(question)
            Log.d("StudyViewModel", "Successfully saved contributed question: ${question.questionText}")
            refreshCustomQuestions()
            loadAllQuestions()
        }
        
        // Append to current active quiz if matches current subject
        val activeTopic = quizTopic.value
        // An empty topic means no quiz is active. The "Custom" topic accepts any subject.
        if (activeTopic.isNotEmpty() && (question.subject.equals(activeTopic, ignoreCase = true) || activeTopic.equals("Custom", ignoreCase = true))) {
            _quizQuestions.value = _quizQuestions.value + question
        }
    } catch (e: Exception) {
        // An exception from the remote insert skips the local fallback and the quiz append.
        Log.e("StudyViewModel", "Error saving contributed question: ${e.message}", e)
    }
}
