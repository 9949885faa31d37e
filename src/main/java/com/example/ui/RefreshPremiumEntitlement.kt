package com.example.ui

import com.example.data.api.SupabaseAuth
import com.example.util.PremiumEntitlement

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StudyViewModel.refreshPremiumEntitlement(email: String) {
    val profile = SupabaseAuth.fetchProfileByEmail(email)
    // Either profile field can grant premium. The result is applied on the main dispatcher.
    val profilePremium = PremiumEntitlement.isPremium(profile?.get("learning_preferences")) ||
        PremiumEntitlement.isPremium(profile?.get("is_premium"))
    withContext(Dispatchers.Main) {
        applyPremiumState(profilePremium)
    }
}
