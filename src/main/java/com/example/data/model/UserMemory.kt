package com.example.data.model

import java.util.UUID

/**
 * A single fact remembered about a user, with keywords for lookup.
 */
data class UserMemory(
    val id: String = UUID.randomUUID().toString(),
    val userId: String,
    val category: String,
    val fact: String,
    val keywords: String,
    val createdAt: Long = System.currentTimeMillis(),
    val lastUsedAt: Long = createdAt
)
