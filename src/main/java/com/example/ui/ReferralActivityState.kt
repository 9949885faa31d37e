/*
 * Immutable value recording one referred user and its source; the attribution time is held as a
 * plain string, not a date type.
 */
package com.example.ui

data class ReferralActivityState(
    val referredUserId: String,
    val referredEmail: String,
    val sourceApp: String,
    val attributedAt: String
)
