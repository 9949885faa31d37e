package com.example.ui

internal class StudyViewModelStartupSync(
    private val model: StudyViewModel,
) {
    /**
     * Runs the three syncs one after another, in this fixed order.
     */
    suspend fun run() {
        model.syncSupabaseData()
        model.syncRemoteMaintenanceStatus()
        model.syncQuestionsWithSupabase()
    }
}
