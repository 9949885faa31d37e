package com.example.ui

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.PostHogAnalytics
import com.example.data.api.SupabaseAuth
import com.example.data.api.SupabaseProgressSync
import com.example.data.repository.LocalFirstProgressStore
import com.example.data.repository.LocalFirstProgressSync
import com.example.data.sync.ProgressSyncScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    internal val prefs = application.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)

    private val authLastActiveAtKey = "auth_last_active_at"

    private val _authUserEmail = MutableStateFlow<String?>(prefs.getString("auth_user_email", null))

    private val _authDisplayName = MutableStateFlow<String?>(prefs.getString("auth_display_name", null))

    private val _authUserId = MutableStateFlow<String?>(prefs.getString("auth_user_id", null))

    private val _authAccessToken = MutableStateFlow<String?>(prefs.getString("auth_access_token", null))

    private val _userStatsMap = MutableStateFlow<Map<String, String>>(emptyMap())

    private val _cloudSyncStatus = MutableStateFlow("Synced")
    private val localProgressStore = LocalFirstProgressStore(application)
    private val supabaseProgressSync = SupabaseProgressSync(localProgressStore)
    private val localProgressSync = LocalFirstProgressSync(localProgressStore)

    private val _remoteAchievementKeys = MutableStateFlow<Set<String>>(emptySet())


    fun syncSupabaseData(onComplete: (Boolean) -> Unit) {
        val token = _authAccessToken.value
        // Without a token or configuration, onComplete(false) runs at once and the sync status is
        // left unchanged.
        if (!token.isNullOrBlank() && SupabaseAuth.isConfigured()) {
            viewModelScope.launch {
                _cloudSyncStatus.value = "Syncing..."
                try {
                    // A missing user id throws into the catch below, which sets "Sync Error" and
                    // reports false.
                    val currentUserId = _authUserId.value ?: error("Authenticated user id is missing.")
                    // Both queues are flushed before the remote rows are read, so those rows are
                    // fetched after this run's pushes.
                    val localResult = localProgressSync.flush(token, currentUserId)
                    val result = supabaseProgressSync.flush(token, currentUserId)
                    val rows = SupabaseAuth.getOwnProgress(token)
                    val remoteTotalQuestions = rows.sumOf { it["questions_attempted"].toIntValue() }
                    val remoteTotalCorrect = rows.sumOf { it["questions_correct"].toIntValue() }

                    val aggregate = localProgressStore.aggregateTotals(currentUserId)
                    val localQuestionsAnsweredFromVerified = aggregate.first.toInt()
                    val localCorrectAnswersFromVerified = aggregate.second.toInt()

                    val currentMap = _userStatsMap.value.toMutableMap()
                    // Each total takes the largest of the in-memory, remote and local verified
                    // counts, so a sync never lowers a stat. For example, in-memory 12, remote 10
                    // and local 11 gives 12.
                    val localQuestionsAnswered = maxOf(currentMap["total questions answered"].toIntOrZero(), remoteTotalQuestions, localQuestionsAnsweredFromVerified)
                    val localCorrectAnswers = maxOf(currentMap["total correct answers"].toIntOrZero(), remoteTotalCorrect, localCorrectAnswersFromVerified)

                    currentMap["total questions answered"] = localQuestionsAnswered.toString()
                    currentMap["total correct answers"] = localCorrectAnswers.toString()
                    _userStatsMap.value = currentMap
                    _authUserEmail.value?.let { saveUserStatsToFile(it, currentMap) }
                    _remoteAchievementKeys.value = result.remoteAchievementKeys
                    if (result.remoteAchievementKeys.isNotEmpty()) {
                        val safeEmail = _authUserEmail.value.orEmpty().lowercase().replace(Regex("[^a-zA-Z0-9]"), "_")
                        val key = "alerted_achievements_$safeEmail"
                        // The set from getStringSet is copied before it is changed, because
                        // Android does not allow the returned instance to be modified.
                        val alertedAch = prefs.getStringSet(key, emptySet())?.toMutableSet() ?: mutableSetOf()
                        alertedAch.addAll(result.remoteAchievementKeys)
                        prefs.edit().putStringSet(key, alertedAch).apply()
                    }
                    // The status reads "Synced" only when neither queue kept any items for retry.
                    _cloudSyncStatus.value = if (localResult.retained + result.retained == 0) "Synced" else "Pending retry"
                    PostHogAnalytics.capture(
                        "sync_completed",
                        mapOf(
                            "acknowledged_count" to result.acknowledged + localResult.acknowledged,
                            "retained_count" to result.retained + localResult.retained,
                            "conflict_count" to localResult.conflicts,
                            "pulled_count" to localResult.pulled,
                            "remote_progress_rows" to rows.size
                        )
                    )
                    onComplete(true)
                } catch (e: Exception) {
                    _cloudSyncStatus.value = "Sync Error"
                    Log.w("StudyViewModel", "Supabase sync failed; local queue retained", e)
                PostHogAnalytics.capture("sync_failed", mapOf("reason" to "request_failed"))
                    onComplete(false)
                }
            }
        } else { onComplete(false) }
    }


    fun backupProgressToCloud(onComplete: (Boolean) -> Unit = {}) = syncSupabaseData(onComplete)

    fun restoreProgressFromCloud(email: String, onComplete: (Boolean) -> Unit = {}) = syncSupabaseData(onComplete)

    // Remote numeric values may arrive either as numbers or as strings.
    private fun Any?.toIntValue(): Int =
        if (this is Number) toInt() else toString().toDoubleOrNull()?.toInt() ?: 0

    /**
     * A value like "12.0" gives 0 here, unlike toIntValue, which would parse it as 12.
     */
    private fun String?.toIntOrZero(): Int = this?.toIntOrNull() ?: 0

    fun updateUserStat(key: String, increment: Int) {
        val email = _authUserEmail.value ?: return
        val map = _userStatsMap.value.toMutableMap()
        // Keys are lowercased and trimmed, so "Total Questions Answered " updates the same entry
        // the sync writes. A non-numeric stored value counts as 0.
        val currentStr = map[key.lowercase().trim()] ?: "0"
        val currentVal = currentStr.toIntOrNull() ?: 0
        val incrementedVal = currentVal + increment
        map[key.lowercase().trim()] = incrementedVal.toString()
        _userStatsMap.value = map
        saveUserStatsToFile(email, map)
        // Every stat change starts a full sync, which does nothing until a token exists.
        backupProgressToCloud()
    }

    fun updateUserStatDirect(key: String, value: String) {
        val email = _authUserEmail.value ?: return
        val map = _userStatsMap.value.toMutableMap()
        map[key.lowercase().trim()] = value
        _userStatsMap.value = map
        saveUserStatsToFile(email, map)
        backupProgressToCloud()
    }

    private fun saveSession(
        email: String,
        userId: String,
        token: String,
        refreshToken: String? = null,
        displayName: String? = null
    ) {
        val editor = prefs.edit()
            .putString("auth_user_email", email)
            .putString("auth_user_id", userId)
            .putString("auth_access_token", token)
            .putLong("auth_last_login_time", System.currentTimeMillis())
            .putLong(authLastActiveAtKey, System.currentTimeMillis())

        // A blank refresh token removes any stored one, so an old token from another session is
        // not kept.
        if (!refreshToken.isNullOrBlank()) {
            editor.putString("auth_refresh_token", refreshToken)
        } else {
            editor.remove("auth_refresh_token")
        }

        if (!displayName.isNullOrBlank()) {
            editor.putString("auth_display_name", displayName)
            _authDisplayName.value = displayName
        } else {
            val existingName = prefs.getString("auth_display_name", null)
            if (existingName == null) {
                val fallbackName = email.substringBefore("@")
                editor.putString("auth_display_name", fallbackName)
                _authDisplayName.value = fallbackName
            } else {
                _authDisplayName.value = existingName
            }
        }

        editor.apply()
        // Prefs keep the email as given, but the flow and loadUserStats use the trimmed,
        // lowercased form.
        _authUserEmail.value = email.trim().lowercase()
        _authUserId.value = userId
        _authAccessToken.value = token
        loadRelevantMemories()
        loadChatHistory()
        PostHogAnalytics.identifyUser(userId, true)
        refreshPremiumEntitlement(email)


        // The server-side session save runs on IO and is not awaited, so the steps below do not
        // wait for it.
        viewModelScope.launch(Dispatchers.IO) {
            SupabaseAuth.saveSession(token, userId, email, displayName)
        }

        loadUserStats(email.trim().lowercase())
        ProgressSyncScheduler.enqueue(getApplication<Application>())
        resolveAndLoadUserRole(email, displayName)
        loadReferralSummary()
    }
}
