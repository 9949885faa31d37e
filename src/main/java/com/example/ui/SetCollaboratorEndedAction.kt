/*
 * Marks one referral row's collaborator ENDED when invoked as a no-argument callback.
 */
package com.example.ui

internal class SetCollaboratorEndedAction(
    private val viewModel: StudyViewModel,
    private val row: AdminReferralRowState
) : () -> Unit {
    override fun invoke() {
        viewModel.setCollaboratorStatus(row.collaboratorId, "ENDED")
    }
}
