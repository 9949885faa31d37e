/*
 * Checks an email address in two stages: a local syntax check on the trimmed, lowercased address,
 * then DNS-over-HTTPS lookups for the domain's MX, A and AAAA records. Each stage returns an
 * EmailValidationResult holding the normalized address, a validity flag, a short code and a
 * user-facing message. validate runs on the IO dispatcher and stops at the first failing stage.
 * Any exception during the lookups becomes a domain_check_unavailable result rather than a
 * rejection.
 */
package com.example.util

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import com.example.data.api.ServiceSettings

object EmailDomainValidator {
    /**
     * Each domain label is 1 to 63 characters and starts and ends alphanumeric. At least one dot
     * is required after the @, so user@localhost fails.
     */
    private val syntax = Regex(
        "^[A-Za-z0-9.!#\$%&'*+/=?^_`{|}~-]+@" +
            "[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?" +
            "(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+$"
    )
    /**
     * The callTimeout of 8 seconds caps each whole request. A single validate call can make up to
     * three requests in sequence.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    fun normalize(email: String): String = email.trim().lowercase(Locale.ROOT)

    fun validateSyntax(email: String): EmailValidationResult {
        val normalized = normalize(email)
        // 254 is the overall length cap, checked before the regex runs.
        val valid = normalized.isNotBlank() &&
            normalized.length <= 254 &&
            syntax.matches(normalized)
        return if (valid) {
            EmailValidationResult(normalized, true, "syntax_valid", "Email format looks valid. Checking the domain…")
        } else {
            EmailValidationResult(
                normalized,
                false,
                "invalid_syntax",
                "This email address doesn't appear to be valid. Please check it and enter a working email address."
            )
        }
    }

    suspend fun validate(email: String): EmailValidationResult = withContext(Dispatchers.IO) {
        val syntaxResult = validateSyntax(email)
        if (!syntaxResult.isValid) return@withContext syntaxResult
        val domain = syntaxResult.email.substringAfterLast('@')

        try {
            // The MX and A queries always run; because of the short-circuiting ||, AAAA runs only
            // when A finds nothing.
            val mailExchangeExists = queryDns(domain, "MX")
            val addressExists = queryDns(domain, "A") ||
                queryDns(domain, "AAAA")
            evaluateDomainResult(
                email = syntaxResult.email,
                hasMx = mailExchangeExists,
                hasAddress = addressExists
            )
        } catch (e: Exception) {
            // Timeouts and network errors surface here and produce a not-valid result with a retry
            // message instead of an invalid-address message.
            unavailableResult(syntaxResult.email)
        }
    }

    internal fun evaluateDomainResult(
        email: String,
        hasMx: Boolean,
        hasAddress: Boolean
    ): EmailValidationResult = when {
        // MX takes precedence. A domain with only A or AAAA records still passes, but under the
        // code domain_address_valid.
        hasMx -> EmailValidationResult(email, true, "mx_valid", "Email domain is ready. You can create the account.")
        hasAddress -> EmailValidationResult(email, true, "domain_address_valid", "Email domain is ready. You can create the account.")
        else -> EmailValidationResult(
            email,
            false,
            "no_mail_infrastructure",
            "This email address doesn't appear to be valid. Please check it and enter a working email address."
        )
    }

    internal fun unavailableResult(email: String): EmailValidationResult =
        EmailValidationResult(
            email,
            false,
            "domain_check_unavailable",
            "We couldn't verify this email domain right now. Check your connection and try again."
        )

    /**
     * Matches patterns instead of parsing JSON. A body such as {"Status":0,"Answer":[{...}]}
     * passes, while a non-zero Status or an empty Answer array fails.
     */
    internal fun hasDnsAnswer(body: String): Boolean =
        Regex("\\\"Status\\\"\\s*:\\s*0").containsMatchIn(body) &&
            Regex("\\\"Answer\\\"\\s*:\\s*\\[\\s*\\{").containsMatchIn(body)

    private fun queryDns(domain: String, type: String): Boolean {
        val request = Request.Builder()
            .url("${ServiceSettings.dnsOverHttpsEndpoint}?name=$domain&type=$type")
            .header("Accept", "application/dns-json")
            .get()
            .build()
        // use closes the response. A non-2xx status counts as no record rather than raising an
        // exception.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            // A missing body becomes an empty string, which contains no answer.
            return hasDnsAnswer(response.body?.string().orEmpty())
        }
    }
}
