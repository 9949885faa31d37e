/*
 * Describes a user account with collaborator, verified and premium flags; the last two default
 * false.
 */
package com.example.ui

data class CollaboratorAccountCandidate(
    val userId: String,
    val email: String,
    val displayName: String,
    val alreadyCollaborator: Boolean,
    val verified: Boolean = false,
    val isPremium: Boolean = false
)
