package com.example.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * The ObjectRef shares the accumulated text with the caller, so the caller still has it after
 * collection.
 */
class StudyViewModelSendChatMessage13<T>(
    val currentTutorText: Ref.ObjectRef<String>,
    val viewModel: StudyViewModel,
    val tutorMsgId: String
) : FlowCollector<String> {
    // Appends each streamed chunk to the tutor message and republishes it
    override suspend fun emit(value: String) {
        // Each chunk is appended, so "Hel" then "lo" shows "Hello".
        currentTutorText.element = currentTutorText.element + value
        viewModel._chatHistory.value =
            viewModel._chatHistory.value.map { item ->
                if (item.id == tutorMsgId) item.copy(content = currentTutorText.element) else item
            }
        viewModel._aiTutorState.value =
            AiTutorState.Success(currentTutorText.element)
    }
}
