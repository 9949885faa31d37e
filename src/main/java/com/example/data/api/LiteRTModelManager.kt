/*
 * Manages one on-device LiteRT-LM engine for the whole process. It finds, imports or downloads a
 * .litertlm model file into app storage, records where that file is in preferences, builds the
 * native engine on request and answers each prompt through a fresh native conversation. Model
 * state, settings, diagnostics and the imported-model record are published as StateFlows for
 * observers. The engine, the conversation and their counters are shared mutable fields: lifecycle
 * work runs under lifecycleMutex, and generation also holds nativeSessionMutex while the blocking
 * native call runs on a daemon thread with a timeout. restorePersistedModel only decides the state
 * and never builds the engine; generateStreaming throws unless initializeEngine has succeeded
 * first.
 */
package com.example.data.api

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import android.os.Build
import android.util.Log
import com.example.util.LiteRTPromptBudget
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.ExperimentalApi
import com.google.ai.edge.litertlm.ExperimentalFlags
import com.google.ai.edge.litertlm.SamplerConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * LiteRT-LM model manager for on-device inference. The native engine and
 * conversation are held as a single shared instance.
 */
object LiteRTModelManager {
    private const val TAG = "LiteRTModelManager"
    /**
     * Subdirectory of filesDir that holds imported and downloaded models; getModelsDirectory
     * creates it when it is missing.
     */
    const val MODEL_RELATIVE_DIR = "models"

    /**
     * File name inside the models directory that getModelFile falls back to when no model path has
     * been stored.
     */
    private const val LEGACY_MODEL_FILENAME = "granite-4.0-350M_q8_ekv1280.litertlm"
    private const val SECURE_MODEL_PREFS = "litertlm_model_metadata"
    /**
     * Keys in the store from SecurePreferences. Import and download write these keys as string
     * literals with the same values, so renaming one here means changing those literals too.
     */
    private const val SECURE_KEY_MODEL_PATH = "file_path"
    private const val SECURE_KEY_MODEL_FILENAME = "file_name"
    private const val SECURE_KEY_MODEL_SIZE = "file_size"
    private const val SECURE_KEY_IMPORTED_AT = "imported_at"
    /**
     * Plain private preferences that hold the sampling settings read by loadSettings and written
     * by updateSettings.
     */
    private const val PREFS_NAME = "litertlm_settings"
    private const val KEY_TEMP = "temperature"
    private const val KEY_TOPK = "top_k"
    private const val KEY_TOPP = "top_p"
    private const val KEY_CONTEXT = "context_window"
    private const val KEY_MAX_TOKENS = "max_tokens"
    private const val KEY_MULTI_TOKEN = "multi_token_prediction"
    private const val KEY_SYSTEM_PROMPT = "system_prompt"
    /**
     * Prompt length, in characters, above which compactPrompt cuts out the middle.
     */
    private const val MAX_ESTIMATED_PROMPT_CHARS = 2_800
    private const val MAX_NATIVE_TURNS = 2
    /**
     * Wall-clock limit for one native sendMessage call; the timeout message repeats this value as
     * 45 seconds.
     */
    private const val MAX_NATIVE_INFERENCE_MS = 45_000L
    private const val MAX_SAFE_OUTPUT_TOKENS = 384

    /**
     * Outcome of one generation computed under the locks. A non-null errorMessage is emitted
     * instead of text, so only one of the two fields is used.
     */
    private data class GenerationResult(
        val text: String = "",
        val errorMessage: String? = null,
    )

    /**
     * Lifecycle state for observers; download, import, initialization and generation all write to
     * it, including on failure.
     */
    private val _modelState = MutableStateFlow<LiteRTModelState>(LiteRTModelState.Idle)
    val modelState: StateFlow<LiteRTModelState> = _modelState.asStateFlow()

    private val _settings = MutableStateFlow(LiteRTSettings())
    val settings: StateFlow<LiteRTSettings> = _settings.asStateFlow()

    /**
     * Timing and backend figures from the last initialization or generation, plus the last error
     * text.
     */
    private val _diagnostics = MutableStateFlow(LiteRTDiagnostics())
    val diagnostics: StateFlow<LiteRTDiagnostics> = _diagnostics.asStateFlow()

    private val _importedModel = MutableStateFlow<ImportedLiteRTModel?>(null)
    val importedModel: StateFlow<ImportedLiteRTModel?> = _importedModel.asStateFlow()

    /**
     * lifecycleMutex serializes engine building, import, the close step of a download and each
     * whole generation; nativeSessionMutex is taken inside it around the native conversation
     * calls.
     */
    private val lifecycleMutex = Mutex()
    private val nativeSessionMutex = Mutex()
    /**
     * Native handles. engine and initializedModelPath are set together after a successful
     * initialization and cleared together by closeAllLocked, so a non-null engine matches that
     * path.
     */
    private var engine: Engine? = null
    private var conversation: Conversation? = null
    private var initializedModelPath: String? = null
    /**
     * Per-conversation counters: recreateConversationLocked sets both to zero, and each successful
     * reply adds one turn and the prompt length.
     */
    private var nativeTurnCount: Int = 0
    private var nativePromptChars: Int = 0

    /**
     * Single-thread executor for native calls. It is created lazily under synchronized(this) and
     * thrown away after a timeout.
     */
    @Volatile
    private var nativeInferenceExecutor: ExecutorService? = null

    /**
     * Missing keys fall back to the defaults of a fresh LiteRTSettings, and a stored null system
     * prompt falls back to the default text.
     */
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

    /**
     * Publishes the new settings at once and saves them asynchronously with apply.
     */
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
        // Only the conversation is dropped, so the next one is built with the new sampler values.
        // The engine stays, so a changed multiTokenPrediction only takes effect once
        // initializeEngine rebuilds the engine after closeAll or for a different model path.
        conversation?.runCatching { close() }
        conversation = null
    }

    /**
     * Returns filesDir/models, creating it first when it is absent.
     */
    fun getModelsDirectory(context: Context): File {
        val dir = File(context.filesDir, MODEL_RELATIVE_DIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Runs the download on the IO dispatcher. The default URL also turns on reuse of an existing
     * local copy in downloadModelOnIo.
     */
    suspend fun downloadModel(context: Context, url: String = ServiceSettings.modelDownloadUrl): Result<File> =
        withContext(Dispatchers.IO) { downloadModelOnIo(url, context) }

    private fun preferences(context: Context): SharedPreferences = SecurePreferences.get(context)

    /**
     * A non-blank stored path wins even if the file there is gone; otherwise the fallback name in
     * the models directory is returned, whether or not that file exists.
     */
    fun getModelFile(context: Context): File {
        val importedPath = preferences(context).getString(SECURE_KEY_MODEL_PATH, null)
        return if (!importedPath.isNullOrBlank()) {
            File(importedPath)
        } else {
            File(getModelsDirectory(context), LEGACY_MODEL_FILENAME)
        }
    }

    /**
     * Zero-length files count as absent, which matches the checks in initializeEngineOnIo and
     * getImportedModel.
     */
    fun isModelFilePresent(context: Context): Boolean {
        val file = getModelFile(context)
        return file.isFile && file.length() > 0L
    }

    /**
     * Compares against the current model path, so after a different file is imported this returns
     * false until initializeEngine rebuilds the engine.
     */
    fun isEngineLoaded(context: Context): Boolean {
        val modelPath = getModelFile(context).absolutePath
        return engine != null && initializedModelPath == modelPath
    }

    /**
     * Returns null when no path is stored or the file is missing or empty. The name and import
     * time fall back to the file's own name and lastModified when their keys are absent.
     */
    fun getImportedModel(context: Context): ImportedLiteRTModel? {
        val prefs = preferences(context)
        val path = prefs.getString(SECURE_KEY_MODEL_PATH, null) ?: return null
        val file = File(path)
        if (!file.exists() || file.length() <= 0L) return null
        return ImportedLiteRTModel(
            fileName = prefs.getString(SECURE_KEY_MODEL_FILENAME, file.name) ?: file.name,
            filePath = file.absolutePath,
            fileSizeBytes = file.length(),
            importedAt = prefs.getLong(SECURE_KEY_IMPORTED_AT, file.lastModified()),
        )
    }

    /**
     * Decides startup state without initializing a native delegate.
     */
    fun restorePersistedModel(context: Context) {
        // Settings are loaded first so that a later initializeEngine reads the stored sampler and
        // prediction values.
        loadSettings(context)
        _importedModel.value = getImportedModel(context)
        val expectedModelPath = _importedModel.value?.filePath ?: getModelFile(context).absolutePath
        // Ready only when an engine is already loaded for the expected path. Any present,
        // non-empty model file gives Idle, meaning it can be initialized; otherwise the state is
        // ModelNotFound.
        _modelState.value = when {
            engine != null && initializedModelPath == expectedModelPath ->
                LiteRTModelState.Ready
            _importedModel.value != null -> LiteRTModelState.Idle
            isModelFilePresent(context) -> LiteRTModelState.Idle
            else -> LiteRTModelState.ModelNotFound
        }
    }

    /**
     * Returns false, after setting ModelNotFound or Error, instead of throwing when the file is
     * missing or native setup fails.
     */
    suspend fun initializeEngine(context: Context): Boolean =
        withContext(Dispatchers.IO) { initializeEngineOnIo(context) }

    /**
     * Collects the flow from generateStreaming into one string, with no replay context.
     */
    suspend fun generate(prompt: String): String = withContext(Dispatchers.IO) { generateOnIo(prompt) }

    /**
     * A cold flow: nothing runs until it is collected. Each collection performs one full
     * generation and emits one string, either the reply or a user-facing error message. It throws
     * if no engine is loaded.
     */
    fun generateStreaming(
        prompt: String,
        replayContext: String? = null,
    ): Flow<String> = flow { streamGeneration(prompt, replayContext) }

    /**
     * Turns literal backslash-n pairs into real newlines and removes leading header and
     * status-placeholder lines before trimming.
     */
    private fun sanitizeAssistantText(raw: String): String =
        raw
            .replace("\\n", "\n")
            .replace(Regex("(?m)^\\s*\\**\\[Professor Sphere — Offline AI\\]\\**\\s*"), "")
            .replace(Regex("(?m)^\\s*_Preparing the offline tutor and searching the local textbook…_\\s*"), "")
            .trim()

    /**
     * Runs call on the shared inference thread and waits at most MAX_NATIVE_INFERENCE_MS. Other
     * failures inside call reach the caller wrapped in ExecutionException, and describeThrowable
     * walks its cause chain to find the native message.
     */
    private fun <T> sendNativeMessageWithTimeout(prompt: String, call: () -> T): T {
        val executor = synchronized(this) {
            nativeInferenceExecutor ?: Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "SphereLearn-LiteRT-Inference").apply { isDaemon = true }
            }.also { nativeInferenceExecutor = it }
        }
        val future: Future<T> = executor.submit(Callable { call() })
        try {
            return future.get(MAX_NATIVE_INFERENCE_MS, TimeUnit.MILLISECONDS)
        } catch (timeout: TimeoutException) {
            // On timeout the task is interrupted and the executor is shut down and forgotten. The
            // next call then gets a new thread instead of queuing behind a native call that may
            // still be running.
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
        // Example: a 5,000-char prompt keeps its first 1,868 chars (2,800 − 900 − 32) and its last
        // 900 chars around the marker, 2,797 chars in all. A prompt of exactly 2,800 chars is
        // returned unchanged.
        if (prompt.length <= MAX_ESTIMATED_PROMPT_CHARS) return prompt
        val instructionsBudget = 900
        // The 32 reserved chars leave room for the marker text, so the result stays under
        // MAX_ESTIMATED_PROMPT_CHARS.
        val evidenceBudget = MAX_ESTIMATED_PROMPT_CHARS - instructionsBudget - 32
        return buildString {
            append(prompt.take(evidenceBudget))
            append("\\n...[context compacted]...\\n")
            append(prompt.takeLast(instructionsBudget))
        }
    }

    private fun createConfiguredConversation(
        engine: Engine,
        promptChars: Int? = null,
    ): Conversation {
        val current = _settings.value
        // The output-token cap comes from LiteRTPromptBudget, which is given the prompt size (null
        // when the engine first starts) and the user's maxOutputTokens.
        val safeOutputTokens = LiteRTPromptBudget.outputTokensForPrompt(
            promptChars = promptChars,
            requestedTokens = current.maxOutputTokens,
        )
        // The seed is taken from the clock, so the same prompt can sample differently in each new
        // conversation.
        return engine.createConversation(
            ConversationConfig(
                samplerConfig = SamplerConfig(
                    topK = current.topK,
                    topP = current.topP.toDouble(),
                    temperature = current.temperature.toDouble(),
                    seed = System.currentTimeMillis().toInt(),
                ),
                maxOutputToken = safeOutputTokens,
            ),
        )
    }

    /**
     * The caller holds the session locks. The old conversation is closed, ignoring close failures,
     * before its replacement is stored and the counters are zeroed.
     */
    private fun recreateConversationLocked(engine: Engine, promptChars: Int? = null) {
        conversation?.runCatching { close() }
        conversation = createConfiguredConversation(engine, promptChars)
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

    /**
     * Closes the engine before deleting the model file it was built from, then removes all four
     * stored keys. The state becomes ModelNotFound even if the fallback file still exists. Any
     * exception is logged and reported as false.
     */
    fun removeImportedModel(context: Context): Boolean {
        return try {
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
        // Uses the object monitor rather than the coroutine mutexes. The engine is kept, and
        // streamGeneration builds a new conversation on every call anyway.
        synchronized(this) {
            conversation?.runCatching { close() }
            conversation = null
            nativeTurnCount = 0
            nativePromptChars = 0
        }
    }

    /**
     * Runs without taking lifecycleMutex. Only Ready is lowered to Idle; Error, Downloading and
     * other states are left as they were.
     */
    fun closeAll() {
        closeAllLocked()
        if (_modelState.value is LiteRTModelState.Ready) {
            _modelState.value = LiteRTModelState.Idle
        }
    }

    /**
     * Shuts down the executor first, interrupting any running native call, then closes the
     * conversation before the engine it came from. Close failures are swallowed, so every field is
     * still cleared.
     */
    private fun closeAllLocked() {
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

    /**
     * Walks the cause chain and returns the first non-blank message, else the outer exception's
     * simple class name, else "unknown error", capped at 500 chars. Example: an exception with a
     * blank message whose cause says "x" yields "x".
     */
    private fun describeThrowable(error: Throwable?): String {
        val message = error
            ?.let { throwable -> generateSequence(throwable) { it.cause }.mapNotNull { it.message?.takeIf(String::isNotBlank) }.toList() }
            ?.firstOrNull()
            ?: error?.javaClass?.simpleName
            ?: "unknown error"
        return message.take(500)
    }

    /**
     * Returns null for a missing cursor, a missing column, an empty result or any exception.
     */
    private fun queryDisplayName(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && column >= 0) cursor.getString(column) else null
        }
    }.getOrNull()

    private fun sanitizeFileName(raw: String): String {
        // Example: "dir/My Model!.litertlm" becomes "My_Model_.litertlm". Both kinds of slash are
        // stripped, so the result names a file directly in the models directory; a blank result
        // becomes the default name.
        val leaf = raw.substringAfterLast('/').substringAfterLast('\\').trim()
        val clean = leaf.replace(Regex("[^A-Za-z0-9._-]"), "_").take(180)
        return clean.ifBlank { "imported-model.litertlm" }
    }

    @OptIn(ExperimentalApi::class)
    private suspend fun initializeEngineOnIo(context: Context): Boolean =
        lifecycleMutex.withLock {
            val modelFile = getModelFile(context)
            // A missing or empty model file reports ModelNotFound and leaves any current engine
            // untouched.
            if (!modelFile.isFile || modelFile.length() <= 0L) {
                _modelState.value = LiteRTModelState.ModelNotFound
                return@withLock false
            }
            // A loaded engine for the same model path is reused (each request builds its own
            // conversation); otherwise everything is rebuilt.
            if (
                engine != null &&
                initializedModelPath == modelFile.absolutePath
            ) {
                _modelState.value = LiteRTModelState.Ready
                return@withLock true
            }

            // From here the engine is rebuilt from scratch: the old handles are closed before a
            // new engine is created.
            _modelState.value = LiteRTModelState.Initializing
            val startedAt = System.currentTimeMillis()
            try {
                closeAllLocked()
                // The speculative-decoding flag is global and is set only here, when a new engine
                // is built.
                val prefs = _settings.value

                // Speculative decoding follows the multi-token prediction setting
                ExperimentalFlags.enableSpeculativeDecoding = prefs.multiTokenPrediction

                // Hardcode CPU backend
                var initBackend = "CPU"

                // The engine is built from the absolute model path and the app cache directory, on
                // the CPU backend only.
                val config = EngineConfig(
                    modelPath = modelFile.absolutePath,
                    backend = Backend.CPU(),
                    cacheDir = context.cacheDir.absolutePath,
                )
                val eng = Engine(config)
                eng.initialize()
                Log.i("LiteRTModelManager", "LiteRT-LM engine initialized with $initBackend backend.")

                // Fields are assigned only after the conversation exists. If creating it fails,
                // eng was never stored, so it is closed here directly.
                try {
                    val conv = createConfiguredConversation(eng)

                    engine = eng
                    conversation = conv
                    initializedModelPath = modelFile.absolutePath
                    nativeTurnCount = 0
                    nativePromptChars = 0

                    val durationMs = System.currentTimeMillis() - startedAt
                    // requestedBackend notes speculative decoding when it was turned on;
                    // resolvedBackend is always the CPU label.
                    _diagnostics.value = _diagnostics.value.copy(
                        lastUpdated = System.currentTimeMillis(),
                        initLatencyMs = durationMs,
                        requestedBackend = if (prefs.multiTokenPrediction) "$initBackend (Speculative)" else initBackend,
                        resolvedBackend = initBackend,
                        lastError = null
                    )

                    _modelState.value = LiteRTModelState.Ready
                    return@withLock true
                } catch (error: Throwable) {
                    // Release the engine if the conversation could not be set up
                    runCatching { eng.close() }
                    throw error
                }
            } catch (error: Throwable) {
                Log.e("LiteRTModelManager", "LiteRT-LM engine initialization failed", error)
                closeAllLocked()
                // Example message: "Model initialization failed: <cause> [abi=arm64-v8a
                // modelBytes=123456789]", with every supported ABI joined by commas.
                val message = buildString {
                    append("Model initialization failed: ")
                    append(describeThrowable(error))
                    append(" [abi=")
                    append(Build.SUPPORTED_ABIS.joinToString(","))
                    append(" modelBytes=").append(modelFile.length())
                    append(']')
                }
                _diagnostics.value = _diagnostics.value.copy(
                    lastUpdated = System.currentTimeMillis(),
                    lastError = message
                )
                _modelState.value = LiteRTModelState.Error(message)
                // Failures are reported through state and diagnostics, and the call returns false
                // rather than throwing.
                false
            }
        }

    private suspend fun importUserModelOnIo(
        fileNameHint: String?,
        context: Context,
        uri: Uri,
    ): Result<ImportedLiteRTModel> =
        lifecycleMutex.withLock {
            try {
                // Prefer the caller's hint, then the content's display name, then a default name.
                val resolvedName = fileNameHint ?: queryDisplayName(context, uri) ?: "imported-model.litertlm"
                val displayName = sanitizeFileName(resolvedName)
                // The extension is checked after sanitizing and ignores case, so "Model.LITERTLM"
                // is accepted.
                if (!displayName.endsWith(".litertlm", ignoreCase = true)) {
                    return@withLock Result.failure(
                        IllegalArgumentException("Select a LiteRT-LM model with a .litertlm extension.")
                    )
                }

                // A null stream from openInputStream is returned as a failure, not thrown.
                val input = context.contentResolver.openInputStream(uri)
                    ?: return@withLock Result.failure(IOException("The selected file could not be opened."))

                val modelsDirectory = getModelsDirectory(context)
                // The copy goes to a hidden .importing file first, so a partial or empty copy
                // never replaces the destination. The finally block removes that file on every
                // exit.
                val temporaryFile = File(modelsDirectory, ".$displayName.importing")
                val destinationFile = File(modelsDirectory, displayName)
                try {
                    FileOutputStream(temporaryFile).use { output ->
                        input.use { it.copyTo(output) }
                    }
                    if (!temporaryFile.isFile || temporaryFile.length() <= 0L) {
                        return@withLock Result.failure(IOException("The selected model is empty."))
                    }

                    // The engine is closed only after the copy has succeeded, because the
                    // destination may be the file it was built from.
                    closeAllLocked()
                    if (destinationFile.exists() && !destinationFile.delete()) {
                        return@withLock Result.failure(IOException("The existing model could not be replaced."))
                    }
                    // When rename fails, the bytes are copied over instead and the temporary file
                    // is removed.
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
                    // These literals equal the SECURE_KEY_* values read by getModelFile and
                    // getImportedModel, so the new file becomes the current model.
                    preferences(context).edit()
                        .putString("file_name", model.fileName)
                        .putString("file_path", model.filePath)
                        .putLong("file_size", model.fileSizeBytes)
                        .putLong("imported_at", model.importedAt)
                        .apply()

                    _importedModel.value = model
                    // Idle, not Ready: the new file still needs initializeEngine.
                    _modelState.value = LiteRTModelState.Idle
                    Result.success(model)
                } finally {
                    if (temporaryFile.exists()) temporaryFile.delete()
                }
            } catch (error: Exception) {
                // Any exception, including one from the copy, becomes an Error state and a failed
                // Result; the finally block has already removed the temporary file.
                Log.e("LiteRTModelManager", "Failed to import LiteRT-LM model", error)
                _modelState.value = LiteRTModelState.Error(error.localizedMessage ?: "Model import failed.")
                Result.failure(error)
            }
        }

    /**
     * Unlike import, the download holds lifecycleMutex only while closing the engine, so
     * generation can go on during the transfer.
     */
    private suspend fun downloadModelOnIo(url: String, context: Context): Result<File> {
        // Determine output filename from URL path (strip query params)
        val rawFileName = runCatching {
            // Example: a URL whose path ends in "/files/model.litertlm" with a "?v=2" query gives
            // "model.litertlm". URL.path already leaves out the query, and the string fallback
            // strips it by hand when the URL does not parse.
            java.net.URL(url).path.substringAfterLast('/')
        }.getOrElse {
            url.substringBefore('?').substringAfterLast('/')
        }.ifBlank { "imported-model.litertlm" }
        val fileName = sanitizeFileName(rawFileName)

        // The target file and its hidden temporary file share the models directory.
        val modelFile = File(getModelsDirectory(context), fileName)
        val tempFile = File(getModelsDirectory(context), ".$fileName.downloading")

        // Reuse an existing local copy of the default Granite model instead of downloading it again.
        val localGraniteFile = if (url == ServiceSettings.modelDownloadUrl) {
            // Checks both the target name and the currently stored model file, with duplicates
            // removed by path, and takes the first non-empty one.
            listOf(modelFile, getModelFile(context))
                .distinctBy { it.absolutePath }
                .firstOrNull { it.isFile && it.length() > 0 }
        } else {
            null
        }

        if (localGraniteFile != null) {
            // The stored import time is kept when present; otherwise the file's lastModified is
            // used.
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
            // Progress starts at zero and advances only when the server reports a content length.
            _modelState.value = LiteRTModelState.Downloading(0f, 0.0)

            val connection = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                connect()
            }

            // Any status other than 200 sets Error and returns a failure before the temporary file
            // is opened.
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

                // Example: 50 MiB read of a 200 MiB file after 10 s gives a progress of 0.25 and a
                // speed of 5,120 KiB per second.
                if (fileLength > 0) {
                    val progress = totalBytesRead.toFloat() / fileLength.toFloat()
                    val elapsedSecs = (System.currentTimeMillis() - startTime) / 1000.0
                    // elapsedSecs is fractional, so the speed is 0 only when no millisecond has
                    // passed yet.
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

            // The new file is recorded with the current time, and the state returns to Idle; as
            // with import, initializeEngine must still run.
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
            // On any failure the partial temporary file is removed and the error text becomes the
            // Error state.
            if (tempFile.exists()) tempFile.delete()
            val msg = "Download failed: ${e.localizedMessage}"
            _modelState.value = LiteRTModelState.Error(msg)
            Result.failure(e)
        }
    }

    /**
     * Runs on Dispatchers.Default and holds lifecycleMutex for the whole generation, so imports
     * and engine rebuilds wait for it. The blocking native call itself runs on the inference
     * thread.
     */
    private suspend fun FlowCollector<String>.streamGeneration(
        prompt: String,
        replayContext: String?
    ) {
        val start      = System.currentTimeMillis()
        val safeResult = withContext(Dispatchers.Default) {
            lifecycleMutex.withLock {
                // A missing engine throws out of the flow instead of emitting an error string.
                val eng = engine
                    ?: throw IllegalStateException("Import and initialize a compatible .litertlm model first.")
                nativeSessionMutex.withLock {
                    val currentPrompt = compactPrompt(prompt)
                    // Each request starts a fresh conversation sized by the compacted current
                    // prompt, so no native history carries over. Earlier turns reach the model
                    // only through replayContext.
                    recreateConversationLocked(eng, currentPrompt.length)
                    // The replay context is cut to its first 1,400 chars and placed before the
                    // prompt, then the whole text is compacted again to the 2,800-char limit.
                    val firstPrompt = if (replayContext.isNullOrBlank()) currentPrompt
                    else compactPrompt(replayContext.take(1_400) + "\n\n" + currentPrompt)
                    try {
                        val reply = sendNativeMessageWithTimeout(firstPrompt) { conversation!!.sendMessage(firstPrompt) }
                        // Only the text parts of the reply are joined; other content types are
                        // dropped.
                        val text  = reply.contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }
                        val elapsed = System.currentTimeMillis() - start
                        // Rough estimate: about four characters per token.
                        val seconds = elapsed / 1_000f
                        val tokens  = text.length / 4
                        // Example: 800 chars in 4 s count as 200 tokens, or 50 per second. ttftMs
                        // holds the full elapsed time, since the reply arrives in one piece.
                        val tokensPerSecond = if (seconds > 0f) tokens / seconds else 0f
                        _diagnostics.value = _diagnostics.value.copy(
                            lastUpdated = System.currentTimeMillis(),
                            ttftMs = elapsed,
                            tokensPerSecond = tokensPerSecond
                        )
                        nativeTurnCount += 1
                        nativePromptChars += firstPrompt.length
                        GenerationResult(text = text)
                    } catch (t: Throwable) {
                        val description = describeThrowable(t)
                        // A capacity failure is recognised only by these substrings in the
                        // described error; any other failure is treated as fatal for this request.
                        val capacityProblem = description.contains("prefill", ignoreCase = true) ||
                            description.contains("state entries", ignoreCase = true) ||
                            description.contains("FAILED_PRECONDITION", ignoreCase = true)
                        if (!capacityProblem) {
                            Log.e("LiteRTModelManager", "LiteRT-LM inference failed without crashing the app: $description", t)
                            val userMessage = "Offline AI stopped safely. Reload the model before trying again."
                            _diagnostics.value = _diagnostics.value.copy(
                                lastUpdated = System.currentTimeMillis(),
                                lastError = description
                            )
                            // The engine is not closed here; the Error state tells the user to
                            // reload.
                            _modelState.value = LiteRTModelState.Error(userMessage)
                            GenerationResult(errorMessage = userMessage)
                        } else {
                            Log.w("LiteRTModelManager", "LiteRT-LM KV cache reached its prefill limit; recycling: $description")
                            // The retry prompt is firstPrompt, prefixed again by the first 1,400
                            // replay chars when replayContext is set, then compacted.
                            val retryPrompt = compactPrompt(
                                if (replayContext.isNullOrBlank()) firstPrompt
                                else replayContext.take(1_400) + "\n\n" + firstPrompt
                            )
                            // A new conversation discards the native state that hit the limit
                            // before the single retry.
                            recreateConversationLocked(eng, retryPrompt.length)
                            try {
                                val recovered = sendNativeMessageWithTimeout(retryPrompt) { conversation!!.sendMessage(retryPrompt) }
                                val recoveredText = recovered.contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }
                                val elapsed = System.currentTimeMillis() - start
                                val seconds = elapsed / 1_000f
                                val tokens  = recoveredText.length / 4
                                val tokensPerSecond = if (seconds > 0f) tokens / seconds else 0f
                                _diagnostics.value = _diagnostics.value.copy(
                                    lastUpdated = System.currentTimeMillis(),
                                    ttftMs = elapsed,
                                    tokensPerSecond = tokensPerSecond,
                                    lastError = null
                                )
                                // The counters are set, not added to, because the conversation was
                                // just recreated.
                                nativeTurnCount = 1
                                nativePromptChars = retryPrompt.length
                                GenerationResult(text = recoveredText)
                            } catch (retryError: Throwable) {
                                val retryDescription = describeThrowable(retryError)
                                Log.e("LiteRTModelManager", "LiteRT-LM retry failed without crashing the app: $retryDescription", retryError)
                                val userMessage = "Offline AI could not recover. Reload the model and try again."
                                _diagnostics.value = _diagnostics.value.copy(
                                    lastUpdated = System.currentTimeMillis(),
                                    lastError = retryDescription
                                )
                                // A second failure is final; no further retry is made.
                                _modelState.value = LiteRTModelState.Error(userMessage)
                                GenerationResult(errorMessage = userMessage)
                            }
                        }
                    }
                }
            }
        }

        // An error text is emitted as the only value, and the reply is skipped.
        safeResult.errorMessage?.let { emit(it); return }
        // Replies are cleaned and cut to 3,072 chars before being emitted.
        emit(sanitizeAssistantText(safeResult.text).take(3_072))
    }

    /**
     * Appends every emission; with one emission per generation, the result is either the reply or
     * the error text.
     */
    private suspend fun generateOnIo(prompt: String): String {
        val result = StringBuilder()
        generateStreaming(prompt).collect { result.append(it) }
        return result.toString()
    }
}
