/*
 * Holds a user's account details, defaulting to role USER, unverified, not premium, and an empty
 * string createdAt.
 */
package com.example.data.model

data class UserProfile(
    val id: String,
    val email: String,
    val displayName: String = "",
    val role: UserRole = UserRole.USER,
    val createdAt: String = "",
    val isVerified: Boolean = false,
    val isPremium: Boolean = false
)
