package com.example.ui

import com.example.data.api.SupabaseAuth

/**
 * Signs out of [SupabaseAuth] with the token held before logout.
 * A missing token is sent as an empty string.
 */
suspend fun signOutAfterLogout(tokenBeforeLogout: String?) {
    // A null token becomes an empty string, and the call is still made.
    SupabaseAuth.signOut(tokenBeforeLogout.orEmpty())
}
