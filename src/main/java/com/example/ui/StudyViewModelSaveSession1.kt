package com.example.ui

import android.util.Log
import com.example.data.api.SupabaseAuth

suspend fun StudyViewModel.saveSession(token: String, userId: String, email: String, displayName: String?) {
    // Register basic profile details, falling back to the e-mail's local part as name
    val syncName = displayName ?: email.substringBefore("@")
    val profileOk = SupabaseAuth.ensureUserProfile(token, userId, email, syncName)
    // A rejected profile is only logged, and the session is not undone.
    if (!profileOk) {
        Log.w("StudyViewModel", "Authenticated but profile synchronization was not accepted")
    }
}
