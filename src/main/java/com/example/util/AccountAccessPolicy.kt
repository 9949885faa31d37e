package com.example.util

object AccountAccessPolicy {
    /**
     * An identity counts as registered when it is not blank and is not the reserved guest address.
     */
    fun isRegisteredIdentity(email: String?): Boolean {
        // Null becomes empty, and surrounding spaces are dropped before both checks.
        val normalizedEmail = email?.trim().orEmpty()
        return normalizedEmail.isNotBlank() &&
            !normalizedEmail.equals("guest@learning.example", ignoreCase = true)
    }
}
