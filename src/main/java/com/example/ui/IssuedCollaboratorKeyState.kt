/*
 * Immutable value describing one issued collaborator key; the term start and end default to empty
 * strings when they are not given.
 */
package com.example.ui

data class IssuedCollaboratorKeyState(
    val displayName: String,
    val collaboratorEmail: String,
    val referralKey: String,
    val referralKeyHint: String,
    val status: String,
    val termStart: String = "",
    val termEnd: String = ""
)
