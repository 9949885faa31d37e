package com.example.ui

import com.example.data.model.QuizQuestion

suspend fun StudyViewModel.editAndApprovePendingQuestion(
    subject: String, topic: String, questionText: String,
    optionA: String, optionB: String, optionC: String, optionD: String,
    correctAnswer: String, explanation: String, examType: String, examYear: Int, pendingId: Int
) {
    val editedApprovedQuestion = QuizQuestion(
        subject = subject,
        topic = topic,
        question = questionText,
        optionA = optionA,
        optionB = optionB,
        optionC = optionC,
        optionD = optionD,
        correctAnswer = correctAnswer,
        explanation = explanation,
        examType = examType,
        examYear = examYear
    )
    // The edited question is saved before the pending row is deleted, so a failure in between
    // keeps the question in both places instead of losing it.
    repository.saveQuizQuestions(listOf(editedApprovedQuestion))
    repository.deletePendingQuestion(pendingId)
    _statusNotificationMessage.value = "Question edited, approved, and mirrored into the main app database!"
    // Reloads so the newly approved question shows up in the loaded list.
    loadAllQuestions()
}
