package com.example.ui

import com.example.data.api.SupabaseAuth

private suspend fun setCollaboratorStatus(
    token: String,
    collaboratorId: String,
    status: String,
    viewModel: StudyViewModel
) {
    // A null result means the update failed; on success the error is cleared and the referral
    // report reloads to show the new status.
    val result = SupabaseAuth.setCollaboratorStatus(token, collaboratorId, status)

    if (result != null) {
        viewModel._collaboratorManagementError.value = null
        viewModel.loadAdminReferralReport()
    } else {
        viewModel._collaboratorManagementError.value = "Could not update collaborator status."
    }
}
