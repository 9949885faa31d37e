/*
 * Shared helpers for the cloud tests and StartApp. They start a SupabaseStandIn and point
 * ServiceSettings at its URL, anon key and DNS endpoint. They also open a mailed link without
 * following redirects and produce a confirmed, signed-in session for a new account.
 */
package com.example.data.api

import java.net.HttpURLConnection
import java.net.URL
import stubs.supabase.SupabaseStandIn

/** Starts the Supabase stand-in and points the app's settings at it. */
fun startCloudStandIn(adminEmails: Set<String> = emptySet()): SupabaseStandIn {
    val standIn = SupabaseStandIn(adminEmails).start()
    ServiceSettings.supabaseUrl = standIn.url
    ServiceSettings.supabaseAnonKey = standIn.anonKey
    ServiceSettings.dnsOverHttpsEndpoint = standIn.dnsUrl
    return standIn
}

/** Opens a mailed link the way a browser would; returns the status and the redirect target. */
fun followLink(link: String): Pair<Int, String?> {
    val connection = URL(link).openConnection() as HttpURLConnection
    // Redirects are not followed, so the caller gets the Location header itself; StartApp uses it
    // to hand an app link to MainActivity.
    connection.instanceFollowRedirects = false
    return try {
        connection.responseCode to connection.getHeaderField("Location")
    } finally {
        connection.disconnect()
    }
}

/** Signs up, follows the confirmation link and signs in. */
suspend fun SupabaseStandIn.confirmedSession(email: String, password: String = "first-pass-1"): SupabaseSessionResponse {
    SupabaseAuth.signUpUser(email, password, mapOf("email" to email, "display_name" to email.substringBefore('@')))
    // Takes the newest confirmation mail for this address, so an address signed up more than once
    // confirms with its latest link.
    followLink(mails.last { it.to == email && it.kind == "confirmation" }.link)
    return SupabaseAuth.signInUser(email, password)
}
