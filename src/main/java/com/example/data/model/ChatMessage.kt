/*
 * Stores one chat message per row; each message gets a random UUID key and the current time unless
 * these are supplied.
 */
package com.example.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Queries filter on userId and sessionId; messages with no session are saved under "default".
 */
@Entity(tableName = "chat_messages")
data class ChatMessage(
    val sender: String,
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "sessionId")
    val sessionId: String = "default",
    @ColumnInfo(name = "userId", index = true)
    val userId: String = "local_guest",
    @ColumnInfo(name = "messageIndex")
    val messageIndex: Long = 0L,
    @PrimaryKey
    val id: String = UUID.randomUUID().toString()
)
