package com.example.ui

import com.example.data.api.SupabaseAuth
import com.example.data.model.UserProfile
import kotlinx.coroutines.flow.update

suspend fun StudyViewModel.updateUserVerification(token: String, user: UserProfile, verified: Boolean) {
    // Any non-null result counts as success and only then flips isVerified for the matching
    // profile; null sets the error instead.
    SupabaseAuth.setUserVerification(token, user.id, verified)
        ?.let { _ ->
            _allUserProfiles.update { profiles ->
                profiles.map { profile -> if (profile.id == user.id) profile.copy(isVerified = verified) else profile }
            }
        }
        ?: run { _authError.value = "Could not update verification status. Apply the verification migration." }
}
