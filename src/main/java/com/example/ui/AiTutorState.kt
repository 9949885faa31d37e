/*
 * Models the tutor's state as exactly one of idle, loading, response text or error message.
 */
package com.example.ui

sealed interface AiTutorState {
    object Idle : AiTutorState
    object Loading : AiTutorState
    data class Success(val response: String) : AiTutorState
    data class Error(val message: String) : AiTutorState
}
