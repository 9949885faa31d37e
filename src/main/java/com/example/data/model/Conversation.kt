/*
 * Stores one chat conversation per user, with title, timestamps and an active flag.
 */
package com.example.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * userId is indexed because conversation queries filter on it.
 */
@Entity(tableName = "conversations")
data class Conversation(
    @PrimaryKey
    val id: String,
    @ColumnInfo(index = true)
    val userId: String,
    val title: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isActive: Boolean = true
)
