package com.example.ui

/**
 * Only method mastery and local progress are scoped to userId; every other clear here wipes all
 * rows.
 */
suspend fun StudyViewModel.deleteUserAccountData(userId: String) {
    db.studyDao().clearCustomStudyNotes()
    localProgressStore.clearUserData(userId)
    db.studyDao().clearCustomFlashcards()
    db.studyDao().clearAllPendingQuestions()
    db.studyDao().clearAllQuizAttempts()
    db.studyDao().clearAllIndexedDbRecords()
    db.studyDao().clearUserMethodMastery(userId)
}
