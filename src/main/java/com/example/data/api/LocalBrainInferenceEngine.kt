/*
 * Keeps an in-memory knowledge base of topics parsed from JSON files in app storage, answers
 * questions by scoring word matches against it, and records one imported model file. All state
 * sits in three StateFlows on a single object: initEngine fills them from disk, the import methods
 * write a file and then refresh the matching flow, and generateInferenceResponse reads only the
 * current items and model status. The answering code reads nothing from the model except its
 * isLoaded flag. Imports run on Dispatchers.IO, and the knowledge reload after a brain import
 * switches to Main.
 */
package com.example.data.api

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Being an object, its flows are shared by every caller in the process, so a reload or import
 * replaces what all collectors see.
 */
object LocalBrainInferenceEngine {
    private const val BRAIN_DIR = "brain_knowledge"
    private const val MODEL_DIR = "offline_models"

    private val _modelStatus = MutableStateFlow(LocalModelStatus())
    val modelStatus: StateFlow<LocalModelStatus> = _modelStatus.asStateFlow()

    private val _loadedBrainItems = MutableStateFlow<List<BrainKnowledgeItem>>(emptyList())
    val loadedBrainItems: StateFlow<List<BrainKnowledgeItem>> = _loadedBrainItems.asStateFlow()

    private val _brainFilesList = MutableStateFlow<List<String>>(emptyList())
    val brainFilesList: StateFlow<List<String>> = _brainFilesList.asStateFlow()

    /** Loads the brain files and publishes the newest imported model file, if any. */
    fun initEngine(context: Context) {
        loadBrainKnowledgeBase(context)
        // Picks the most recently modified non-empty file. A missing folder or no such file
        // returns early and leaves the status untouched, but the brain files have already been
        // loaded. modelName is left at its default here, while importUserModelFile sets it.
        val model = File(context.filesDir, MODEL_DIR).listFiles()
            ?.filter { it.isFile && it.length() > 0L }
            ?.maxByOrNull { it.lastModified() }
            ?: return
        _modelStatus.value = LocalModelStatus(
            isLoaded = true,
            fileName = model.name,
            filePath = model.absolutePath,
            fileSizeMB = "%.2f MB".format(model.length() / (1024.0 * 1024.0)),
            importedAt = model.lastModified()
        )
    }

    /**
     * Reads every .sjson/.sjso file in brain_knowledge. A file holds a JSON array of topics:
     * {id, topic, subject, keywords[], content, formulas[], sampleQuestions[{question, answer}]}.
     * A file that does not parse is listed but adds no items.
     */
    fun loadBrainKnowledgeBase(context: Context) {
        // If the folder is missing, listFiles gives null and orEmpty turns it into an empty list,
        // which clears both flows. Suffixes match case-insensitively. Sorting by name fixes item
        // order, and that order breaks score ties later.
        val files = File(context.filesDir, BRAIN_DIR).listFiles()
            ?.filter { it.isFile && (it.name.endsWith(".sjson", true) || it.name.endsWith(".sjso", true)) }
            ?.sortedBy { it.name }
            .orEmpty()
        _brainFilesList.value = files.map { it.name }
        // One bad entry, such as a missing topic or content or a non-array root, drops the whole
        // file, yet its name still appears in brainFilesList.
        _loadedBrainItems.value = files.flatMap { file ->
            runCatching { parseBrainFile(file.readText(), file.name) }
                .onFailure { Log.e("LocalBrainEngine", "Unreadable brain file ${file.name}", it) }
                .getOrDefault(emptyList())
        }
    }

    private fun parseBrainFile(text: String, fileName: String): List<BrainKnowledgeItem> {
        val array = JSONArray(text)
        // An absent array gives length 0 and an empty list, so the !! runs only when the receiver
        // is non-null.
        fun JSONArray?.strings() = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val samples = item.optJSONArray("sampleQuestions")
            BrainKnowledgeItem(
                id = item.optString("id").ifBlank { "$fileName#$index" },
                topic = item.getString("topic"),
                subject = item.optString("subject", "General"),
                keywords = item.optJSONArray("keywords").strings(),
                content = item.getString("content"),
                formulas = item.optJSONArray("formulas").strings(),
                sampleQuestions = (0 until (samples?.length() ?: 0)).map {
                    val sample = samples!!.getJSONObject(it)
                    sample.getString("question") to sample.getString("answer")
                },
                sourceFileName = fileName
            )
        }
    }

    /**
     * Scores each topic by the question words found in its keywords (3 each), topic (2) and
     * content (1), with a bonus for the asked subject; the best topic answers. Confidence is the
     * share of question words matched, 0 to 100.
     */
    fun generateInferenceResponse(question: String, subject: String?): BrainInferenceResult {
        val stopWords = setOf("the", "and", "are", "for", "how", "what", "who", "why", "which", "with", "this", "that", "from", "into", "about")
        // Lowercases the question, splits it on anything outside a-z0-9, and drops short words and
        // stop words. The set counts each word once. "What is the pH of HCl?" leaves only {hcl}.
        // Accented letters act as separators.
        val words = question.lowercase().split(Regex("[^a-z0-9]+")).filter { it.length > 2 && it !in stopWords }.toSet()
        val best = _loadedBrainItems.value.map { item ->
            val keywords = item.keywords.map { it.lowercase() }
            val topic = item.topic.lowercase()
            val content = item.content.lowercase()
            // Matching is by substring, so "ion" also matches "reaction". Each word counts once
            // however many fields it hits.
            val matched = words.filter { word -> keywords.any { it.contains(word) } || topic.contains(word) || content.contains(word) }
            // For example, a word found in a keyword and in the content scores 3+1=4. The subject
            // bonus adds 1 once per item, not once per word.
            val score = words.sumOf { word ->
                (if (keywords.any { it.contains(word) }) 3 else 0) + (if (topic.contains(word)) 2 else 0) + (if (content.contains(word)) 1 else 0)
            } + if (!subject.isNullOrBlank() && item.subject.equals(subject, ignoreCase = true)) 1 else 0
            Triple(item, score, matched.size)
        }.filter { it.third > 0 }.maxByOrNull { it.second }
        val modelActive = _modelStatus.value.isLoaded
        // Reached when no files are loaded, no word survives filtering, or no item matches.
        if (best == null) {
            return BrainInferenceResult(
                query = question,
                responseText = "No imported brain file covers \"${question.trim()}\" yet. Import a .sjson brain file for this subject.",
                matchedTopic = "",
                matchedSubject = subject.orEmpty(),
                sourceBrainFile = "",
                confidenceScore = 0,
                isBrainMatchFound = false,
                modelActive = modelActive
            )
        }
        val (item, _, matchedWords) = best
        // Picks the sample whose question contains the most question words, taking the first on
        // ties. It is the first sample even when none match, and null only when the topic has no
        // samples.
        val sample = item.sampleQuestions.maxByOrNull { (q, _) -> words.count { q.lowercase().contains(it) } }
        val response = buildString {
            append("**").append(item.topic).append("** (").append(item.subject).append(")\n\n")
            append(item.content.trim())
            if (item.formulas.isNotEmpty()) append("\n\nFormulas:\n").append(item.formulas.joinToString("\n") { "• $it" })
            sample?.let { (q, a) -> append("\n\nExample: ").append(q).append("\nAnswer: ").append(a) }
        }
        return BrainInferenceResult(
            query = question,
            responseText = response,
            matchedTopic = item.topic,
            matchedSubject = item.subject,
            sourceBrainFile = item.sourceFileName,
            confidenceScore = if (words.isEmpty()) 0 else matchedWords * 100 / words.size,
            isBrainMatchFound = true,
            modelActive = modelActive
        )
    }

    /**
     * Imports a .sjson or .sjso knowledge file, copies it into application storage,
     * and reloads the knowledge base.
     */
    suspend fun importBrainFile(context: Context, uri: Uri, defaultName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@withContext false
            // Reads the whole file into memory as text. Nothing checks that it is valid JSON, so a
            // bad file is stored and later only logged by the reload.
            val content = inputStream.bufferedReader().use { it.readText() }
            inputStream.close()

            // "chem.json" becomes "brain1_chem.json" and then "brain1_chem.json.sjson".
            // "Brain_x.sjso" stays unchanged.
            var name = defaultName.trim()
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

            // A file of the same name is overwritten.
            val targetFile = File(brainDir, name)
            // Rejects names that resolve outside the folder, such as ones with "..", and names
            // that resolve to the folder itself.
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

            // Used when the hint is null or blank.
            val rawName = fileNameHint?.takeIf { it.isNotBlank() } ?: "stentor3_20m_model.bin"
            val targetFile = File(modelDir, rawName)
            if (!isWithinDirectory(modelDir, targetFile)) {
                inputStream.close()
                Log.e("LocalBrainEngine", "Rejected model file name outside model directory")
                return@withContext false
            }

            // Streams the bytes without holding the model in memory and overwrites any file of the
            // same name.
            FileOutputStream(targetFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
            inputStream.close()

            val sizeLabel = "%.2f MB".format(targetFile.length() / (1024.0 * 1024.0))
            // importedAt is the import time here, while initEngine uses the file's lastModified.
            _modelStatus.value = LocalModelStatus(
                isLoaded = true,
                modelName = "Stentor3-20M",
                fileName = targetFile.name,
                filePath = targetFile.absolutePath,
                fileSizeMB = sizeLabel,
                importedAt = System.currentTimeMillis()
            )

            Log.d("LocalBrainEngine", "Successfully imported user model file: ${targetFile.name} ($sizeLabel)")
            true
        } catch (e: Exception) {
            Log.e("LocalBrainEngine", "Failed to import user model file", e)
            false
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
     * elements, so a sibling folder named brain_knowledge2 does not count as inside
     * brain_knowledge.
     */
    private fun isWithinDirectory(dir: File, file: File): Boolean {
        val basePath = dir.canonicalFile.toPath()
        val targetPath = file.canonicalFile.toPath()
        return targetPath != basePath && targetPath.startsWith(basePath)
    }
}
