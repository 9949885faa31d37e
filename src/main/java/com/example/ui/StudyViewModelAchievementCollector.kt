package com.example.ui

import com.example.data.model.StudyAchievement
import kotlinx.coroutines.flow.FlowCollector

internal class StudyViewModelAchievementCollector(
    private val model: StudyViewModel,
) : FlowCollector<List<StudyAchievement>> {
    override suspend fun emit(value: List<StudyAchievement>) {
        val email = model._authUserEmail.value.orEmpty()
        val sanitizedEmail = email.lowercase().replace(Regex("[^a-zA-Z0-9]"), "_")
        val prefsKey = "alerted_achievements_$sanitizedEmail"

        // Checked apart from the read, because a saved empty set still means this account was
        // already seen.
        val hasSavedAlerts = model.prefs.contains(prefsKey)
        val alertedAchievements = model.prefs.getStringSet(prefsKey, emptySet())?.toMutableSet() ?: mutableSetOf()

        // First time for this account: record already unlocked achievements without alerting.
        if (!hasSavedAlerts) {
            val currentUnlocked = value.filter { achievement -> achievement.isUnlocked }.map { achievement -> achievement.id }.toSet()
            model.prefs.edit().putStringSet(prefsKey, currentUnlocked).apply()
            return
        }

        val newlyUnlocked = value.filter { achievement ->
            achievement.isUnlocked && achievement.id !in alertedAchievements
        }
        if (newlyUnlocked.isNotEmpty()) {
            newlyUnlocked.forEach { achievement ->
                alertedAchievements.add(achievement.id)
                // Each assignment replaces the previous one when several unlock at once.
                model._newlyUnlockedAchievement.value = achievement
                // The alert is still shown when signed out; only the remote enqueue and sync are
                // skipped.
                if (!model.isUserLoggedIn()) return@forEach
                model._authUserId.value?.let { userId ->
                    model.supabaseProgressSync.enqueueAchievement(userId, achievement.id)
                }
                model.syncSupabaseData()
            }
            // Saved once, after the loop, so all ids from this emission are stored together.
            model.prefs.edit().putStringSet(prefsKey, alertedAchievements).apply()
        }
    }
}
