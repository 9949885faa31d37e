package com.example.ui

import android.util.Log

import com.example.data.api.SupabaseAuth
import com.example.data.api.SupabaseSessionRefreshException

internal suspend fun StudyViewModel.restoreSupabaseSession(refreshToken: String) {
    try {
        val refreshed = SupabaseAuth.refreshSession(refreshToken)
        // Missing user fields fall back to the stored id and email. The access token has no
        // fallback.
        val restoredId = refreshed.user?.id ?: _authUserId.value
        val restoredEmail = refreshed.user?.email ?: _authUserEmail.value
        val restoredToken = refreshed.accessToken

        if (restoredId.isNullOrBlank() || restoredEmail.isNullOrBlank() || restoredToken.isNullOrBlank()) {
            clearExpiredLocalSession()
            _authError.value = "Your sign-in session expired. Please sign in again."
            return
        }

        // The session is saved and data synced only for a confirmed email. Otherwise verification
        // is required.
        if (refreshed.user?.emailConfirmedAt?.isNotBlank() == true) {
            markEmailVerified()
            saveSession(
                email = restoredEmail,
                id = restoredId,
                token = restoredToken,
                refresh = refreshed.refreshToken ?: refreshToken,
                name = _authDisplayName.value
            )
            syncSupabaseData()
        } else {
            markEmailVerificationRequired(restoredEmail, restoredId)
        }
    } catch (error: SupabaseSessionRefreshException) {
        // A 4xx status means the refresh token was rejected, so the local session is cleared.
        // Other statuses and exceptions keep it.
        if (error.statusCode in 400..499) {
            Log.w("StudyViewModel", "Supabase refresh token was rejected; signing out locally", error)
            clearExpiredLocalSession()
            _authError.value = "Your sign-in session expired. Please sign in again."
        } else {
            Log.w("StudyViewModel", "Supabase session refresh is temporarily unavailable; keeping the local session", error)
        }
    } catch (error: Exception) {
        Log.w("StudyViewModel", "Supabase session refresh deferred; keeping the local session", error)
    } finally {
        // Runs on every exit, including the early return, so another refresh can start.
        sessionRefreshInProgress = false
    }
}
