/*
 * Holds one admin referral row: collaborator identity, key hint, status and two signup counts.
 */
package com.example.ui

data class AdminReferralRowState(
    val collaboratorId: String,
    val displayName: String,
    val referralKeyHint: String,
    val status: String,
    val totalSignups: Int,
    val overallSignups: Int,
)
