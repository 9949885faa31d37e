package com.example.ui

import com.example.data.api.SupabaseAuth
import com.example.util.PremiumEntitlement

suspend fun StudyViewModel.loadAdminAccountDirectory(accessToken: String, query: String) {
        val trimmed = query.trim()
        val rows = SupabaseAuth.getAdminAccountDirectory(accessToken, query)
        // Without directory rows, search the full profile list instead.
        val fallbackRows = if (rows.isNullOrEmpty()) {
            SupabaseAuth.fetchAllProfiles()
                ?.mapNotNull { row ->
                    val email = row["email"]?.toString().orEmpty()
                    val displayName = row["display_name"]?.toString().orEmpty()
                    val matches = trimmed.isBlank() ||
                        email.contains(trimmed, ignoreCase = true) ||
                        displayName.contains(trimmed, ignoreCase = true)
                    if (!matches || email.isBlank()) return@mapNotNull null
                    mapOf(
                        "user_id" to (row["id"]?.toString() ?: return@mapNotNull null),
                        "email" to email,
                        "display_name" to displayName.ifBlank { email.substringBefore("@") },
                        "already_collaborator" to false,
                        "verified" to (
                            row["verified"] == true ||
                                row["is_verified"] == true ||
                                !row["email_confirmed_at"]?.toString().isNullOrBlank()
                        ),
                        "is_premium" to (
                            PremiumEntitlement.isPremium(row["learning_preferences"]) ||
                                PremiumEntitlement.isPremium(row["is_premium"])
                        ),
                    )
                }
                ?: emptyList()
        } else {
            emptyList()
        }
        val sourceRows = if (rows.isNullOrEmpty()) fallbackRows else rows
        if (sourceRows.isNotEmpty()) {
            _collaboratorAccounts.value = sourceRows.mapNotNull { row ->
                val userId = row["user_id"]?.toString() ?: return@mapNotNull null
                CollaboratorAccountCandidate(
                    userId = userId,
                    email = row["email"]?.toString().orEmpty(),
                    displayName = row["display_name"]?.toString().orEmpty(),
                    alreadyCollaborator = row["already_collaborator"] == true ||
                        row["already_collaborator"].toString().equals("true", ignoreCase = true),
                    verified = row["verified"] == true ||
                        row["verified"].toString().equals("true", ignoreCase = true) ||
                        row["is_verified"] == true ||
                        row["is_verified"].toString().equals("true", ignoreCase = true) ||
                        !row["email_confirmed_at"]?.toString().isNullOrBlank(),
                    isPremium = PremiumEntitlement.isPremium(row["learning_preferences"]) ||
                        PremiumEntitlement.isPremium(row["is_premium"]),
                )
            }
        } else if (rows == null) {
            _referralReportError.value =
                "Registered account directory unavailable. Apply the collaborator migration."
            _collaboratorAccounts.value = emptyList()
        } else {
            _collaboratorAccounts.value = emptyList()
        }
        _collaboratorAccountsLoading.value = false
    }
