/*
 * Keeps the service endpoints and keys as process-wide mutable strings. Because they are
 * @Volatile, a write on one thread is seen by the next read on any other thread. This matters
 * because SupabaseAuth reads the URL and anon key afresh on every request.
 */
package com.example.data.api

/**
 * The one settings place for the servers the app talks to. An empty Supabase URL or key means
 * the cloud is not configured; an empty PostHog key, that analytics is not. Runs and tests here
 * point these at the stand-ins in stubs/.
 */
object ServiceSettings {
    @Volatile var supabaseUrl: String = ""
    @Volatile var supabaseAnonKey: String = ""
    @Volatile var dnsOverHttpsEndpoint: String = "https://dns.google/resolve"
    @Volatile var modelDownloadUrl: String =
        "https://huggingface.co/litert-community/granite-4.0-350m-litert-lm/resolve/main/granite-4.0-350m_q8_ekv1280.litertlm?download=true"
    @Volatile var questionBankBase: String = "https://quizhub.example/api/question-bank/"
    @Volatile var postHogApiKey: String = ""
    @Volatile var postHogHost: String = "https://us.i.posthog.com"
}
