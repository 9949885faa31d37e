package com.example.ui

import com.example.data.api.PostHogAnalytics
import com.example.data.api.SupabaseAuth
import kotlinx.coroutines.flow.update

internal suspend fun StudyViewModel.runCollaboratorVerification(
    accessToken: String,
    targetUserId: String
) {
    val result = SupabaseAuth.setUserVerificationResult(accessToken, targetUserId, true)
    // A null data field counts as failure even when error is also null, hence the fallback
    // message.
    if (result.data == null) {
        PostHogAnalytics.capture("collaborator_verification_failed", mapOf("reason" to "rpc_failed"))
        _accountVerificationError.value =
            result.error ?: "Account verification failed."
    } else {
        PostHogAnalytics.capture("collaborator_verification_succeeded", mapOf("success" to true))
        _verifiedCollaboratorAccountIds.update { current -> current + targetUserId }
        _accountVerificationError.value = null
        loadAdminAccountDirectory()
    }
    // Cleared on both paths, only after the directory reload call has returned.
    _accountVerificationLoading.value = false
}
