package com.example.data.api

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LocalBrainInferenceEngine {

    /**
     * Imports a .sjson or .sjso knowledge file, copies it into application storage,
     * and reloads the knowledge base.
     */
    suspend fun importBrainFile(context: Context, uri: Uri, defaultName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@withContext false
            val content = inputStream.bufferedReader().use { it.readText() }
            inputStream.close()

            var name = defaultName.trim()
            // The check ignores case, so "Brain2" is kept, while "notes" becomes "brain1_notes"
            // and then "brain1_notes.sjson".
            if (!name.startsWith("brain", ignoreCase = true)) {
                name = "brain1_$name"
            }
            if (!name.endsWith(".sjson", ignoreCase = true) && !name.endsWith(".sjso", ignoreCase = true)) {
                name = "$name.sjson"
            }

            val brainDir = File(context.filesDir, "brain_knowledge")
            if (!brainDir.exists()) {
                brainDir.mkdirs()
            }

            val targetFile = File(brainDir, name)
            // A name such as "brain/../../x.sjson" passes the prefix and suffix rules, so only
            // this check keeps the write inside brainDir.
            if (!isWithinDirectory(brainDir, targetFile)) {
                Log.e("LocalBrainEngine", "Rejected brain file name outside knowledge directory")
                return@withContext false
            }
            targetFile.writeText(content)

            // Reload the knowledge base on the main thread
            withContext(Dispatchers.Main) {
                loadBrainKnowledgeBase(context)
            }
            true
        } catch (e: Exception) {
            Log.e("LocalBrainEngine", "Failed to import brain file", e)
            false
        }
    }

    /**
     * Copies a user-selected model file into the app's offline_models directory
     * and publishes its status.
     */
    suspend fun importUserModelFile(context: Context, uri: Uri, fileNameHint: String?): Boolean = withContext(Dispatchers.IO) {
        try {
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@withContext false
            val modelDir = File(context.filesDir, "offline_models")
            if (!modelDir.exists()) {
                modelDir.mkdirs()
            }

            // A null or blank hint falls back to the default file name.
            val rawName = fileNameHint?.takeIf { it.isNotBlank() } ?: "stentor3_20m_model.bin"
            val targetFile = File(modelDir, rawName)
            if (!isWithinDirectory(modelDir, targetFile)) {
                // The stream is not yet inside a use block, so it is closed before this early
                // return.
                inputStream.close()
                Log.e("LocalBrainEngine", "Rejected model file name outside model directory")
                return@withContext false
            }

            FileOutputStream(targetFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
            inputStream.close()

            // For example, 20971520 bytes gives "20.00 MB".
            val sizeLabel = "%.2f MB".format(targetFile.length() / (1024.0 * 1024.0))
            _modelStatus.value = LocalModelStatus(
                isDownloaded = true,
                modelTag = "Stentor3-20M",
                fileName = targetFile.name,
                localPath = targetFile.absolutePath,
                sizeLabel = sizeLabel,
                timestamp = System.currentTimeMillis()
            )

            Log.d("LocalBrainEngine", "Successfully imported user model file: ${targetFile.name} ($sizeLabel)")
            true
        } catch (e: Exception) {
            Log.e("LocalBrainEngine", "Failed to import user model file", e)
            false
        }
    }

    /**
     * Both paths are canonicalized, so ".." segments and symlinks resolve before comparing.
     * Path.startsWith matches whole name elements, so a sibling like "brain_knowledge2" is not
     * inside "brain_knowledge". A name that resolves to the directory itself is rejected.
     */
    private fun isWithinDirectory(dir: File, file: File): Boolean {
        val basePath = dir.canonicalFile.toPath()
        val targetPath = file.canonicalFile.toPath()
        return targetPath != basePath && targetPath.startsWith(basePath)
    }
}
