package com.example.data.api

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.sync.withLock

/**
 * Holding lifecycleMutex keeps the import from overlapping with engine initialization or closing.
 */
suspend fun LiteRTModelManager.importUserModelBlock(
    fileNameHint: String?,
    context: Context,
    uri: Uri,
): Result<ImportedLiteRTModel> =
    lifecycleMutex.withLock {
        try {
            // Prefer the caller's hint, then the content's display name, then a default name.
            val resolvedName = fileNameHint ?: queryDisplayName(context, uri) ?: "imported-model.litertlm"
            // The name is sanitized before the extension check, so the check applies to the name
            // that is actually stored.
            val displayName = sanitizeFileName(resolvedName)
            if (!displayName.endsWith(".litertlm", ignoreCase = true)) {
                return@withLock Result.failure(
                    IllegalArgumentException("Select a LiteRT-LM model with a .litertlm extension.")
                )
            }

            val input = context.contentResolver.openInputStream(uri)
                ?: return@withLock Result.failure(IOException("The selected file could not be opened."))

            val modelsDirectory = getModelsDirectory(context)
            // The temporary file sits in the same directory, so the rename usually works, and the
            // existing model stays untouched until the copy is complete.
            val temporaryFile = File(modelsDirectory, ".$displayName.importing")
            val destinationFile = File(modelsDirectory, displayName)
            try {
                FileOutputStream(temporaryFile).use { output ->
                    input.use { it.copyTo(output) }
                }
                if (!temporaryFile.isFile || temporaryFile.length() <= 0L) {
                    return@withLock Result.failure(IOException("The selected model is empty."))
                }

                // The loaded engine is closed before the model file it may be using is deleted or
                // replaced.
                closeAllLocked()
                if (destinationFile.exists() && !destinationFile.delete()) {
                    return@withLock Result.failure(IOException("The existing model could not be replaced."))
                }
                // If renaming fails, the file is copied instead.
                if (!temporaryFile.renameTo(destinationFile)) {
                    temporaryFile.copyTo(destinationFile, overwrite = true)
                    temporaryFile.delete()
                }

                val model = ImportedLiteRTModel(
                    fileName = destinationFile.name,
                    filePath = destinationFile.absolutePath,
                    fileSizeBytes = destinationFile.length(),
                    importedAt = System.currentTimeMillis(),
                )
                preferences(context).edit()
                    .putString("file_name", model.fileName)
                    .putString("file_path", model.filePath)
                    .putLong("file_size", model.fileSizeBytes)
                    .putLong("imported_at", model.importedAt)
                    .apply()

                _importedModel.value = model
                _modelState.value = LiteRTModelState.Idle
                Result.success(model)
            } finally {
                // This runs on every exit, including early returns, so a partial or empty copy is
                // never left behind.
                if (temporaryFile.exists()) temporaryFile.delete()
            }
        } catch (error: Exception) {
            Log.e("LiteRTModelManager", "Failed to import LiteRT-LM model", error)
            _modelState.value = LiteRTModelState.Error(error.localizedMessage ?: "Model import failed.")
            Result.failure(error)
        }
    }
