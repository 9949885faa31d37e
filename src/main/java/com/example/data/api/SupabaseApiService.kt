/*
 * Declares the Retrofit endpoints for a Supabase backend: auth/v1 routes for sessions and
 * accounts, rest/v1 PostgREST tables and rpc functions for profiles, progress, questions,
 * referrals and app config, and one functions/v1 call. Rows travel as untyped maps, so their keys
 * are fixed only by the select strings and by the callers. Per-user calls take the whole
 * Authorization header value from the caller, and the other calls add none of their own. Methods
 * with a decoded return type throw on a non-2xx status, while Response<Unit> methods return the
 * status for the caller to check.
 */
package com.example.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

// Retrofit refuses wildcard parameter types, which Kotlin writes for Map<String, Any?> bodies.
@JvmSuppressWildcards
interface SupabaseApiService {

    // --- Auth ---

    @POST("auth/v1/signup")
    suspend fun signUp(@Body request: SupabaseAuthRequest): SupabaseSessionResponse

    /**
     * Shares the auth/v1/token path with refreshSession; only the grant_type default marks this as
     * a password grant, so callers should leave it as it is.
     */
    @POST("auth/v1/token")
    suspend fun signIn(
        @Query("grant_type") grantType: String = "password",
        @Body request: SupabaseAuthRequest
    ): SupabaseSessionResponse

    /**
     * Same path as signIn; the refresh_token grant trades the refresh token in the body for a new
     * session, decoded into the same response type.
     */
    @POST("auth/v1/token")
    suspend fun refreshSession(
        @Query("grant_type") grantType: String = "refresh_token",
        @Body request: SupabaseRefreshRequest
    ): SupabaseSessionResponse

    /**
     * The header value is sent exactly as passed, so the caller must include the Bearer prefix.
     */
    @POST("auth/v1/logout")
    suspend fun logout(@Header("Authorization") userToken: String): Response<Unit>

    /**
     * Uses PUT on the same user path that getUser reads and deleteUser removes, with the caller's
     * token.
     */
    @PUT("auth/v1/user")
    suspend fun updateUserPassword(@Header("Authorization") userToken: String, @Body request: SupabaseUpdatePasswordRequest): Response<Unit>

    /**
     * Sends no Authorization header, so it can be called without a session.
     */
    @POST("auth/v1/resend")
    suspend fun resendConfirmation(@Body request: SupabaseResendConfirmationRequest): Response<Unit>

    // --- User Auth ---

    @POST("auth/v1/recover")
    suspend fun recoverPassword(@Query("redirect_to") redirectTo: String, @Body request: SupabaseRecoverRequest): Response<Unit>

    /**
     * Decodes straight into SupabaseUserResponse, so an expired or rejected token surfaces as a
     * thrown HttpException instead of a Response to inspect.
     */
    @GET("auth/v1/user")
    suspend fun getUser(@Header("Authorization") userToken: String): SupabaseUserResponse

    @DELETE("auth/v1/user")
    suspend fun deleteUser(@Header("Authorization") userToken: String): Response<Unit>

    // --- Account Self-Service ---

    @POST("rest/v1/rpc/delete_user_account")
    suspend fun rpcDeleteUserAccount(@Header("Authorization") userToken: String): Response<Unit>

    // --- Profile ---

    @GET("rest/v1/profiles")
    suspend fun getProfiles(): List<Map<String, Any?>>

    /**
     * Prefer resolution=merge-duplicates turns this POST into a PostgREST upsert: a row whose key
     * already exists is updated with the body's columns instead of failing.
     */
    @POST("rest/v1/profiles")
    suspend fun upsertProfileRemote(@Header("Authorization") userToken: String, @Header("Prefer") prefer: String = "resolution=merge-duplicates", @Body body: Map<String, Any?>): Response<Unit>

    /**
     * PostgREST reads a query parameter named after a column as a filter in operator.value form,
     * and this method adds no operator, so emailEq must carry it, for example a value that starts
     * with eq.
     */
    @PATCH("rest/v1/profiles")
    suspend fun updateProfileRoleRemote(@Query("email") emailEq: String, @Body body: Map<String, Any?>): Response<Unit>

    // --- Profile Self-Service ---

    @GET("rest/v1/profiles")
    suspend fun getOwnProfileById(@Header("Authorization") userToken: String, @Query("id") idEq: String): List<Map<String, Any?>>

    /**
     * Uses the same filter rule on id; in a PATCH, columns missing from the body keep their stored
     * values.
     */
    @PATCH("rest/v1/profiles")
    suspend fun updateProfileEntitlementRemote(@Header("Authorization") userToken: String, @Query("id") idEq: String, @Body body: Map<String, Any?>): Response<Unit>

    // --- Progress (writes go through RPCs) ---

    @GET("rest/v1/user_progress")
    suspend fun getOwnProgress(@Header("Authorization") userToken: String, @Query("select") select: String = "subject,exam_type,exam_year,questions_attempted,questions_correct,xp_earned,last_updated"): List<Map<String, Any?>>

    /**
     * Progress is written only through this RPC, while getOwnProgress reads the table directly
     * with a fixed column list.
     */
    @POST("rest/v1/rpc/record_progress_event")
    suspend fun recordProgressEvent(@Header("Authorization") userToken: String, @Body body: Map<String, Any?>): Response<Unit>

    /**
     * With a gt. prefix on updatedAtGt, only rows changed after that timestamp are returned, which
     * allows incremental pulls; the select default fixes the keys in each returned map.
     */
    @GET("rest/v1/question_attempts")
    suspend fun getOwnQuestionAttemptsSince(
        @Header("Authorization") userToken: String,
        @Query("user_id") userIdEq: String,
        @Query("updated_at") updatedAtGt: String,
        @Query("select") select: String = "id,user_id,question_id,subject_id,topic_id,answer,correct,attempted_at,version,updated_at"
    ): List<Map<String, Any?>>

    /**
     * Unlike recordProgressEvent, this RPC's JSON result is decoded into a map, so a non-2xx
     * status throws instead of being returned.
     */
    @POST("rest/v1/rpc/record_question_attempt")
    suspend fun recordQuestionAttempt(@Header("Authorization") userToken: String, @Body body: Map<String, Any?>): Map<String, Any?>

    /**
     * Same incremental pull as getOwnQuestionAttemptsSince; deleted_at is selected, so each map
     * carries the deletion time alongside interval, ease and due_at.
     */
    @GET("rest/v1/flashcard_progress")
    suspend fun getOwnFlashcardProgressSince(
        @Header("Authorization") userToken: String,
        @Query("user_id") userIdEq: String,
        @Query("updated_at") updatedAtGt: String,
        @Query("select") select: String = "user_id,card_id,subject_id,topic_id,interval,ease,due_at,deleted_at,version,updated_at"
    ): List<Map<String, Any?>>

    /**
     * Pushes flashcard state through an RPC instead of a direct table write; the shape of the body
     * is set by the caller and the server function.
     */
    @POST("rest/v1/rpc/sync_flashcard_progress")
    suspend fun syncFlashcardProgress(@Header("Authorization") userToken: String, @Body body: Map<String, Any?>): Map<String, Any?>

    /**
     * Same pull pattern for per-topic progress; version and updated_at are selected here as in the
     * other Since queries, so the caller can compare rows.
     */
    @GET("rest/v1/learning_progress")
    suspend fun getOwnLearningProgressSince(
        @Header("Authorization") userToken: String,
        @Query("user_id") userIdEq: String,
        @Query("updated_at") updatedAtGt: String,
        @Query("select") select: String = "user_id,subject_id,topic_id,questions_completed,questions_correct,xp_earned,streak,last_activity,version,updated_at"
    ): List<Map<String, Any?>>

    @POST("rest/v1/rpc/sync_learning_progress")
    suspend fun syncLearningProgress(@Header("Authorization") userToken: String, @Body body: Map<String, Any?>): Map<String, Any?>

    /**
     * resolution=ignore-duplicates makes PostgREST skip rows whose key already exists, so sending
     * an achievement again leaves the stored row unchanged without failing; the list body allows
     * several in one call.
     */
    @POST("rest/v1/achievements")
    suspend fun upsertAchievement(@Header("Authorization") userToken: String, @Header("Prefer") prefer: String = "resolution=ignore-duplicates", @Body body: List<Map<String, Any?>>): Response<Unit>

    /**
     * Selects only achievement_key, so each map has that single key.
     */
    @GET("rest/v1/achievements")
    suspend fun getOwnAchievements(@Header("Authorization") userToken: String, @Query("select") select: String = "achievement_key"): List<Map<String, Any?>>

    // --- Admin Status/Role ---

    @POST("rest/v1/rpc/set_collaborator_status")
    suspend fun setCollaboratorStatus(@Header("Authorization") userToken: String, @Body body: Map<String, Any?>): Map<String, Any?>

    /**
     * Like setCollaboratorStatus, this decodes the RPC's result as one JSON object.
     */
    @POST("rest/v1/rpc/set_user_verification")
    suspend fun setUserVerification(@Header("Authorization") userToken: String, @Body body: Map<String, Any?>): Map<String, Any?>

    // --- Collaborator Provisioning ---

    @POST("rest/v1/rpc/create_collaborator")
    suspend fun createCollaborator(@Header("Authorization") userToken: String, @Body body: Map<String, Any?>): Map<String, Any?>

    // --- Quiz Questions ---

    @GET("rest/v1/quiz_questions")
    suspend fun getQuizQuestions(): List<Map<String, Any?>>

    /**
     * These quiz question writes send no Authorization header of their own.
     */
    @POST("rest/v1/quiz_questions")
    suspend fun insertQuizQuestionRemote(@Body body: Map<String, Any?>): Response<Unit>

    @PATCH("rest/v1/quiz_questions")
    suspend fun updateQuizQuestionRemote(@Query("id") idEq: String, @Body body: Map<String, Any?>): Response<Unit>

    /**
     * Which rows are deleted depends only on the operator-form id filter the caller passes.
     */
    @DELETE("rest/v1/quiz_questions")
    suspend fun deleteQuizQuestionRemote(@Query("id") idEq: String): Response<Unit>

    // --- Admin Console ---

    @GET("rest/v1/profiles")
    suspend fun getProfileByEmail(@Query("email") emailEq: String): List<Map<String, Any?>>

    // --- Referral RPCs ---

    @POST("rest/v1/rpc/get_admin_referral_report")
    suspend fun getAdminReferralReport(@Header("Authorization") userToken: String, @Body body: Map<String, Any?> = emptyMap()): List<Map<String, Any?>>

    /**
     * Each referral RPC defaults its body to an empty map, which still sends {} as the JSON body.
     */
    @POST("rest/v1/rpc/get_admin_referral_activity")
    suspend fun getAdminReferralActivity(@Header("Authorization") userToken: String, @Body body: Map<String, Any?> = emptyMap()): List<Map<String, Any?>>

    @POST("rest/v1/rpc/get_admin_account_directory")
    suspend fun getAdminAccountDirectory(@Header("Authorization") userToken: String, @Body body: Map<String, Any?> = emptyMap()): List<Map<String, Any?>>

    /**
     * Unlike the reports that return lists, this decodes a single JSON object, so the function's
     * result must be one object.
     */
    @POST("rest/v1/rpc/get_my_referral_summary")
    suspend fun getMyReferralSummary(@Header("Authorization") userToken: String, @Body body: Map<String, Any?> = emptyMap()): Map<String, Any?>

    @POST("rest/v1/rpc/get_my_referral_activity")
    suspend fun getMyReferralActivity(@Header("Authorization") userToken: String, @Body body: Map<String, Any?> = emptyMap()): List<Map<String, Any?>>

    @POST("rest/v1/rpc/attribute_referral")
    suspend fun attributeReferral(@Header("Authorization") userToken: String, @Body body: Map<String, Any?>): Map<String, Any?>

    /**
     * Sends no Authorization header, so a key can be checked without a session.
     */
    @POST("rest/v1/rpc/validate_referral_key")
    suspend fun validateReferralKey(@Body body: Map<String, Any?>): Map<String, Any?>

    // --- User Updates ---

    @GET("rest/v1/user_updates")
    suspend fun getUserUpdates(): List<Map<String, Any?>>

    /**
     * emailEq follows the same operator.value filter rule as getProfileByEmail.
     */
    @GET("rest/v1/user_updates")
    suspend fun getUserUpdatesFiltered(
        @Query("email") emailEq: String
    ): List<Map<String, Any?>>

    /**
     * A list body with merge-duplicates upserts several updates in one request.
     */
    @POST("rest/v1/user_updates")
    suspend fun recordUserUpdate(
        @Header("Prefer") prefer: String = "resolution=merge-duplicates",
        @Body body: List<Map<String, Any?>>
    ): Response<Unit>

    // --- Maintenance Mode ---

    @GET("rest/v1/app_config?select=is_maintenance")
    suspend fun getAppConfig(): List<Map<String, Boolean>>

    /**
     * Typed to Boolean values only; upsertFullAppConfig is the Any? version for other columns.
     */
    @POST("rest/v1/app_config")
    suspend fun upsertAppConfig(
        @Header("Prefer") prefer: String = "resolution=merge-duplicates",
        @Body body: List<Map<String, Boolean>>
    ): Response<Unit>

    @PATCH("rest/v1/app_config")
    suspend fun updateAppConfig(@Body body: Map<String, Boolean>): Response<Unit>

    // --- Full App Config ---

    @GET("rest/v1/app_config")
    suspend fun getFullAppConfig(): List<Map<String, Any?>>

    /**
     * Same upsert as upsertAppConfig but with untyped values, so columns that are not Boolean can
     * be written too.
     */
    @POST("rest/v1/app_config")
    suspend fun upsertFullAppConfig(
        @Header("Prefer") prefer: String = "resolution=merge-duplicates",
        @Body body: List<Map<String, Any?>>
    ): Response<Unit>

    @PATCH("rest/v1/app_config")
    suspend fun updateFullAppConfig(@Body body: Map<String, Any?>): Response<Unit>

    // --- Development Sync ---

    @POST("rest/v1/extracted_questions")
    suspend fun insertExtractedQuestions(@Body request: List<Map<String, String>>): Response<Unit>

    /**
     * Both extraction inserts send a list of string-to-string maps, one map per row, in a single
     * POST.
     */
    @POST("rest/v1/extracted_rag")
    suspend fun insertExtractedRag(@Body request: List<Map<String, String>>): Response<Unit>

    // Triggers extraction in the github-extractor edge function
    @POST("functions/v1/github-extractor")
    suspend fun triggerServerExtraction(@Body payload: Map<String, String>): Response<Unit>
}
