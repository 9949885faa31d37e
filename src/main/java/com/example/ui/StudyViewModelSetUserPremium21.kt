package com.example.ui

import com.example.data.api.SupabaseActionResult
import kotlinx.coroutines.flow.update

internal fun StudyViewModel.applyUserPremiumResult(result: SupabaseActionResult, userId: String, active: Boolean, onComplete: (Boolean) -> Unit) {
    if (result.error == null) {
        // Update the cached collaborator accounts with the new premium flag
        _collaboratorAccounts.update { accounts ->
            accounts.map { acc -> if (acc.userId == userId) acc.copy(isPremium = active) else acc }
        }
        
        // Sync with local Premium State if it's the current user
        if (userId == _authUserId.value) {
            // Only the signed-in user's own premium state follows the change; other users change
            // only in the cached account list.
            setPremiumState(active)
        }
        onComplete(true)
    } else {
        // On failure the cached accounts stay unchanged and the error is shown through _authError.
        _authError.value = result.error
        onComplete(false)
    }
}
