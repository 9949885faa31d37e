/*
 * Holds the result of checking a referral code, built by fromResponse from a loosely typed map
 * whose missing keys fall back to defaults.
 */
package com.example.ui

data class ReferralCodeValidationState(
    val code: String = "",
    val isValid: Boolean = false,
    val reusable: Boolean = false,
    val collaboratorName: String = "",
    val message: String = ""
) {
    companion object {
        fun fromResponse(code: String, raw: Map<String, Any>?): ReferralCodeValidationState {
            // Trimming and uppercasing makes " abc " and "ABC" produce the same stored code.
            val cleanCode = code.trim().uppercase()
            // Flags may arrive as booleans or as "true" strings
            val valid = raw?.get("valid") == true || raw?.get("valid")?.toString().equals("true", ignoreCase = true)
            // Reusable is forced false for an invalid code, even if the map marks it reusable.
            val reusable = valid && (raw?.get("reusable") == true || raw?.get("reusable")?.toString().equals("true", ignoreCase = true))
            val displayName = raw?.get("display_name")?.toString().orEmpty()
            // A null map or an absent message picks the default text according to validity.
            val message = raw?.get("message")?.toString()
                ?: if (valid) "Code verified. It can be used by multiple new users." else "This collaborator code is invalid, paused, expired, or ended."
            return ReferralCodeValidationState(
                code = cleanCode,
                isValid = valid,
                reusable = reusable,
                collaboratorName = displayName,
                message = message
            )
        }
    }
}
