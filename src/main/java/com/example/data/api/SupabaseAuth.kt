/*
 * Sends each public call through one of three wrappers: attempt, request, or a bare api() call.
 * All three reach the same cached Retrofit service and the single OkHttp client, whose interceptor
 * sets headers and watches for 401s. Two pieces of state are shared across calls: the service
 * cache, rebuilt only when the normalised URL changes, and sessionToken. remember fills
 * sessionToken after a confirmed sign-in, sign-up or refresh; ensureUserProfile sets it outright;
 * signOut or a successful account deletion clears it. Calls that pass no token, such as profile
 * listing, quiz question and maintenance calls, act as whoever was remembered last. Sign-in must
 * therefore finish before them for them to act as that user.
 */
package com.example.data.api

import android.util.Log
import com.example.ui.SessionExpiryNotifier
import com.example.util.PremiumEntitlement
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.time.Instant
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The app's Supabase client over [SupabaseApiService]. The URL and anon key come from
 * [ServiceSettings]; while either is empty the cloud is not configured and callers skip it.
 * Every request carries the anon key; requests without their own Authorization header use the
 * signed-in session's token, or the anon key when nobody is signed in.
 * Calls that report success return false or null on failure; sign-in and sign-up throw with the
 * server's message, and a rejected refresh throws [SupabaseSessionRefreshException].
 */
object SupabaseAuth {
    private const val TAG = "SupabaseAuth"
    /** The deep link MainActivity handles for password recovery. */
    private const val AUTH_REDIRECT_URL = "com.aistudio.spherelearn.tzpqwl://auth-callback"

    /**
     * One Moshi instance serves both the error-body adapter below and the Retrofit converter built
     * in api(). It is built with no custom adapters.
     */
    private val moshi = Moshi.Builder().build()
    /**
     * Reads an error body as a loose string-keyed map, so serverMessage can look up whichever
     * reason key the server used. JSON numbers in it come back as Double and are turned into text
     * later.
     */
    private val errorAdapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    @Volatile private var sessionToken: String? = null

    /**
     * One client serves every request whatever the base URL. Rebuilding the Retrofit service in
     * api() therefore keeps this interceptor and OkHttp's connection pool.
     */
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            // Read per request, so a key changed in ServiceSettings applies to the next call
            // without rebuilding the client or the service.
            val anonKey = ServiceSettings.supabaseAnonKey
            // A header set by the call itself wins. For example, getCurrentUser("T") goes out as
            // Bearer T even while another session is remembered. Only calls that pass no
            // Authorization get the session token, or the anon key when sessionToken is null.
            val authorization = request.header("Authorization") ?: "Bearer ${sessionToken ?: anonKey}"
            // header() replaces any existing value instead of adding a second one. An apikey set
            // by a call is therefore overwritten by the configured key, and Authorization ends up
            // with exactly one value.
            val response = chain.proceed(
                request.newBuilder().header("apikey", anonKey).header("Authorization", authorization).build()
            )
            // This session's token refused as unauthorised means the session has expired; a late
            // refusal of a session already ended (signed out, or another account's) does not.
            val current = sessionToken
            // current is read after the response has arrived. A signOut made while the request was
            // in flight therefore also suppresses the notice, because current is then null.
            if (response.code == 401 && current != null && authorization == "Bearer $current") SessionExpiryNotifier.notifyExpired()
            // The response is passed on unchanged in every case, including a 401, so the caller
            // still sees and handles its own failure.
            response
        }
        .build()

    /**
     * The last built service paired with the base URL it was built for. api() compares against
     * that URL to decide whether to rebuild.
     */
    @Volatile private var service: Pair<String, SupabaseApiService>? = null

    /**
     * isNotBlank means a value of only spaces counts as not configured, the same as an empty one.
     */
    fun isConfigured(): Boolean =
        ServiceSettings.supabaseUrl.isNotBlank() && ServiceSettings.supabaseAnonKey.isNotBlank()

    /** Built again whenever the configured URL changes. */
    private fun api(): SupabaseApiService {
        // Normalises the base to exactly one trailing slash, which Retrofit requires of a base
        // URL. "X", "X/" and "X//" all become "X/" and so share one cached service. A blank URL
        // becomes "/", which is not a valid base, so the builder below throws before any request
        // is sent.
        val baseUrl = ServiceSettings.supabaseUrl.trimEnd('/') + "/"
        // The volatile pair is read once and destructured, so the URL compared and the service
        // returned always come from the same build.
        service?.let { (url, api) -> if (url == baseUrl) return api }
        val api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(SupabaseApiService::class.java)
        // Replaces the cache. The previous service is dropped, but since both use httpClient
        // nothing network-side is rebuilt.
        service = baseUrl to api
        return api
    }

    private fun bearer(token: String) = "Bearer $token"

    /**
     * Instant.toString gives ISO-8601 in UTC with a trailing Z, and prints fractional seconds only
     * when they are nonzero. For example, 1500 ms ends in :01.500Z and 2000 ms ends in :02Z.
     */
    private fun iso(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis).toString()

    /** GoTrue and PostgREST put their reason under one of these keys. */
    private fun serverMessage(error: HttpException): String {
        // errorBody().string() consumes the body. A second serverMessage call on the same
        // exception fails to read it, gets an empty string through runCatching, and falls back to
        // the HTTP code text.
        val body = runCatching { error.response()?.errorBody()?.string() }.getOrNull().orEmpty()
        // An empty body or one that is not a JSON object makes fromJson throw. That becomes null
        // here and leads straight to the fallback message.
        val fields = runCatching { errorAdapter.fromJson(body) }.getOrNull()
        // Keys are tried in this order and the first non-blank value wins. For
        // {"error":"invalid_grant","error_description":"Bad credentials"} the result is "Bad
        // credentials", because error_description comes before error. With no usable key, a 400
        // gives "Supabase request failed (HTTP 400).".
        return listOf("msg", "error_description", "message", "error")
            .firstNotNullOfOrNull { key -> fields?.get(key)?.toString()?.takeIf { it.isNotBlank() } }
            ?: "Supabase request failed (HTTP ${error.code()})."
    }

    /** Runs a call that reports failure as null, logging the reason. */
    private suspend fun <T> attempt(action: String, call: suspend (SupabaseApiService) -> T): T? =
        try {
            // api() runs inside the try. An unconfigured or malformed URL therefore also ends as a
            // logged null instead of an exception reaching the caller.
            call(api())
        } catch (e: HttpException) {
            // An HTTP refusal logs only the server's reason. Any other failure, such as an IO or
            // JSON parse error, logs with its stack trace.
            Log.w(TAG, "$action rejected: ${serverMessage(e)}")
            null
        } catch (e: Exception) {
            Log.w(TAG, "$action failed", e)
            null
        }

    /** Runs a call whose failure the caller shows to the user, with the server's message. */
    private suspend fun <T> request(call: suspend (SupabaseApiService) -> T): T =
        try {
            // Only HttpException is translated. Network errors and an invalid base URL thrown by
            // api() reach the caller unchanged.
            call(api())
        } catch (e: HttpException) {
            // The server's reason becomes the message the caller shows. The original HttpException
            // stays as the cause, so its status code is still available.
            throw IllegalStateException(serverMessage(e), e)
        }

    /**
     * The unchecked cast holds: after filterValues drops every null entry, no remaining value can
     * be null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.withoutNulls(): Map<String, Any> = filterValues { it != null } as Map<String, Any>

    /** Only a confirmed user's session is used for the calls that carry no token of their own. */
    private fun remember(session: SupabaseSessionResponse): SupabaseSessionResponse {
        val token = session.accessToken
        // Both conditions must hold. A session whose user has no email_confirmed_at, as after a
        // sign-up awaiting confirmation, leaves sessionToken as it was. Later token-less calls
        // then keep the earlier token or the anon key. Either way the session is returned
        // unchanged, so the caller still receives its tokens.
        if (!token.isNullOrBlank() && !session.user?.emailConfirmedAt.isNullOrBlank()) sessionToken = token
        return session
    }

    // --- Auth ---

    suspend fun signUpUser(email: String, password: String, metadata: Map<String, Any>): SupabaseSessionResponse =
        remember(request { it.signUp(SupabaseAuthRequest(email, password, metadata)) })

    /**
     * Wrong credentials surface as IllegalStateException carrying the server's wording. An
     * unconfirmed user's session is returned to the caller but not kept for later calls.
     */
    suspend fun signInUser(email: String, password: String): SupabaseSessionResponse =
        remember(request { it.signIn(request = SupabaseAuthRequest(email, password)) })

    suspend fun refreshSession(refreshToken: String): SupabaseSessionResponse {
        val session = try {
            // Calls api() directly instead of request(), so a refusal keeps its HTTP status inside
            // SupabaseSessionRefreshException. Network failures and an invalid base URL still
            // propagate unchanged.
            api().refreshSession(request = SupabaseRefreshRequest(refreshToken))
        } catch (e: HttpException) {
            throw SupabaseSessionRefreshException(e.code(), serverMessage(e))
        }
        // Only a successful refresh reaches remember. A failed one leaves whatever token was
        // remembered before.
        return remember(session)
    }

    /**
     * The given token is sent explicitly. The interceptor's 401 notice therefore fires only when
     * that token equals the remembered session token.
     */
    suspend fun getCurrentUser(accessToken: String): SupabaseUserResponse? =
        attempt("Fetching the current user") { it.getUser(bearer(accessToken)) }

    /**
     * Keeps the session for later calls and writes the user's own profile fields.
     */
    suspend fun ensureUserProfile(accessToken: String, userId: String, email: String, displayName: String?): Boolean {
        // Set before the upsert and without remember's email-confirmation check, so the token
        // stays in place even if the profile write fails.
        sessionToken = accessToken
        // The email is trimmed and lowercased, the same normalisation fetchProfileByEmail applies
        // to its filter. Mixed-case input written here is therefore found by that lookup.
        val profile = mapOf("id" to userId, "email" to email.trim().lowercase(), "display_name" to displayName)
        // True only for a response the server accepted. A refusal, an exception or a null result
        // from attempt all give false.
        return attempt("Saving the profile") { it.upsertProfileRemote(bearer(accessToken), body = profile) }
            ?.isSuccessful == true
    }

    suspend fun signOut(accessToken: String?): Boolean {
        // Cleared first, so the local session ends even when no token is given or the server call
        // fails.
        sessionToken = null
        // With no token there is nothing to revoke remotely, so false is returned and no request
        // is made.
        if (accessToken.isNullOrBlank()) return false
        return attempt("Signing out") { it.logout(bearer(accessToken)) }?.isSuccessful == true
    }

    suspend fun deleteCurrentUserAccount(accessToken: String): Boolean {
        val deleted = attempt("Deleting the account") { it.rpcDeleteUserAccount(bearer(accessToken)) }
            ?.isSuccessful == true
        // Cleared only after a confirmed deletion. A failed attempt leaves the user signed in
        // locally and able to retry.
        if (deleted) sessionToken = null
        return deleted
    }

    suspend fun sendPasswordResetEmail(email: String): Boolean =
        attempt("Requesting a password reset") {
            // The redirect is passed both as the first argument and inside the request body. The
            // email is normalised as in the other auth calls.
            it.recoverPassword(AUTH_REDIRECT_URL, SupabaseRecoverRequest(email.trim().lowercase(), AUTH_REDIRECT_URL))
        }?.isSuccessful == true

    suspend fun updatePassword(accessToken: String, newPassword: String): Boolean =
        attempt("Updating the password") {
            it.updateUserPassword(bearer(accessToken), SupabaseUpdatePasswordRequest(newPassword))
        }?.isSuccessful == true

    suspend fun resendConfirmationEmail(email: String): Boolean =
        attempt("Resending the confirmation") {
            // Normalises the email the same way as sign-up and password reset, so a confirmation
            // can be resent for an address typed with different case or spaces.
            it.resendConfirmation(SupabaseResendConfirmationRequest(email = email.trim().lowercase()))
        }?.isSuccessful == true

    // --- Profiles and roles ---

    suspend fun getOwnRole(accessToken: String, userId: String): String? =
        attempt("Reading the role") { it.getOwnProfileById(bearer(accessToken), "eq.$userId") }
            ?.firstOrNull()?.get("role")?.toString()

    /**
     * Carries no token of its own. The rows visible are those the remembered session, or the anon
     * key when nobody is remembered, may read.
     */
    suspend fun fetchAllProfiles(): List<Map<String, Any?>>? =
        attempt("Listing profiles") { it.getProfiles() }

    /**
     * The eq. prefix is PostgREST filter syntax, so the normalised email must match exactly. Only
     * the first matching row is returned, or null when there is none or the call fails.
     */
    suspend fun fetchProfileByEmail(email: String): Map<String, Any?>? =
        attempt("Reading the profile") { it.getProfileByEmail("eq.${email.trim().lowercase()}") }?.firstOrNull()

    /**
     * Here the email goes into the filter as given, without trim or lowercase, so it must already
     * match the stored form exactly. Like the listing calls, it relies on the interceptor for its
     * token.
     */
    suspend fun updateUserRoleRemote(email: String, role: String): Boolean =
        attempt("Updating the role") { it.updateProfileRoleRemote("eq.$email", mapOf("role" to role)) }
            ?.isSuccessful == true

    /**
     * Premium lives in the profile's learning_preferences, with who granted it and when.
     */
    suspend fun updateUserPremium(accessToken: String, userId: String, active: Boolean, adminEmail: String): SupabaseActionResult {
        // The active flag, a fresh timestamp and the granting admin are written together. Setting
        // active to false therefore also records who changed it and when.
        val entitlement = mapOf(
            PremiumEntitlement.PREMIUM_ACTIVE_KEY to active,
            PremiumEntitlement.PREMIUM_GRANTED_AT_KEY to Instant.now().toString(),
            PremiumEntitlement.PREMIUM_GRANTED_BY_KEY to adminEmail,
        )
        return try {
            // learning_preferences is sent holding only these three entries. The user is chosen by
            // an eq. filter on userId.
            val response = api().updateProfileEntitlementRemote(
                bearer(accessToken), "eq.$userId", mapOf("learning_preferences" to entitlement)
            )
            // On success, data is the map that was sent, not a value read back from the server. A
            // refused response is wrapped in HttpException only so serverMessage can read its
            // error body.
            if (response.isSuccessful) SupabaseActionResult(data = entitlement)
            else SupabaseActionResult(error = serverMessage(HttpException(response)))
        } catch (e: Exception) {
            // Network, parse and URL failures become an error result instead of throwing, with a
            // fixed fallback text when the exception has no message.
            SupabaseActionResult(error = e.message ?: "Could not update Premium.")
        }
    }

    suspend fun setUserVerificationResult(accessToken: String, userId: String, verified: Boolean): SupabaseActionResult =
        try {
            val result = api().setUserVerification(
                bearer(accessToken), mapOf("target_user_id" to userId, "verified" to verified)
            )
            // The server's reply is returned with its null entries removed, so data holds only
            // present values.
            SupabaseActionResult(data = result.withoutNulls())
        } catch (e: HttpException) {
            // HTTP refusals are reported with the server's reason. Any other exception falls to
            // the next branch and reports its own message.
            SupabaseActionResult(error = serverMessage(e))
        } catch (e: Exception) {
            SupabaseActionResult(error = e.message ?: "Account verification failed.")
        }

    // --- Collaborators and referrals ---

    suspend fun setCollaboratorStatus(accessToken: String, collaboratorId: String, status: String): Map<String, Any?>? =
        attempt("Setting the collaborator status") {
            // The status string is passed through unchecked. Which values are allowed is decided
            // by the server, and any refusal yields null here.
            it.setCollaboratorStatus(bearer(accessToken), mapOf("collaborator_id" to collaboratorId, "status" to status))
        }

    suspend fun createCollaborator(accessToken: String, email: String, displayName: String, termEnd: String): Map<String, Any?>? =
        attempt("Creating the collaborator") {
            // Only the email is normalised. displayName and termEnd go out exactly as given.
            it.createCollaborator(
                bearer(accessToken),
                mapOf("email" to email.trim().lowercase(), "display_name" to displayName, "term_end" to termEnd)
            )
        }

    /**
     * Returns null on any failure, so an empty report (an empty list) can be told apart from a
     * failed load.
     */
    suspend fun getAdminReferralReport(accessToken: String): List<Map<String, Any?>>? =
        attempt("Loading the referral report") { it.getAdminReferralReport(bearer(accessToken)) }

    suspend fun getAdminAccountDirectory(accessToken: String, query: String): List<Map<String, Any?>>? =
        attempt("Loading the account directory") {
            // The query is trimmed, but an empty query is still sent rather than skipped.
            it.getAdminAccountDirectory(bearer(accessToken), mapOf("query" to query.trim()))
        }

    suspend fun getMyReferralSummary(accessToken: String): Map<String, Any?>? =
        attempt("Loading the referral summary") { it.getMyReferralSummary(bearer(accessToken)) }

    suspend fun getMyReferralActivity(accessToken: String): List<Map<String, Any?>>? =
        attempt("Loading the referral activity") { it.getMyReferralActivity(bearer(accessToken)) }

    /**
     * Both the referral key and the source app are sent as given. The answer map, or null on
     * failure, is passed back untouched.
     */
    suspend fun attributeReferral(accessToken: String, referralKey: String, sourceApp: String): Map<String, Any?>? =
        attempt("Attributing the referral") {
            it.attributeReferral(bearer(accessToken), mapOf("referral_key" to referralKey, "source_app" to sourceApp))
        }

    /**
     * No token is passed, so this also runs before sign-in, using the anon key when no session is
     * remembered. Null entries are stripped from the answer.
     */
    suspend fun validateReferralKey(referralKey: String): Map<String, Any>? =
        attempt("Validating the referral key") { it.validateReferralKey(mapOf("referral_key" to referralKey)) }
            ?.withoutNulls()

    // --- Quiz questions ---

    suspend fun fetchQuizQuestions(): List<Map<String, Any?>>? =
        attempt("Fetching quiz questions") { it.getQuizQuestions() }

    /**
     * Like the other quiz calls, it passes no token, so the write runs as the remembered session
     * or the anon key.
     */
    suspend fun insertQuizQuestionRemote(question: Map<String, Any?>): Boolean =
        attempt("Inserting a quiz question") { it.insertQuizQuestionRemote(question) }?.isSuccessful == true

    /**
     * questionId becomes an eq. filter, so 42 gives "eq.42" and only that row is addressed.
     * updatedData is sent as given.
     */
    suspend fun updateQuizQuestionRemote(questionId: Int, updatedData: Map<String, Any?>): Boolean =
        attempt("Updating a quiz question") { it.updateQuizQuestionRemote("eq.$questionId", updatedData) }
            ?.isSuccessful == true

    /**
     * Reports false both when the server refuses and when the call fails. A delete that matches no
     * row can still be reported as successful.
     */
    suspend fun deleteQuizQuestionRemote(questionId: Int): Boolean =
        attempt("Deleting a quiz question") { it.deleteQuizQuestionRemote("eq.$questionId") }?.isSuccessful == true

    // --- Maintenance mode ---

    suspend fun setMaintenanceMode(enabled: Boolean): Boolean =
        attempt("Setting maintenance mode") { it.upsertAppConfig(body = listOf(mapOf("is_maintenance" to enabled))) }
            ?.isSuccessful == true

    /**
     * Null means unknown: the call failed, no config row came back, or the row has no
     * is_maintenance entry. Null is therefore not the same as false.
     */
    suspend fun fetchMaintenanceMode(): Boolean? =
        attempt("Reading maintenance mode") { it.getAppConfig() }?.firstOrNull()?.get("is_maintenance")

    // --- Progress events and achievements ---

    suspend fun getOwnProgress(accessToken: String): List<Map<String, Any?>> =
        api().getOwnProgress(bearer(accessToken))

    /**
     * These progress calls use api() with no try. Network errors and an invalid base URL reach the
     * caller as exceptions. This one turns a refused response into false through isSuccessful.
     */
    suspend fun recordProgressEvent(
        accessToken: String, eventId: String, subject: String, examType: String, examYear: Int,
        questionsAttempted: Int, questionsCorrect: Int, xpEarned: Int
    ): Boolean = api().recordProgressEvent(
        bearer(accessToken),
        mapOf(
            "event_id" to eventId, "subject" to subject, "exam_type" to examType, "exam_year" to examYear,
            "questions_attempted" to questionsAttempted, "questions_correct" to questionsCorrect, "xp_earned" to xpEarned
        )
    ).isSuccessful

    /**
     * The body is a one-element list holding the user and achievement key, sent with the given
     * token.
     */
    suspend fun upsertAchievement(accessToken: String, userId: String, achievementKey: String): Boolean =
        api().upsertAchievement(
            bearer(accessToken), body = listOf(mapOf("user_id" to userId, "achievement_key" to achievementKey))
        ).isSuccessful

    /**
     * Rows without an achievement_key are skipped, and other values are turned to text with
     * toString.
     */
    suspend fun getOwnAchievementKeys(accessToken: String): List<String> =
        api().getOwnAchievements(bearer(accessToken)).mapNotNull { it["achievement_key"]?.toString() }

    // --- Local-first sync: each answers {accepted} or {accepted: false, remote: newer row} ---

    suspend fun syncLearningProgress(
        accessToken: String, userId: String, subjectId: String, topicId: String,
        questionsCompleted: Int, questionsCorrect: Int, xpEarned: Int, streak: Int,
        lastActivity: Long, version: Long, updatedAt: Long
    ): Map<String, Any?> = api().syncLearningProgress(
        bearer(accessToken),
        mapOf(
            "user_id" to userId, "subject_id" to subjectId, "topic_id" to topicId,
            "questions_completed" to questionsCompleted, "questions_correct" to questionsCorrect,
            "xp_earned" to xpEarned, "streak" to streak, "last_activity" to iso(lastActivity),
            "version" to version, "updated_at" to iso(updatedAt)
        )
    )

    /**
     * The answer string is sent as given. Both times go through iso, so the server receives
     * ISO-8601 text, not epoch milliseconds.
     */
    suspend fun recordQuestionAttempt(
        accessToken: String, id: String, userId: String, questionId: String, subjectId: String, topicId: String,
        answer: String, correct: Boolean, attemptedAt: Long, version: Long, updatedAt: Long
    ): Map<String, Any?> = api().recordQuestionAttempt(
        bearer(accessToken),
        mapOf(
            "id" to id, "user_id" to userId, "question_id" to questionId, "subject_id" to subjectId,
            "topic_id" to topicId, "answer" to answer, "correct" to correct,
            "attempted_at" to iso(attemptedAt), "version" to version, "updated_at" to iso(updatedAt)
        )
    )

    /**
     * A null dueAt or deletedAt stays null instead of being formatted. A card never deleted
     * therefore sends deleted_at as null, while version and updatedAt are always present.
     */
    suspend fun syncFlashcardProgress(
        accessToken: String, userId: String, cardId: String, subjectId: String, topicId: String,
        interval: Int, ease: Double, dueAt: Long?, deletedAt: Long?, version: Long, updatedAt: Long
    ): Map<String, Any?> = api().syncFlashcardProgress(
        bearer(accessToken),
        mapOf(
            "user_id" to userId, "card_id" to cardId, "subject_id" to subjectId, "topic_id" to topicId,
            "interval" to interval, "ease" to ease, "due_at" to dueAt?.let(::iso),
            "deleted_at" to deletedAt?.let(::iso), "version" to version, "updated_at" to iso(updatedAt)
        )
    )

    /**
     * The gt. filter is strict. With cursorMs 5000, a row stamped at exactly 5000 ms is left out,
     * so moving the cursor to the largest stamp already received does not fetch that row again.
     */
    suspend fun getOwnLearningProgressSince(accessToken: String, userId: String, cursorMs: Long): List<Map<String, Any?>> =
        api().getOwnLearningProgressSince(bearer(accessToken), "eq.$userId", "gt.${iso(cursorMs)}")

    /**
     * Uses the same exclusive cursor and user filter as the learning-progress read, applied to
     * question attempts.
     */
    suspend fun getOwnQuestionAttemptsSince(accessToken: String, userId: String, cursorMs: Long): List<Map<String, Any?>> =
        api().getOwnQuestionAttemptsSince(bearer(accessToken), "eq.$userId", "gt.${iso(cursorMs)}")

    /**
     * Deleted cards are not filtered out here, so rows with deleted_at set come back like any
     * other changed row.
     */
    suspend fun getOwnFlashcardProgressSince(accessToken: String, userId: String, cursorMs: Long): List<Map<String, Any?>> =
        api().getOwnFlashcardProgressSince(bearer(accessToken), "eq.$userId", "gt.${iso(cursorMs)}")
}
