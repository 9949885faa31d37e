/*
 * Wraps the PostHog SDK so that only events from a fixed allowlist, carrying only allowlisted
 * string, number or boolean properties, are sent. init must run first: it reads the stored opt-out
 * flag, configures the SDK with lifecycle and screen autocapture off, and sets isInitialized,
 * which capture, identifyUser and the queue helpers check before doing anything. When the SDK's
 * capture throws, the event is saved as JSON in the "posthog_telemetry" store of the local
 * database, capped at 200 rows. flushOfflineEvents replays and deletes those rows when a network
 * becomes available or every 15 seconds. Opting out saves the flag, resets identity and clears
 * that store.
 */
package com.example.data.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.example.data.database.SphereLearnDatabase
import com.example.data.model.IndexedDbRecord
import com.posthog.PostHog
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Privacy-preserving PostHog telemetry wrapper for third-party traffic analytics.
 * Library autocapture is disabled so the app can explicitly control allowed events,
 * identify authenticated users, and honor analytics opt-in/opt-out state.
 */
object PostHogAnalytics {
    private const val TAG = "PostHogAnalytics"
    private const val PREFERENCES_NAME = "posthog_analytics_preferences"
    private const val OPTED_OUT_KEY = "opted_out"
    private const val TELEMETRY_STORE = "posthog_telemetry"
    private const val MAX_QUEUED_EVENTS = 200
    /**
     * The SupervisorJob keeps a failing database write or flush from cancelling sibling jobs,
     * including the endless retry loop started by startConnectivityMonitor.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * These flags are marked volatile because callers, IO coroutines and the network callback
     * thread all read or write them. trackingEnabled starts true until init loads the saved
     * consent.
     */
    @Volatile private var isInitialized = false
    @Volatile private var trackingEnabled = true
    private var appContext: Context? = null
    /**
     * This flag lets only one flush coroutine run at a time. The coroutine's finally block clears
     * it, and flushOfflineEvents also clears it when it has no context.
     */
    private val customQueueFlushInProgress = AtomicBoolean(false)
    @Volatile private var connectivityMonitorStarted = false
    /**
     * This is a readable status string that diagnostics returns. init and sendDiagnosticsTestEvent
     * update it.
     */
    @Volatile private var lastAction = "No analytics action recorded"

    /**
     * capture silently drops any event name not in this set. flushOfflineEvents checks the set
     * again before replaying a stored event.
     */
    private val allowedEvents = setOf(
        "app_session_started",
        "auth_signup_initiated",
        "auth_signup_success",
        "auth_signup_failed",
        "auth_login_initiated",
        "auth_login_success",
        "auth_login_failed",
        "auth_logout",
        "auth_password_reset_requested",
        "auth_password_reset_success",
        "auth_password_reset_completed",
        "auth_guest_login",
        "quiz_started",
        "quiz_completed",
        "flashcard_navigated",
        "flashcard_flipped",
        "sync_completed",
        "sync_failed",
        "question_sync_success",
        "question_sync_failed",
        "feature_used",
        "terms_accepted",
        "terms_denied",
        "theme_mode_changed",
        "payment_proof_submitted",
        "study_note_viewed",
        "custom_note_added",
        "custom_flashcard_added",
        "flashcard_mastery_toggled",
        "knowledge_command_executed",
        "chat_message_sent",
        "ai_flashcards_generated",
        "collaborator_verification_requested",
        "collaborator_verification_succeeded",
        "collaborator_verification_failed",
        "collaborator_created",
        "collaborator_duplicate",
        "referral_code_verified",
        "referral_code_verification_failed",
        "referral_attribution_succeeded",
        "referral_attribution_failed",
        "offline_model_load_started",
        "offline_model_ready",
        "offline_model_failed",
        "offline_ai_request_started",
        "offline_ai_request_succeeded",
        "offline_ai_request_failed",
        "rag_retrieval_completed",
        "admin_question_created",
        "admin_question_updated",
        "admin_question_deleted",
        "analytics_opt_in",
        "analytics_opt_out"
    )

    /**
     * Keys missing from this set are removed by sanitizeProperties and again when stored events
     * are replayed.
     */
    private val allowedProperties = setOf(
        "subject",
        "topic",
        "exam_year",
        "is_waec_jamb",
        "score",
        "total",
        "count",
        "direction",
        "current_index",
        "is_flipped",
        "acknowledged_count",
        "retained_count",
        "remote_progress_rows",
        "feature",
        "success",
        "reason",
        "is_supabase",
        "account_type",
        "email_verified",
        "model_type",
        "retrieval_result_count",
        "grounded",
        "answer_mode",
        "theme_mode",
        "length",
        "is_offline",
        "is_flipped",
        "term_length",
        "definition_length",
        "title_length",
        "content_length",
        "command"
    )

    /**
     * Reads consent before any SDK call, so an opted-out user is set up already opted out and no
     * session event is sent. Any exception only sets lastAction and is logged.
     */
    fun init(context: Context) {
        try {
            appContext = context.applicationContext
            val preferences = context.applicationContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
            )
            // The preference stores opt-out, not opt-in, so a fresh install with no key has
            // tracking on.
            trackingEnabled = !preferences.getBoolean(OPTED_OUT_KEY, false)
            val apiKey = ServiceSettings.postHogApiKey
            val host = ServiceSettings.postHogHost
            // With a blank key the SDK is never set up. isInitialized stays false, so every
            // capture, identify and flush call returns early.
            if (apiKey.isNotBlank()) {
                val config = PostHogAndroidConfig(apiKey, host)
                config.captureApplicationLifecycleEvents = false
                config.captureScreenViews = false
                // Asks the SDK to send after every single event, with a 10-second timed flush as
                // backup.
                config.flushAt = 1
                config.flushIntervalSeconds = 10
                config.optOut = !trackingEnabled
                PostHogAndroid.setup(context.applicationContext, config)
                isInitialized = true
                if (trackingEnabled) {
                    lastAction = "Initialized and opted in"
                    // This runs after isInitialized is set, because capture would drop the event
                    // otherwise.
                    capture("app_session_started")
                    startConnectivityMonitor()
                    Log.d(TAG, "PostHog initialized with explicit event capture only")
                } else {
                    lastAction = "Initialized but opted out"
                    Log.d(TAG, "PostHog initialized opted out")
                }
            }
        } catch (e: Throwable) {
            lastAction = "Initialization failed"
            Log.e(TAG, "PostHog init failure: ${e.message}", e)
        }
    }

    /**
     * Drops the event without a log when consent is off, init has not finished, or the name is not
     * allowlisted. Properties are sanitized before the SDK call, so a stored offline copy also
     * holds only clean values.
     */
    fun capture(event: String, properties: Map<String, Any> = emptyMap()) {
        if (!trackingEnabled || !isInitialized || !allowedEvents.contains(event)) return
        val cleanProperties = sanitizeProperties(properties)
        try {
            PostHog.capture(event = event, properties = cleanProperties)
            // When the device is offline, the event is handed to the SDK with no explicit flush.
            if (isOnline()) PostHog.flush()
        } catch (error: Throwable) {
            Log.w(TAG, "PostHog capture failed; retaining event", error)
            // Only an exception thrown by the SDK sends the event to the local database queue. The
            // write runs on the IO scope, so this caller is not blocked.
            scope.launch { saveOfflineEvent(event, cleanProperties) }
        }
    }

    internal fun isAllowedEventForTesting(event: String): Boolean = event in allowedEvents

    /**
     * For example, {"score" to 8, "email" to "x", "subject" to listOf("a")} becomes {"score" to
     * 8}. "email" is not allowlisted, and a list is not a String, Number or Boolean.
     */
    internal fun sanitizeProperties(properties: Map<String, Any>): Map<String, Any> {
        return properties.filterKeys { it in allowedProperties }
            .filterValues { it is String || it is Number || it is Boolean }
    }

    /**
     * The id is trimmed before the blank check, so whitespace-only ids are ignored. The account
     * type and verification flag are sent as person properties.
     */
    fun identifyUser(userId: String, emailVerified: Boolean = true) {
        val cleanUserId = userId.trim()
        if (!trackingEnabled || !isInitialized || cleanUserId.isBlank()) return
        try {
            PostHog.identify(
                cleanUserId,
                mapOf("account_type" to "registered", "email_verified" to emailVerified),
                emptyMap()
            )
        } catch (error: Throwable) {
            Log.w(TAG, "PostHog identify failed", error)
        }
    }

    fun resetIdentity() {
        // This does not check trackingEnabled, so it still works right after
        // setTrackingEnabled(false) has cleared consent.
        if (!isInitialized) return
        try { PostHog.reset() } catch (error: Throwable) {
            Log.w(TAG, "PostHog identity reset failed", error)
        }
    }

    fun setTrackingEnabled(enabled: Boolean) {
        trackingEnabled = enabled
        // Before init has stored appContext, the preference write is skipped and only the
        // in-memory flag changes.
        appContext?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putBoolean(OPTED_OUT_KEY, !enabled)?.apply()
        if (!isInitialized) return
        try {
            if (enabled) {
                PostHog.optIn()
                // trackingEnabled was already set to true above, so this opt-in event passes
                // capture's consent check.
                capture("analytics_opt_in")
                startConnectivityMonitor()
            } else {
                PostHog.optOut()
                resetIdentity()
                appContext?.let { context ->
                    scope.launch {
                        runCatching {
                            // Deleting the stored queue runs in the background, and runCatching
                            // swallows any database error.
                            SphereLearnDatabase.getInstance(context).studyDao().clearStore(TELEMETRY_STORE)
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            Log.w(TAG, "PostHog consent update failed", error)
        }
    }

    /**
     * Returns true only when the user has consented and the SDK was actually set up.
     */
    fun isTrackingEnabled(): Boolean = trackingEnabled && isInitialized

    /** Queues one allowlisted diagnostic event when analytics is available. */
    fun sendDiagnosticsTestEvent(): Boolean {
        if (!trackingEnabled || !isInitialized) {
            lastAction = "Test event not sent: analytics is unavailable or opted out"
            return false
        }
        // Uses the US locale so the digits in the status text are always ASCII, whatever the
        // device language.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // is_offline records connectivity at the moment of sending. The method returns true even
        // if the SDK then throws and the event goes to the local queue.
        capture("feature_used", mapOf("feature" to "posthog_diagnostics_test", "is_offline" to !isOnline()))
        lastAction = "Test event queued at $timestamp"
        return true
    }

    suspend fun diagnostics(context: Context): PostHogDiagnostics {
        // Counts rows still marked pending in the telemetry store. A database error is reported as
        // zero.
        val pending = runCatching {
            SphereLearnDatabase.getInstance(context.applicationContext).studyDao().getPendingSyncRecordsForStore(TELEMETRY_STORE).size
        }.getOrDefault(0)
        return PostHogDiagnostics(isInitialized, trackingEnabled, isOnline(), pending, lastAction)
    }

    /**
     * Returns false when init has not supplied a context, when there is no active network, or when
     * that network lacks the internet capability.
     */
    internal fun isOnline(): Boolean {
        val context = appContext ?: return false
        return try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = manager.activeNetwork ?: return false
            val capabilities = manager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Throwable) { false }
    }

    /**
     * Checks consent again because this runs later on the IO scope, and the user may have opted
     * out since the capture.
     */
    internal suspend fun saveOfflineEvent(event: String, properties: Map<String, Any>) {
        if (!trackingEnabled || !isInitialized) return
        val context = appContext ?: return
        runCatching {
            val dao = SphereLearnDatabase.getInstance(context).studyDao()
            val queue = dao.getPendingSyncRecordsForStore(TELEMETRY_STORE)
            // Trims the oldest rows so that one slot is left. With 200 queued, take(1) deletes the
            // single oldest row and the insert brings the count back to 200. With 205 queued, it
            // deletes 6.
            if (queue.size >= MAX_QUEUED_EVENTS) {
                queue.sortedBy { it.timestamp }.take(queue.size - MAX_QUEUED_EVENTS + 1).forEach {
                    dao.deleteRecord(TELEMETRY_STORE, it.recordKey)
                }
            }
            val payload = JSONObject().apply {
                put("event", event)
                put("properties", JSONObject(properties))
            }.toString()
            // The key combines milliseconds with a random four-digit suffix. The record id
            // prefixes the store name, and the "pending" status is what
            // getPendingSyncRecordsForStore selects on.
            val key = "tel_${System.currentTimeMillis()}_${(1000..9999).random()}"
            dao.insertRecord(
                IndexedDbRecord(
                    "$TELEMETRY_STORE:$key",
                    TELEMETRY_STORE,
                    key,
                    payload,
                    System.currentTimeMillis(),
                    "pending"
                )
            )
        }.onFailure { Log.w(TAG, "Unable to retain offline analytics event", it) }
    }

    /**
     * Both init and opt-in call this, so the flag stops a second callback and loop from being
     * created. It is set before registration, and the callback is never unregistered.
     */
    private fun startConnectivityMonitor() {
        if (!trackingEnabled || !isInitialized || connectivityMonitorStarted) return
        connectivityMonitorStarted = true
        val context = appContext ?: return
        try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                object : ConnectivityManager.NetworkCallback() {
                    // flushOfflineEvents only starts a coroutine, so the network callback thread
                    // is not blocked by database work.
                    override fun onAvailable(network: Network) { flushOfflineEvents() }
                }
            )
        } catch (error: Throwable) {
            Log.w(TAG, "Network callback registration failed", error)
        }
        scope.launch {
            while (true) {
                // Periodically retry the offline queue while online.
                delay(15_000)
                // The loop skips ticks instead of ending, so opting in again resumes retries
                // without starting a new loop.
                if (!trackingEnabled || !isOnline()) continue
                flushOfflineEvents()
            }
        }
    }

    fun trackScreen(screenName: String) {
        // For example, "Study Notes!" becomes "study notes!", then "study_notes_", then
        // "study_notes", and is sent as feature "screen_study_notes".
        val safeName = screenName.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
        capture("feature_used", mapOf("feature" to "screen_$safeName"))
    }

    // Queues a single diagnostic event; count is not used.
    // This does not create users or run a synthetic DAU simulation.
    fun pingFiftyDau(count: Int = 50) {
        capture("feature_used", mapOf("feature" to "analytics_test_requested"))
    }

    internal fun flushOfflineEvents() {
        if (!trackingEnabled || !isInitialized || !isOnline()) return
        // When another flush already holds the flag, this call returns at once instead of waiting.
        if (!customQueueFlushInProgress.compareAndSet(false, true)) return
        val context = appContext ?: run { customQueueFlushInProgress.set(false); return }
        scope.launch {
            try {
                val dao = SphereLearnDatabase.getInstance(context).studyDao()
                val records = dao.getPendingSyncRecordsForStore(TELEMETRY_STORE)
                records.forEach { record ->
                    val payload = JSONObject(record.jsonValue)
                    val event = payload.optString("event")
                    val rawProperties = payload.optJSONObject("properties") ?: JSONObject()
                    val properties = buildMap<String, Any> {
                        val keys = rawProperties.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val value = rawProperties.opt(key)
                            // Stored JSON is filtered again before it reaches the SDK. This step
                            // also drops JSON nulls, nested objects and arrays.
                            if (key in allowedProperties && value != null &&
                                (value is String || value is Number || value is Boolean)
                            ) put(key, value)
                        }
                    }
                    // If consent was withdrawn during the pass, or the name is no longer
                    // allowlisted, the event is not sent but its row is still deleted below.
                    if (trackingEnabled && event in allowedEvents) {
                        PostHog.capture(event = event, properties = properties)
                    }
                    dao.deleteRecord(TELEMETRY_STORE, record.recordKey)
                }
                // One flush is sent after the whole batch rather than after each replayed event.
                PostHog.flush()
            } catch (error: Throwable) {
                Log.w(TAG, "Offline analytics flush failed; records retained", error)
            } finally {
                customQueueFlushInProgress.set(false)
            }
        }
    }
}
