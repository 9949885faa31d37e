package com.example.ui

import com.example.data.api.SupabaseAuth

suspend fun setMaintenanceActive(enabled: Boolean) {
    // When the client is not configured, the maintenance flag is silently not pushed.
    if (SupabaseAuth.isConfigured()) {
        SupabaseAuth.pushMaintenanceMode(enabled)
    }
}
