/*
 * Runs a background loop that asks the repository for unsynced records, drops those whose store is
 * in IndexedDbUtility.EXTERNAL_SYNC_STORES, and marks the rest synced one at a time after a
 * simulated delay. All status lives in one SyncState published through a StateFlow and replaced by
 * copy on every change: the syncing flag, counts, both network flags and a rolling log. A sync can
 * start from the 15-second loop, from restoring the simulated network, from a force sync, or from
 * the platform's default-network callback. Only the simulated flag gates syncing;
 * realNetworkAvailable is recorded but never checked.
 */
package com.example.data.database

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import com.example.data.model.IndexedDbRecord
import com.example.data.repository.StudyRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BackgroundSyncManager(
    private val context: Context,
    private val repository: StudyRepository
) {
    /**
     * Immutable snapshot; pendingCount is overwritten by each loop pass and each sync start, while
     * syncedCount only grows for the life of this manager.
     */
    data class SyncState(
        val isSyncing: Boolean = false,
        val pendingCount: Int = 0,
        val syncedCount: Int = 0,
        val simulatedNetworkActive: Boolean = true,
        val realNetworkAvailable: Boolean = true,
        val lastSyncTime: Long = 0,
        val logs: List<String> = emptyList()
    )

    private val _syncState = MutableStateFlow(SyncState())
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()

    // Invoked whenever the real network connection becomes available
    var onOnlineCallback: (() -> Unit)? = null

    /**
     * Every coroutine launched here (the loop, simulated-network syncs and force syncs) shares
     * this single parent job on the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private var syncJob: Job? = null

    /**
     * The observer is registered before the loop starts, so an immediate onAvailable can launch a
     * force sync alongside the loop's first pass.
     */
    init {
        registerNetworkObserver()
        startSyncLoop()
    }

    private fun registerNetworkObserver() {
        try {
            // If the service is absent, no observer is registered and realNetworkAvailable keeps
            // its default of true; exceptions during registration are logged and otherwise
            // ignored.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager != null) {
                val networkCallback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        addLog("🌐 Real network connection restored! Triggering auto-sync for pending offline data...")
                        _syncState.value = _syncState.value.copy(realNetworkAvailable = true)
                        // The force sync still refuses to run while the simulated network is off,
                        // even though the real network has just returned.
                        triggerForceSync()
                        onOnlineCallback?.invoke()
                    }

                    override fun onLost(network: Network) {
                        addLog("📡 Device went offline. Queueing changes in local offline cache.")
                        _syncState.value = _syncState.value.copy(realNetworkAvailable = false)
                    }
                }
                connectivityManager.registerDefaultNetworkCallback(networkCallback)
            }
        } catch (e: Exception) {
            Log.e("BackgroundSyncManager", "Could not register default network callback: ${e.message}")
        }
    }

    fun startSyncLoop() {
        // Keeps a second call from starting a parallel loop while the first is still running.
        if (syncJob != null && syncJob!!.isActive) return
        syncJob = scope.launch {
            addLog("Background Sync Service started. Scanning for unsynced quiz and flashcards data...")
            while (true) {
                val pendingRecords = repository.getPendingSyncRecords().filterNot { it.storeName in IndexedDbUtility.EXTERNAL_SYNC_STORES }
                _syncState.value = _syncState.value.copy(pendingCount = pendingRecords.size)

                if (pendingRecords.isNotEmpty() && _syncState.value.simulatedNetworkActive) {
                    performSync(pendingRecords)
                }
                // Wait 15 seconds before checking again
                delay(15000)
            }
        }
    }

    // Toggle network status in emulation layer
    fun toggleSimulatedNetwork() {
        val nextStatus = !_syncState.value.simulatedNetworkActive
        _syncState.value = _syncState.value.copy(simulatedNetworkActive = nextStatus)
        if (nextStatus) {
            addLog("Simulated internet connection RESTORED. Enabling live data transmission.")
            // Trigger immediate sync strategy
            scope.launch {
                // Unlike triggerForceSync, this path logs nothing when there is nothing to send.
                val pending = repository.getPendingSyncRecords().filterNot { it.storeName in IndexedDbUtility.EXTERNAL_SYNC_STORES }
                if (pending.isNotEmpty()) {
                    performSync(pending)
                }
            }
        } else {
            addLog("Simulated internet DISCONNECTED. Sync paused. Local cache holding data.")
        }
    }

    fun triggerForceSync() {
        scope.launch {
            addLog("Force Sync requested by user. Validating outstanding records...")
            val pending = repository.getPendingSyncRecords().filterNot { it.storeName in IndexedDbUtility.EXTERNAL_SYNC_STORES }
            if (pending.isEmpty()) {
                addLog("Perfect! Everything was already cleanly cached and synchronized.")
                return@launch
            }
            if (!_syncState.value.simulatedNetworkActive) {
                addLog("Cannot sync: Internet connection is currently simulated offline.")
                return@launch
            }
            performSync(pending)
        }
    }

    private suspend fun performSync(pending: List<IndexedDbRecord>) {
        // A call that arrives while another sync is running returns at once, and its records are
        // picked up by a later pass.
        if (_syncState.value.isSyncing) return
        _syncState.value = _syncState.value.copy(isSyncing = true, pendingCount = pending.size)
        addLog("Syncing ${pending.size} pending cached records to cloud database...")

        for (record in pending) {
            // Checked only between records, so switching the simulated network off lets the record
            // already past this point finish its delay and still be marked synced.
            if (!_syncState.value.simulatedNetworkActive) {
                addLog("Sync suspended mid-process: Connection lost!")
                break
            }

            // Simulate network logging/syncing latency
            addLog("Syncing -> Object Store '${record.storeName}', Key: '${record.recordKey}'...")
            delay(1200)
            
            repository.markRecordSynced(record.compositeKey)
            // With 3 pending, the count goes 2, 1, 0; the floor at zero keeps it from going
            // negative when the loop overwrites pendingCount mid-sync.
            _syncState.value = _syncState.value.copy(
                pendingCount = (_syncState.value.pendingCount - 1).coerceAtLeast(0),
                syncedCount = _syncState.value.syncedCount + 1
            )
            addLog("Uploaded successfully: '${record.recordKey}' in ${record.storeName}.")
        }

        // lastSyncTime is stamped even when the loop stopped early because the connection dropped.
        _syncState.value = _syncState.value.copy(isSyncing = false, lastSyncTime = System.currentTimeMillis())
        addLog("Sync execution process completed.")
    }

    private fun addLog(message: String) {
        val currentLogs = _syncState.value.logs.toMutableList()
        val time = toTimeFormat(System.currentTimeMillis())
        // New entries go to the front, so take(50) drops the oldest: with 50 logs, adding one
        // gives 51 and the last is discarded.
        currentLogs.add(0, "[$time] $message")
        // Keep only the latest 50 log items
        _syncState.value = _syncState.value.copy(logs = currentLogs.take(50))
        Log.d("BackgroundSyncManager", message)
    }

    private fun toTimeFormat(timeMillis: Long): String {
        // A new formatter is created on each call; it formats in the device's default time zone
        // using a 24-hour clock.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timeMillis))
    }
}
