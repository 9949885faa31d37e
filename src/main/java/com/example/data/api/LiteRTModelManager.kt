package com.example.data.api

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.example.util.LiteRTPromptBudget
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.SamplerConfig
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * LiteRT-LM model manager for on-device inference. The native engine and
 * conversation are held as a single shared instance.
 */
object LiteRTModelManager {
    private const val TAG = "LiteRTModelManager"
    const val MODEL_RELATIVE_DIR = "models"

    private const val LEGACY_MODEL_FILENAME = "granite-4.0-350M_q8_ekv1280.litertlm"
    private const val SECURE_MODEL_PREFS = "litertlm_model_metadata"
    private const val SECURE_KEY_MODEL_PATH = "file_path"
    private const val SECURE_KEY_MODEL_FILENAME = "file_name"
    private const val SECURE_KEY_MODEL_SIZE = "file_size"
    private const val SECURE_KEY_IMPORTED_AT = "imported_at"
    private const val PREFS_NAME = "litertlm_settings"
    private const val KEY_TEMP = "temperature"
    private const val KEY_TOPK = "top_k"
    private const val KEY_TOPP = "top_p"
    private const val KEY_CONTEXT = "context_window"
    private const val KEY_MAX_TOKENS = "max_tokens"
    private const val KEY_MULTI_TOKEN = "multi_token_prediction"
    private const val KEY_SYSTEM_PROMPT = "system_prompt"
    private const val DEFAULT_MODEL_URL =
        "https://huggingface.co/litert-community/granite-4.0-350m-litert-lm/resolve/main/granite-4.0-350m_q8_ekv1280.litertlm?download=true"
    private const val MAX_ESTIMATED_PROMPT_CHARS = 2_800
    private const val MAX_NATIVE_TURNS = 2
    private const val MAX_NATIVE_INFERENCE_MS = 45_000L
    private const val MAX_SAFE_OUTPUT_TOKENS = 384

    private data class GenerationResult(
        val text: String = "",
        val errorMessage: String? = null,
    )

    private val _modelState = MutableStateFlow<LiteRTModelState>(LiteRTModelState.Idle)
    val modelState: StateFlow<LiteRTModelState> = _modelState.asStateFlow()

    private val _settings = MutableStateFlow(LiteRTSettings())
    val settings: StateFlow<LiteRTSettings> = _settings.asStateFlow()

    private val _diagnostics = MutableStateFlow(LiteRTDiagnostics())
    val diagnostics: StateFlow<LiteRTDiagnostics> = _diagnostics.asStateFlow()

    private val _importedModel = MutableStateFlow<ImportedLiteRTModel?>(null)
    val importedModel: StateFlow<ImportedLiteRTModel?> = _importedModel.asStateFlow()

    private val lifecycleMutex = Mutex()
    private val nativeSessionMutex = Mutex()
    private var engine: Engine? = null
    private var conversation: Conversation? = null
    private var initializedModelPath: String? = null
    private var nativeTurnCount: Int = 0
    private var nativePromptChars: Int = 0

    @Volatile
    private var nativeInferenceExecutor: ExecutorService? = null

    fun loadSettings(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val defaults = LiteRTSettings()
        _settings.value = LiteRTSettings(
            temperature = prefs.getFloat(KEY_TEMP, defaults.temperature),
            topK = prefs.getInt(KEY_TOPK, defaults.topK),
            topP = prefs.getFloat(KEY_TOPP, defaults.topP),
            contextWindow = prefs.getInt(KEY_CONTEXT, defaults.contextWindow),
            maxOutputTokens = prefs.getInt(KEY_MAX_TOKENS, defaults.maxOutputTokens),
            multiTokenPrediction = prefs.getBoolean(KEY_MULTI_TOKEN, defaults.multiTokenPrediction),
            systemPrompt = prefs.getString(KEY_SYSTEM_PROMPT, defaults.systemPrompt) ?: defaults.systemPrompt,
        )
    }

    fun updateSettings(context: Context, newSettings: LiteRTSettings) {
        _settings.value = newSettings
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putFloat(KEY_TEMP, newSettings.temperature)
            .putInt(KEY_TOPK, newSettings.topK)
            .putFloat(KEY_TOPP, newSettings.topP)
            .putInt(KEY_CONTEXT, newSettings.contextWindow)
            .putInt(KEY_MAX_TOKENS, newSettings.maxOutputTokens)
            .putBoolean(KEY_MULTI_TOKEN, newSettings.multiTokenPrediction)
            .putString(KEY_SYSTEM_PROMPT, newSettings.systemPrompt)
            .apply()
        // The conversation is closed but the engine is kept, so the next conversation is built
        // with the new sampler and token settings.
        conversation?.runCatching { close() }
        conversation = null
    }

    fun getModelsDirectory(context: Context): File {
        val dir = File(context.filesDir, MODEL_RELATIVE_DIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    suspend fun downloadModel(context: Context, url: String = DEFAULT_MODEL_URL): Result<File> =
        withContext(Dispatchers.IO) { downloadModelOnIo(url, context) }

    private fun preferences(context: Context): SharedPreferences = SecurePreferences.get(context)

    fun getModelFile(context: Context): File {
        val importedPath = preferences(context).getString(SECURE_KEY_MODEL_PATH, null)
        return if (!importedPath.isNullOrBlank()) {
            File(importedPath)
        } else {
            File(getModelsDirectory(context), LEGACY_MODEL_FILENAME)
        }
    }

    fun isModelFilePresent(context: Context): Boolean {
        val file = getModelFile(context)
        // A zero-length file counts as absent.
        return file.isFile && file.length() > 0L
    }

    fun isEngineLoaded(context: Context): Boolean {
        val modelPath = getModelFile(context).absolutePath
        // Comparing paths means that swapping the model file counts as not loaded, even while an
        // engine is still open.
        return engine != null && conversation != null && initializedModelPath == modelPath
    }

    fun getImportedModel(context: Context): ImportedLiteRTModel? {
        val prefs = preferences(context)
        val path = prefs.getString(SECURE_KEY_MODEL_PATH, null) ?: return null
        val file = File(path)
        // A stored path whose file is missing or empty counts as no import. The file name and
        // import time fall back to the file's own values.
        if (!file.exists() || file.length() <= 0L) return null
        return ImportedLiteRTModel(
            fileName = prefs.getString(SECURE_KEY_MODEL_FILENAME, file.name) ?: file.name,
            filePath = file.absolutePath,
            fileSizeBytes = file.length(),
            importedAtMillis = prefs.getLong(SECURE_KEY_IMPORTED_AT, file.lastModified()),
        )
    }

    /**
     * Decides startup state without initializing a native delegate.
     */
    fun restorePersistedModel(context: Context) {
        loadSettings(context)
        _importedModel.value = getImportedModel(context)
        val expectedModelPath = _importedModel.value?.filePath ?: getModelFile(context).absolutePath
        // Ready is reported only when the loaded engine belongs to the model currently expected. A
        // stored import or a non-empty legacy file gives Idle, and nothing is loaded here.
        _modelState.value = when {
            engine != null && conversation != null && initializedModelPath == expectedModelPath ->
                LiteRTModelState.Ready
            _importedModel.value != null -> LiteRTModelState.Idle
            isModelFilePresent(context) -> LiteRTModelState.Idle
            else -> LiteRTModelState.ModelNotFound
        }
    }

    suspend fun initializeEngine(context: Context): Boolean =
        withContext(Dispatchers.IO) { initializeEngineOnIo(context) }

    suspend fun generate(prompt: String): String = withContext(Dispatchers.IO) { generateOnIo(prompt) }

    fun generateStreaming(
        prompt: String,
        replayContext: String? = null,
    ): Flow<String> = flow { streamGeneration(prompt, replayContext) }

    private fun sanitizeAssistantText(raw: String): String =
        raw
            .replace("\\n", "\n")
            .replace(Regex("(?m)^\\s*\\**\\[Professor Sphere — Offline AI\\]\\**\\s*"), "")
            .replace(Regex("(?m)^\\s*_Preparing the offline tutor and searching the local textbook…_\\s*"), "")
            .trim()

    private fun <T> sendNativeMessageWithTimeout(prompt: String, call: () -> T): T {
        // One daemon inference thread is created lazily and reused across calls. Being a daemon,
        // it never keeps the process alive.
        val executor = synchronized(this) {
            nativeInferenceExecutor ?: Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "SphereLearn-LiteRT-Inference").apply { isDaemon = true }
            }.also { nativeInferenceExecutor = it }
        }
        val future: Future<T> = executor.submit(Callable { call() })
        try {
            // Failures thrown by the call itself are not caught here. They reach the caller
            // wrapped in an ExecutionException.
            return future.get(MAX_NATIVE_INFERENCE_MS, TimeUnit.MILLISECONDS)
        } catch (timeout: TimeoutException) {
            // After a timeout, the executor is shut down and discarded, so the next call starts on
            // a new thread. The timed-out native call may still be running on the old one.
            future.cancel(true)
            synchronized(this) {
                nativeInferenceExecutor?.shutdownNow()
                nativeInferenceExecutor = null
            }
            throw IllegalStateException("LiteRT-LM inference timed out after 45 seconds", timeout)
        }
    }

    /** Keeps the head and tail of an oversized prompt and drops the middle. */
    private fun compactPrompt(prompt: String): String {
        // An oversized prompt keeps its first 1,868 characters (2,800 − 900 − 32) and its last
        // 900, with the marker between them. The 32 characters reserved cover the 29-character
        // marker. For a 5,000-character prompt, this gives 1,868 + 29 + 900 = 2,797 characters,
        // under the cap.
        if (prompt.length <= MAX_ESTIMATED_PROMPT_CHARS) return prompt
        val instructionsBudget = 900
        val evidenceBudget = MAX_ESTIMATED_PROMPT_CHARS - instructionsBudget - 32
        return buildString {
            append(prompt.take(evidenceBudget))
            // The marker holds literal backslash-n pairs, not newlines, which is the same form
            // sanitizeAssistantText turns into real line breaks.
            append("\\n...[context compacted]...\\n")
            append(prompt.takeLast(instructionsBudget))
        }
    }

    private fun createConfiguredConversation(
        engine: Engine,
        promptChars: Int? = null,
    ): Conversation {
        val current = _settings.value
        // The output token count is bounded by the prompt length. Null means the prompt length is
        // unknown.
        val safeOutputTokens = LiteRTPromptBudget.outputTokensForPrompt(
            promptChars = promptChars,
            requestedOutputTokens = current.maxOutputTokens,
        )
        return engine.createConversation(
            ConversationConfig(
                samplerConfig = SamplerConfig(
                    topK = current.topK,
                    topP = current.topP.toDouble(),
                    temperature = current.temperature.toDouble(),
                    seed = System.currentTimeMillis().toInt(),
                ),
                maxOutputTokens = safeOutputTokens,
            ),
        )
    }

    private fun recreateConversationLocked(engine: Engine, promptChars: Int? = null) {
        conversation?.runCatching { close() }
        conversation = createConfiguredConversation(engine, promptChars)
        // The counters track the conversation being replaced, so they restart at zero.
        nativeTurnCount = 0
        nativePromptChars = 0
    }

    /**
     * Imports a user-selected model file.
     */
    suspend fun importUserModel(
        context: Context,
        uri: Uri,
        fileNameHint: String?,
    ): Result<ImportedLiteRTModel> = withContext(Dispatchers.IO) {
        importUserModelOnIo(fileNameHint, context, uri)
    }

    fun removeImportedModel(context: Context): Boolean {
        return try {
            // Native handles are released before the model file is deleted and its metadata
            // cleared. Any exception gives false, and the result of the file deletion is ignored.
            closeAll()
            preferences(context).getString(SECURE_KEY_MODEL_PATH, null)
                ?.let { path -> if (path.isNotBlank()) File(path).delete() }
            preferences(context).edit()
                .remove(SECURE_KEY_MODEL_FILENAME)
                .remove(SECURE_KEY_MODEL_PATH)
                .remove(SECURE_KEY_MODEL_SIZE)
                .remove(SECURE_KEY_IMPORTED_AT)
                .apply()
            _importedModel.value = null
            _modelState.value = LiteRTModelState.ModelNotFound
            true
        } catch (error: Exception) {
            Log.e(TAG, "Failed to remove imported model", error)
            false
        }
    }

    /** Starts a fresh offline chat without tearing down the loaded model engine. */
    fun resetConversation() {
        synchronized(this) {
            conversation?.runCatching { close() }
            conversation = null
            nativeTurnCount = 0
            nativePromptChars = 0
        }
    }

    fun closeAll() {
        closeAllLocked()
        // Only a Ready state drops to Idle. States such as ModelNotFound are kept as they are.
        if (_modelState.value is LiteRTModelState.Ready) {
            _modelState.value = LiteRTModelState.Idle
        }
    }

    private fun closeAllLocked() {
        // The inference thread is interrupted before the conversation and engine are closed. Close
        // failures are swallowed, so the fields are always cleared.
        nativeInferenceExecutor?.shutdownNow()
        nativeInferenceExecutor = null
        conversation?.runCatching { close() }
        engine?.runCatching { close() }
        conversation = null
        engine = null
        initializedModelPath = null
        nativeTurnCount = 0
        nativePromptChars = 0
    }

    private fun describeThrowable(error: Throwable?): String {
        // This walks the cause chain and takes the first non-blank message. Failing that, it uses
        // the class name, and a null error gives "unknown error". The text is capped at 500
        // characters.
        val message = error
            ?.let { throwable -> generateSequence(throwable) { it.cause }.mapNotNull { it.message?.takeIf(String::isNotBlank) }.toList() }
            ?.firstOrNull()
            ?: error?.javaClass?.simpleName
            ?: "unknown error"
        return message.take(500)
    }

    private fun queryDisplayName(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // This returns null when the query fails, the cursor is empty, or there is no
            // display-name column.
            if (cursor.moveToFirst() && column >= 0) cursor.getString(column) else null
        }
    }.getOrNull()

    private fun sanitizeFileName(raw: String): String {
        // Both slash kinds are stripped, so "dir\a b?.litertlm" becomes "a_b_.litertlm". Names are
        // capped at 180 characters, and a blank name falls back to a default.
        val leaf = raw.substringAfterLast('/').substringAfterLast('\\').trim()
        val clean = leaf.replace(Regex("[^A-Za-z0-9._-]"), "_").take(180)
        return clean.ifBlank { "imported-model.litertlm" }
    }

}
