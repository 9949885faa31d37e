package com.example.ui

import androidx.lifecycle.viewModelScope
import com.example.data.model.PendingQuestion
import com.example.data.model.QuizQuestion
import kotlinx.coroutines.launch

// Approves a pending question: saves it as a regular quiz question, then removes it from the pending list
fun StudyViewModel.approvePendingQuestion(pending: PendingQuestion) {
        viewModelScope.launch {
            val questionObj = QuizQuestion(
                subject = pending.subject,
                topic = pending.topic,
                questionText = pending.questionText,
                optionA = pending.optionA,
                optionB = pending.optionB,
                optionC = pending.optionC,
                optionD = pending.optionD,
                correctAnswer = pending.correctAnswer,
                explanation = pending.explanation,
                examType = pending.examType,
                examYear = pending.examYear
            )
            // Saved before the pending row is deleted, so if saving throws, the coroutine stops
            // and the pending question is kept. The pending id is not passed to the new question.
            repository.saveQuizQuestions(listOf(questionObj))
            repository.deletePendingQuestion(pending.id)
            _statusNotificationMessage.value = "Question approved and mirrored into the main app database!"
            loadAllQuestions()
        }
    }
