package com.example.ui

import kotlin.text.Charsets

suspend fun importPastQuestions(
    fileBytes: ByteArray,
    lowerName: String,
    model: StudyViewModel,
    fileName: String
) {
    try {
        var rawJson = String(fileBytes, Charsets.UTF_8)
        // Only .txt names are converted to a JSON array; other files are read as JSON.
        if (lowerName.endsWith(".txt")) {
            val array = model.convertTxtToJsonArray(rawJson)
            rawJson = array.toString()
        }

        model._parsingQuestionsProgress.value = 0.5f
        // Drops only the last extension: "physics.v2.json" gives "physics.v2".
        val subjectHint = fileName.substringBeforeLast('.')

        model.importCustomJsonQuestions(
            jsonText = rawJson,
            source = "Custom",
            difficulty = "Imported",
            timerSeconds = 0,
            subjectHint = subjectHint,
            onSuccess = {
                model._parsingQuestionsProgress.value = 1.0f
                model._isParsingQuestions.value = false
            },
            onError = { err ->
                model._parsingQuestionsError.value = err
                model._isParsingQuestions.value = false
            }
        )

    } catch (e: Exception) {
        // Any thrown exception stops parsing; a null message gets the default text.
        model._parsingQuestionsError.value = e.message ?: "Failed to parse questions"
        model._isParsingQuestions.value = false
        android.util.Log.e("StudyViewModel", "Offline question import failed", e)
    }
}
