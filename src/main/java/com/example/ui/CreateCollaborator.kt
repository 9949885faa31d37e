package com.example.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun StudyViewModel.createCollaborator(
        accessToken: String,
        email: String,
        displayName: String,
        termEnd: String
    ) {
        viewModelScope.launch {
            val response = com.example.data.api.SupabaseAuth.createCollaborator(
                accessToken,
                email,
                displayName,
                termEnd
            )
            // There are three outcomes: a null response means the request failed, a duplicate flag
            // means the collaborator already exists, and anything else means a newly issued key.
            if (response == null) {
                com.example.data.api.PostHogAnalytics.capture(
                    "collaborator_created",
                    mapOf("success" to false, "reason" to "request_failed")
                )
                // The issued key is left unchanged here. Only the error message is set.
                _collaboratorManagementError.value = "Could not create the collaborator. Confirm that the account is already registered."
            } else if (response["already_collaborator"] == true ||
                response["already_collaborator"].toString().equals("true", ignoreCase = true)
            ) {
                // The duplicate flag counts when it is the Boolean true or any string equal to
                // "true" ignoring case, such as "TRUE".
                val existingEmail = response["collaborator_email"]?.toString().orEmpty()
                val existingSignupCount = response["total_signups"].toIntValue()
                com.example.data.api.PostHogAnalytics.capture(
                    "collaborator_duplicate",
                    mapOf("success" to false, "reason" to "already_collaborator")
                )
                // Any previously issued key is cleared so it is not shown next to the duplicate
                // message.
                _issuedCollaboratorKey.value = null
                // The count is pluralised, so 1 gives "1 sign-up" and 3 gives "3 sign-ups".
                _collaboratorManagementError.value =
                    "Already a collaborator — $existingEmail has $existingSignupCount sign-up${if (existingSignupCount == 1) "" else "s"} using this code."
                // The admin views are reloaded on a duplicate and on success, but never after a
                // failed request.
                loadAdminReferralReport()
                loadAdminAccountDirectory()
            } else {
                // Missing or null fields become empty strings.
                _issuedCollaboratorKey.value = IssuedCollaboratorKeyState(
                    displayName = response["display_name"]?.toString().orEmpty(),
                    collaboratorEmail = response["collaborator_email"]?.toString().orEmpty(),
                    referralKey = response["referral_key"]?.toString().orEmpty(),
                    referralKeyHint = response["referral_key_hint"]?.toString().orEmpty(),
                    status = response["status"]?.toString().orEmpty(),
                    termStart = response["term_start"]?.toString().orEmpty(),
                    termEnd = response["term_end"]?.toString().orEmpty()
                )
                _collaboratorManagementError.value = null
                com.example.data.api.PostHogAnalytics.capture(
                    "collaborator_created",
                    mapOf("success" to true)
                )
                loadAdminReferralReport()
                loadAdminAccountDirectory()
            }
            // This runs after all three outcomes, but is skipped if the call throws.
            _collaboratorManagementLoading.value = false
        }
    }
