package com.example.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens an http or https link in an external app. Returns false when the link
 * cannot be parsed, uses another scheme, has no handling activity, or fails to start.
 */
fun Context.openExternalHttpsLink(rawUrl: String): Boolean {
    val uri = runCatching { Uri.parse(rawUrl.trim()) }.getOrNull() ?: return false
    val scheme = uri.scheme?.lowercase()
    // Only web schemes pass, so other schemes such as file or intent links are refused.
    if (scheme != "https" && scheme != "http") return false

    val intent = Intent(Intent.ACTION_VIEW, uri)
    // Without a handler, the intent is not started at all.
    if (intent.resolveActivity(packageManager) == null) return false

    return runCatching {
        startActivity(intent)
        true
    }.getOrDefault(false)
}
