/*
 * Marks one referral row's collaborator PAUSED; each invocation repeats the same view-model
 * request.
 */
package com.example.ui

internal class SetCollaboratorPausedAction(
    private val viewModel: StudyViewModel,
    private val row: AdminReferralRowState
) : () -> Unit {
    override fun invoke() {
        viewModel.setCollaboratorStatus(row.collaboratorId, "PAUSED")
    }
}
