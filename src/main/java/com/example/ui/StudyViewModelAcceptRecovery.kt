package com.example.ui

import com.example.data.api.SupabaseAuth

internal class StudyViewModelAcceptRecovery(
    private val accessToken: String,
    private val refreshToken: String?,
    private val model: StudyViewModel,
) {
    /**
     * The access token is checked by fetching its user. A missing user or blank email rejects the
     * link, and no session is saved.
     */
    suspend fun run() {
        val user = SupabaseAuth.getCurrentUser(accessToken)
        val email = user?.email
        if (user == null || email.isNullOrBlank()) {
            model._authError.value = "This recovery link is invalid or expired. Request a new one."
            return
        }

        model.saveSession(
            email,
            user.id,
            accessToken,
            refreshToken,
            model._authDisplayName.value,
        )
        // Set only once the session is saved.
        model._passwordRecoveryActive.value = true
        model._authError.value = null
    }
}
