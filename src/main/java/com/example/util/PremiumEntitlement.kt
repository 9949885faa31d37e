/*
 * Decides premium access and the free question quota. isPremium reads premium status from a
 * loosely typed profile value, and the quota helpers use that flag to report questions left or
 * whether more may be started.
 */
package com.example.util

object PremiumEntitlement {
    const val FREE_QUESTION_LIMIT = 600
    const val PREMIUM_ACTIVE_KEY = "premium_active"
    const val PREMIUM_GRANTED_AT_KEY = "premium_granted_at"
    const val PREMIUM_GRANTED_BY_KEY = "premium_granted_by"

    fun hasAccess(manuallyGranted: Boolean, roleBased: Boolean): Boolean {
        return manuallyGranted || roleBased
    }

    /**
     * A Boolean is returned as is. A map is read at premium_active. A string counts if it is
     * "true" or holds "premium_active": true. Anything else counts only if its text is "true", and
     * null is false.
     */
    fun isPremium(profileValue: Any?): Boolean {
        if (profileValue is Boolean) return profileValue
        if (profileValue is Map<*, *>) return profileValue[PREMIUM_ACTIVE_KEY]?.toString().equals("true", ignoreCase = true)
        if (profileValue is String) {
            if (profileValue.equals("true", ignoreCase = true)) return true
            // Accepts a serialized JSON profile containing "premium_active": true
            val premiumActivePattern = "\\\"$PREMIUM_ACTIVE_KEY\\\"\\s*:\\s*true"
            return Regex(premiumActivePattern, RegexOption.IGNORE_CASE).containsMatchIn(profileValue)
        }
        return profileValue?.toString()?.equals("true", ignoreCase = true) == true
    }

    /**
     * Returns null to mean unlimited for premium users. Otherwise a negative count is read as 0,
     * so answered 650 gives 0 and answered -5 gives 600.
     */
    fun questionsRemaining(isPremium: Boolean, answered: Int): Int? {
        if (isPremium) return null
        return (FREE_QUESTION_LIMIT - answered.coerceAtLeast(0)).coerceAtLeast(0)
    }

    fun canStartQuestions(isPremium: Boolean, answered: Int): Boolean {
        return isPremium || answered.coerceAtLeast(0) < FREE_QUESTION_LIMIT
    }
}
