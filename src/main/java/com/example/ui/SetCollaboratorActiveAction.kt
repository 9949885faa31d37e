/*
 * Marks one referral row's collaborator ACTIVE, and can be passed wherever a no-argument callback
 * is expected.
 */
package com.example.ui

internal class SetCollaboratorActiveAction(
    private val viewModel: StudyViewModel,
    private val row: AdminReferralRowState
) : () -> Unit {
    override fun invoke() {
        viewModel.setCollaboratorStatus(row.collaboratorId, "ACTIVE")
    }
}
