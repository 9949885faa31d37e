package com.example.data.api

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.sync.withLock

internal suspend fun LiteRTModelManager.downloadModel(url: String, context: Context): Result<File> {
    // Determine output filename from URL path (strip query params)
    val rawFileName = runCatching {
        // URL parsing drops the query string, so "model.litertlm?download=true" yields
        // "model.litertlm".
        java.net.URL(url).path.substringAfterLast('/')
    }.getOrElse {
        // Fallback for strings java.net.URL rejects: cut the query by hand, then take the last
        // path segment.
        url.substringBefore('?').substringAfterLast('/')
    }.ifBlank { "imported-model.litertlm" }
    val fileName = sanitizeFileName(rawFileName)

    val modelFile = File(getModelsDirectory(context), fileName)
    // A dot-prefixed sibling in the same directory means a half-written download never carries the
    // final name.
    val tempFile = File(getModelsDirectory(context), ".$fileName.downloading")

    // Reuse an existing local copy of the default Granite model instead of downloading it again.
    val localGraniteFile = if (url == "https://huggingface.co/litert-community/granite-4.0-350m-litert-lm/resolve/main/granite-4.0-350m_q8_ekv1280.litertlm?download=true") {
        // Both candidates may resolve to the same path, and only a non-empty regular file counts
        // as a usable copy.
        listOf(modelFile, getModelFile(context))
            .distinctBy { it.absolutePath }
            .firstOrNull { it.isFile && it.length() > 0 }
    } else {
        null
    }

    if (localGraniteFile != null) {
        val imported = ImportedLiteRTModel(
            localGraniteFile.name,
            localGraniteFile.absolutePath,
            localGraniteFile.length(),
            preferences(context).getLong("imported_at", localGraniteFile.lastModified())
        )
        preferences(context).edit()
            .putString("file_name", imported.fileName)
            .putString("file_path", imported.filePath)
            .putLong("file_size", imported.fileSizeBytes)
            .putLong("imported_at", imported.importedAt)
            .apply()
        _importedModel.value = imported
        _modelState.value = LiteRTModelState.Idle
        return Result.success(localGraniteFile)
    }

    return try {
        _modelState.value = LiteRTModelState.Downloading(0f, 0.0)

        val connection = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            connect()
        }

        if (connection.responseCode != java.net.HttpURLConnection.HTTP_OK) {
            val msg = "HTTP Error: ${connection.responseCode} ${connection.responseMessage}"
            _modelState.value = LiteRTModelState.Error(msg)
            return Result.failure(java.io.IOException(msg))
        }

        val fileLength = connection.contentLengthLong
        val inputStream = connection.inputStream
        val outputStream = java.io.FileOutputStream(tempFile)

        val buffer = ByteArray(8192)
        var totalBytesRead = 0L
        var bytesRead: Int
        val startTime = System.currentTimeMillis()

        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            totalBytesRead += bytesRead
            outputStream.write(buffer, 0, bytesRead)

            // contentLengthLong is -1 when the server sends no length, so progress then stays at
            // 0.
            if (fileLength > 0) {
                val progress = totalBytesRead.toFloat() / fileLength.toFloat()
                val elapsedSecs = (System.currentTimeMillis() - startTime) / 1000.0
                // Speed is in KiB/s: 2,097,152 bytes after 4 s gives 2048 / 4 = 512.
                val speedKbps = if (elapsedSecs > 0) (totalBytesRead / 1024.0 / elapsedSecs) else 0.0
                _modelState.value = LiteRTModelState.Downloading(progress, speedKbps)
            }
        }

        outputStream.flush()
        outputStream.close()
        inputStream.close()
        connection.disconnect()

        // Free live engine before swapping files
        lifecycleMutex.withLock { closeAllLocked() }

        // Move temp file into place, falling back to copy when rename fails
        if (modelFile.exists()) modelFile.delete()
        if (!tempFile.renameTo(modelFile)) {
            tempFile.copyTo(modelFile, overwrite = true)
            tempFile.delete()
        }

        val imported = ImportedLiteRTModel(
            modelFile.name,
            modelFile.absolutePath,
            modelFile.length(),
            System.currentTimeMillis()
        )
        preferences(context).edit()
            .putString("file_name", imported.fileName)
            .putString("file_path", imported.filePath)
            .putLong("file_size", imported.fileSizeBytes)
            .putLong("imported_at", imported.importedAt)
            .apply()
        _importedModel.value = imported

        _modelState.value = LiteRTModelState.Idle
        Result.success(modelFile)
    } catch (e: Exception) {
        Log.e("LiteRTModelManager", "Download failed", e)
        // Removes the partial download. The state carries the message while the caller gets the
        // original exception.
        if (tempFile.exists()) tempFile.delete()
        val msg = "Download failed: ${e.localizedMessage}"
        _modelState.value = LiteRTModelState.Error(msg)
        Result.failure(e)
    }
}
