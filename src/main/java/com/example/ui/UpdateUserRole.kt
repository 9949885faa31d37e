package com.example.ui

import com.example.data.api.SupabaseAuth
import com.example.data.model.UserRole

suspend fun StudyViewModel.updateUserRole(
    targetEmail: String,
    newRole: UserRole,
    onResult: (Boolean) -> Unit
) {
    val cleanEmail = targetEmail.trim().lowercase()
    // Changing your own role updates the in-memory role and saved preference regardless of the
    // remote result.
    if (cleanEmail.equals(_authUserEmail.value, ignoreCase = true)) {
        _currentUserRole.value = newRole
        prefs.edit().putString("auth_user_role", newRole.value).apply()
    }

    // Reported as success when Supabase isn't configured.
    var success = true
    if (SupabaseAuth.isConfigured()) {
        val res = SupabaseAuth.updateUserRoleRemote(cleanEmail, newRole.value)
        success = res
    }

    loadAllUserProfiles()
    onResult(success)
}
