/*
 * Closed set of states for an offline model: absent, downloading with progress and speed,
 * indexing, ready at a local path, or failed with a message.
 */
package com.example.data.api

sealed class OfflineModelState {
    object NotDownloaded : OfflineModelState()
    data class Downloading(val progress: Float, val downloadSpeedKbps: Double) : OfflineModelState()
    object IndexingDatabase : OfflineModelState()
    data class Ready(
        val localPath: String,
        val modelSizeMB: String,
        val activeEngineName: String = "llama.cpp GGUF Engine"
    ) : OfflineModelState()
    data class Error(val message: String) : OfflineModelState()
}
