package com.example.ui

/**
 * Suspend wrapper around setPremiumState. The shown caller runs it on the main dispatcher.
 */
internal suspend fun StudyViewModel.applyPremiumState(active: Boolean) {
    setPremiumState(active)
}
