/*
 * Holds a titled message list; timestamp defaults to construction time in epoch milliseconds.
 */
package com.example.ui

import com.example.data.model.ChatMessage

data class ChatThread(
    val id: String,
    val title: String,
    val messages: List<ChatMessage> = emptyList(),
    val timestamp: Long = System.currentTimeMillis()
)
