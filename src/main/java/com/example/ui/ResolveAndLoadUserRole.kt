package com.example.ui

import android.util.Log

import com.example.data.api.SupabaseAuth
import com.example.data.model.UserRole

internal suspend fun StudyViewModel.resolveAndLoadUserRole(email: String) {
    // Normalized so the guest and admin checks ignore case and surrounding spaces.
    val effectiveEmail = email.trim().lowercase()
    
    // A blank or guest email always gets USER without any network call.
    if (effectiveEmail.isBlank() || effectiveEmail == "guest@app.example") {
        _currentUserRole.value = UserRole.USER
        prefs.edit().putString("auth_user_role", UserRole.USER.value).apply()
        return
    }
    
    // Default administrator overrides
    if (StudyViewModel.INITIAL_ADMIN_EMAILS.contains(effectiveEmail)) {
        _currentUserRole.value = UserRole.ADMIN
        prefs.edit().putString("auth_user_role", UserRole.ADMIN.value).apply()
        return
    }
    
    // Attempt to load the role from the authenticated profile
    var roleToAssign: UserRole? = null
    // Missing configuration, token or user id, a null role or an exception leaves roleToAssign
    // null, so USER is used.
    if (SupabaseAuth.isConfigured()) {
        try {
            val token = _authAccessToken.value
            val userId = _authUserId.value
            if (!token.isNullOrBlank() && !userId.isNullOrBlank()) {
                val roleStr = SupabaseAuth.getOwnRole(token, userId)
                if (roleStr != null) {
                    roleToAssign = UserRole.fromString(roleStr)
                }
            }
        } catch (e: Exception) {
            Log.e("StudyViewModel", "Error fetching authenticated profile role: ${e.message}")
        }
    }
    
    val resolvedRole = roleToAssign ?: UserRole.USER
    _currentUserRole.value = resolvedRole
    // Every branch writes the resolved role to prefs under auth_user_role.
    prefs.edit().putString("auth_user_role", resolvedRole.value).apply()
}
