package com.example.ui

import com.example.data.api.LocalBrainInferenceEngine
import com.example.search.OfflineTextbookEngine

internal suspend fun StudyViewModel.queryLocalBrainAi(question: String, subject: String) {
    val brainResult = LocalBrainInferenceEngine.generateInferenceResponse(question, subject)
    // The brain result is mapped into a textbook answer so it joins the same Q&A history.
    // responseText fills both answer and explanation.
    val answer = OfflineTextbookEngine.AnswerResult(
        query = brainResult.query,
        answer = brainResult.responseText,
        confidence = brainResult.confidenceScore,
        matchedChapter = brainResult.sourceBrainFile,
        matchedTopic = brainResult.matchedTopic,
        matchedSubject = brainResult.matchedSubject,
        explanation = brainResult.responseText,
        null,
        null,
        isFound = brainResult.isBrainMatchFound
    )
    // A new list is assigned so the state value changes. Loading clears only after the answer is
    // added.
    _textbookQaHistory.value = _textbookQaHistory.value + answer
    _textbookQaLoading.value = false
}
