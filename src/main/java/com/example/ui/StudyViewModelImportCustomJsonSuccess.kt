package com.example.ui

import com.example.data.model.QuizQuestion

internal suspend fun reportImportSuccess(onSuccess: (Int) -> Unit, parsedList: List<QuizQuestion>) {
    // Only the number of parsed questions reaches the caller.
    onSuccess(parsedList.size)
}
