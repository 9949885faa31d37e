package com.example.ui

import com.example.data.api.SupabaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StudyViewModel.pushUserPremium(
    token: String,
    userId: String,
    active: Boolean,
    adminEmail: String,
    onComplete: (Boolean) -> Unit
) {

    val result = SupabaseAuth.updateUserPremium(token, userId, active, adminEmail)
    // The network call runs in the caller's context; the state updates and the callback run on the
    // main dispatcher.
    withContext(Dispatchers.Main) {
        applyUserPremiumResult(result, userId, active, onComplete)

    }
}
