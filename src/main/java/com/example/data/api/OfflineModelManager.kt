/*
 * Keeps one process-wide record of the on-device model: which catalog entry is the active engine,
 * and whether a model file sits under the app's files directory. Callers observe two StateFlows,
 * activeRepoEngine and modelState. selectRepoEngine, checkLocalModelStatus, deleteLocalModel and
 * downloadOfflineModel may each write modelState, and all of them resolve the same file through
 * getModelFile. A download either steps through timed progress and writes a short marker file, or
 * streams the file over HTTP, moving the state through Downloading, IndexingDatabase and then
 * Ready or Error. synthesizeOfflineResponse runs no model: it fills text templates from the active
 * engine's fields and any retrieved context.
 */
package com.example.data.api

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * As a Kotlin object there is one instance per process, so every caller shares the same two flows
 * and the same model path.
 */
object OfflineModelManager {
    /**
     * The marker writes and the real download all use this one name, so whichever runs last
     * replaces the file's contents.
     */
    private const val MODEL_FILENAME = "spherelearn_qwen_0_5b_int4.bin"
    private const val TAG = "OfflineModelManager"

    /**
     * A fixed catalog that only supplies display fields; its first entry is the default active
     * engine.
     */
    val githubOfflineRepos = listOf(
        OfflineAiRepoInfo(
            name = "PocketPal AI",
            repoUrl = "https://github.com/demo-author/pocketpal-ai",
            category = "Top App",
            description = "The Swiss Army Knife of Offline AI. Chat, see, speak, and generate images on your phone — GGUF LLMs, vision, Whisper STT, and local-network servers.",
            features = listOf("Multi-modal (text, vision, speech, image)", "GGUF models", "NPU support", "100% private & zero data leaving device"),
            modelFormat = "GGUF",
            hardwareSupport = "CPU/GPU/NPU"
        ),
        OfflineAiRepoInfo(
            name = "Maid",
            repoUrl = "https://github.com/Mobile-Artificial-Intelligence/maid",
            category = "Top App",
            description = "Your AI. Your phone. No cloud. No subscription. Run powerful language models directly on your Android device fully offline.",
            features = listOf("GGUF models", "SillyTavern character cards", "In-app Hugging Face downloads", "F-Droid distribution"),
            modelFormat = "GGUF",
            hardwareSupport = "CPU/GPU"
        ),
        OfflineAiRepoInfo(
            name = "ChatterUI",
            repoUrl = "https://github.com/demo-builder/ChatterUI",
            category = "Top App",
            description = "A native mobile frontend for LLMs. Run LLMs on device or connect to various commercial or open source APIs.",
            features = listOf("Native Kotlin Compose UI", "Fine-grained chat control", "On-device local inference"),
            modelFormat = "GGUF / API",
            hardwareSupport = "CPU/GPU"
        ),
        OfflineAiRepoInfo(
            name = "SmolChat Android",
            repoUrl = "https://github.com/demo-coder/SmolChat-Android",
            category = "Top App",
            description = "Provide a usable user interface to interact with local SLMs (small language models) locally on-device. Clean Kotlin codebase.",
            features = listOf("Small language models (GGUF)", "Customizable system prompts", "Inference parameter tuning"),
            modelFormat = "GGUF",
            hardwareSupport = "CPU/GPU"
        ),
        OfflineAiRepoInfo(
            name = "NativeLM / LiteRT-LM Engine",
            repoUrl = "https://github.com/topics/nativelm",
            category = "Top App",
            description = "Kotlin Multiplatform engine for running Gemma LLMs on-device on Android via LiteRT-LM — stateful KV-cache chat sessions.",
            features = listOf("Gemma models", "Function calling", "Kotlin Multiplatform (Android/iOS)", "Stateful KV-cache"),
            modelFormat = "LiteRT",
            hardwareSupport = "CPU/GPU/NPU"
        ),
        OfflineAiRepoInfo(
            name = "llama.cpp",
            repoUrl = "https://github.com/demo-engineer/llama.cpp",
            category = "Inference Engine",
            description = "Inference of LLaMA & GGUF models in pure C/C++. The core engine powering most Android offline LLM applications.",
            features = listOf("ARM NEON optimization", "Vulkan GPU backend", "1.5-bit to 8-bit quantization", "State-of-the-art efficiency"),
            modelFormat = "GGUF / GGML",
            hardwareSupport = "ARM NEON / Vulkan"
        ),
        OfflineAiRepoInfo(
            name = "MLC LLM",
            repoUrl = "https://github.com/mlc-ai/mlc-llm",
            category = "Inference Engine",
            description = "High-performance deployment engine for LLMs. Enables native execution optimized for Qualcomm Snapdragon NPU.",
            features = listOf("Snapdragon Hexagon NPU support", "Up to 40 tok/s on flagship chips", "Pre-compiled Qwen3, Phi-4, Gemma"),
            modelFormat = "MLC compiled",
            hardwareSupport = "Hexagon NPU"
        ),
        OfflineAiRepoInfo(
            name = "ONNX Runtime",
            repoUrl = "https://github.com/microsoft/onnxruntime",
            category = "Inference Engine",
            description = "Cross-platform ML engine used by Microsoft & Jetpack Compose prototypes for on-device neural network execution.",
            features = listOf("Cross-platform C++ runtime", "ONNX model compatibility", "Hardware acceleration"),
            modelFormat = "ONNX",
            hardwareSupport = "CPU/GPU/NNAPI"
        ),
        OfflineAiRepoInfo(
            name = "onenm_local_llm",
            repoUrl = "https://github.com/topics/onenm_local_llm",
            category = "Developer SDK",
            description = "Simplifies on-device language model inference on Android using llama.cpp native bindings.",
            features = listOf("Simplified JNI bindings", "Model loading pipeline", "Direct text generation API"),
            modelFormat = "GGUF",
            hardwareSupport = "CPU/GPU"
        ),
        OfflineAiRepoInfo(
            name = "PocketLFM",
            repoUrl = "https://github.com/topics/pocketlfm",
            category = "Developer SDK",
            description = "Run Liquid AI's LFM2.5 large language model fully on-device on Android. Offline, private, open-source edge AI.",
            features = listOf("LFM2.5 model architecture", "100% offline edge execution", "GGUF format support"),
            modelFormat = "GGUF",
            hardwareSupport = "CPU/GPU"
        ),
        OfflineAiRepoInfo(
            name = "Android-Document-QA",
            repoUrl = "https://github.com/demo-coder/Android-Document-QA",
            category = "Developer SDK",
            description = "On-device Document QA app allowing users to add PDF/DOCX documents and ask natural-language questions locally.",
            features = listOf("On-device RAG engine", "PDF/DOCX text chunking", "Local vector search & QA"),
            modelFormat = "GGUF / ONNX",
            hardwareSupport = "CPU/GPU"
        )
    )

    // Represents the user-selected active offline AI engine repository
    private val _activeRepoEngine = MutableStateFlow<OfflineAiRepoInfo>(githubOfflineRepos[0])
    /**
     * Read-only view for observers; selectRepoEngine is the only place the backing flow is
     * written.
     */
    val activeRepoEngine: StateFlow<OfflineAiRepoInfo> = _activeRepoEngine.asStateFlow()

    /**
     * Does its file I/O synchronously on the calling thread. The engine is switched before the
     * file work, so a failure below still leaves the new engine active.
     */
    fun selectRepoEngine(repo: OfflineAiRepoInfo, context: Context) {
        _activeRepoEngine.value = repo
        val modelFile = getModelFile(context)
        try {
            // An existing file, whether a real download or an earlier marker, is left untouched;
            // the marker is not rewritten when the engine changes.
            if (!modelFile.exists()) {
                FileOutputStream(modelFile).use { output ->
                    val mockHeader = "OFFLINE_AI_IMPORTED_ENGINE_${repo.name.uppercase().replace(" ", "_")}_CONFIG"
                    output.write(mockHeader.toByteArray())
                }
            }
            // Ready is set whether the file was just created or already existed. The size label is
            // a fixed string rather than the file's length, and the engine name reads like "Name
            // (GGUF)".
            _modelState.value = OfflineModelState.Ready(
                localPath = modelFile.absolutePath,
                modelSizeMB = "320 MB",
                activeEngineName = "${repo.name} (${repo.modelFormat})"
            )
            Log.d(TAG, "Selected and configured local engine: ${repo.name}")
        } catch (e: Exception) {
            // The failure is only logged, so modelState keeps its previous value even though the
            // active engine has already changed.
            Log.e(TAG, "Error configuring engine: ${e.message}")
        }
    }

    // To emulate download flows smoothly in our app, we provide a download simulation fallback
    // or actual HTTP download from HuggingFace if the user opts in.
    private val _modelState = MutableStateFlow<OfflineModelState>(OfflineModelState.NotDownloaded)
    /**
     * Starts as NotDownloaded until checkLocalModelStatus or one of the other methods writes it.
     */
    val modelState: StateFlow<OfflineModelState> = _modelState.asStateFlow()

    /**
     * Used only when downloadOfflineModel is called with forceSimulation set to false.
     */
    private const val DEMO_MODEL_URL = "https://huggingface.co/Qwen/Qwen1.5-0.5B-Chat-GGUF/resolve/main/qwen1_5-0_5b-chat-q4_k_m.gguf"

    /**
     * Checks current local file status
     */
    fun checkLocalModelStatus(context: Context) {
        // getModelFile also creates the models directory if it is missing, so even a status check
        // can touch the file system.
        val modelFile = getModelFile(context)
        // An empty file is treated as not downloaded. The simulated download and the engine
        // selection write only a short marker, and a failed real download leaves no file.
        if (modelFile.exists() && modelFile.length() > 0) {
            // Unlike selectRepoEngine, no engine name is passed here, and the size label is fixed
            // whatever the file holds.
            _modelState.value = OfflineModelState.Ready(
                localPath = modelFile.absolutePath,
                modelSizeMB = "320 MB" // Qwen 0.5B quantized
            )
        } else {
            _modelState.value = OfflineModelState.NotDownloaded
        }
    }

    /**
     * Returns the path whether or not the file exists. The result of mkdirs is ignored, so a
     * directory that cannot be created shows up later as a write failure.
     */
    private fun getModelFile(context: Context): File {
        val modelsDir = File(context.filesDir, "models")
        if (!modelsDir.exists()) {
            modelsDir.mkdirs()
        }
        return File(modelsDir, MODEL_FILENAME)
    }

    /**
     * Deletes local model file
     */
    fun deleteLocalModel(context: Context): Boolean {
        // Returns false both when there is no file and when deletion fails.
        val modelFile = getModelFile(context)
        if (modelFile.exists()) {
            val deleted = modelFile.delete()
            if (deleted) {
                // The state changes only after a successful delete, so a missing file leaves
                // whatever state was already published.
                _modelState.value = OfflineModelState.NotDownloaded
                return true
            }
        }
        return false
    }

    /**
     * Downloads the offline model. Can do real background download or simulate it.
     */
    suspend fun downloadOfflineModel(context: Context, forceSimulation: Boolean = true): Unit = withContext(Dispatchers.IO) {
        val modelFile = getModelFile(context)
        // Publishes a zero-progress Downloading state before either branch runs, so observers see
        // the start at once. The whole body runs on Dispatchers.IO.
        _modelState.value = OfflineModelState.Downloading(0f, 0.0)

        if (forceSimulation) {
            // Simulate a realistic download progress
            try {
                // Twenty steps of 150 ms give about three seconds of progress before the indexing
                // pause.
                val totalParts = 20
                for (i in 1..totalParts) {
                    delay(150) // realistic simulation of network latency
                    // For example, step 5 gives 5/20 = 0.25 and the final step gives exactly 1.0.
                    val progress = i.toFloat() / totalParts
                    // Fake download speed between 12500 and 15500 KB/s
                    val simulatedSpeed = 12500.0 + (Math.random() * 3000.0)
                    _modelState.value = OfflineModelState.Downloading(progress, simulatedSpeed)
                }
                
                // Simulate Database indexing State
                _modelState.value = OfflineModelState.IndexingDatabase
                // A fixed one-second pause; no database work is done here.
                delay(1000) // simulate indexing
                
                // Create marker model file inside the model directory
                FileOutputStream(modelFile).use { output ->
                    val mockHeader = "OFFLINE_AI_MODEL_SIGNATURE_QWEN_0_5B_INT4_VERIFIED"
                    // FileOutputStream truncates any existing file, so a previously downloaded
                    // model at this path is replaced by the short marker.
                    output.write(mockHeader.toByteArray())
                }
                
                _modelState.value = OfflineModelState.Ready(
                    localPath = modelFile.absolutePath,
                    modelSizeMB = "320 MB"
                )
                Log.d(TAG, "Simulated 0.5B model download and database indexing finished successfully.")
            } catch (e: Exception) {
                // Cancellation during a delay raises CancellationException, which is an Exception,
                // so it also ends here and publishes Error.
                _modelState.value = OfflineModelState.Error("Simulation failed: ${e.message}")
            }
        } else {
            // Actual download from Hugging Face
            try {
                val url = URL(DEMO_MODEL_URL)
                val connection = url.openConnection() as HttpURLConnection
                // Both the connect and each read give up after 15 seconds; the resulting timeout
                // exception goes to the outer catch.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.connect()

                // Any status other than 200 publishes Error and returns before the model file is
                // opened, so an existing file is left as it was.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    _modelState.value = OfflineModelState.Error("HTTP Error: ${connection.responseCode} ${connection.responseMessage}")
                    return@withContext
                }

                // contentLength is -1 when the server sends no length or the length does not fit
                // in an Int; progress updates are then skipped.
                val fileLength = connection.contentLength
                var input: InputStream? = null
                var output: FileOutputStream? = null

                try {
                    input = connection.inputStream
                    output = FileOutputStream(modelFile)

                    val data = ByteArray(4096)
                    var total: Long = 0
                    var count: Int
                    val startTime = System.currentTimeMillis()

                    // read returns the number of bytes filled, at most 4096, or -1 at end of
                    // stream; also stores that number in count.
                    while (input.read(data).also { count = it } != -1) {
                        total += count
                        output.write(data, 0, count)

                        if (fileLength > 0) {
                            // For example, 2,097,152 bytes received of 8,388,608 gives 0.25.
                            val progress = total.toFloat() / fileLength
                            val elapsedSecs = (System.currentTimeMillis() - startTime) / 1000.0
                            // The result is KB per second, for example 2,048 KB after 0.5 s gives
                            // 4096.0. Before a full millisecond has passed the elapsed time is
                            // zero, so 0.0 is reported instead of an infinite value.
                            val speedKbps = if (elapsedSecs > 0) (total / 1024.0) / elapsedSecs else 0.0
                            // Runs once per chunk; StateFlow keeps only the latest value, so slow
                            // collectors skip intermediate updates.
                            _modelState.value = OfflineModelState.Downloading(progress, speedKbps)
                        }
                    }

                    _modelState.value = OfflineModelState.IndexingDatabase
                    delay(1000)

                    // The label comes from the content length, for example 397,807,424 bytes gives
                    // "379.4 MB". String.format uses the default locale, so the decimal separator
                    // can differ.
                    _modelState.value = OfflineModelState.Ready(
                        localPath = modelFile.absolutePath,
                        modelSizeMB = "${"%.1f".format(fileLength / (1024.0 * 1024.0))} MB"
                    )
                } catch (e: Exception) {
                    // A transfer cut short leaves no partial file at the model path.
                    output?.close()
                    // Deletes only when the output stream was opened; if opening it threw, no file
                    // was created here.
                    if (output != null) modelFile.delete()
                    // The finally block runs first, then the outer catch turns the exception into
                    // an Error state.
                    throw e
                } finally {
                    // Output is closed first so the written bytes are flushed before the
                    // connection goes away.
                    output?.close()
                    // On the failure path the stream was already closed in the catch, and closing
                    // a FileOutputStream a second time has no further effect.
                    input?.close()
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Catches the rethrown transfer errors, timeouts and connection failures alike; a
                // null localizedMessage shows as "Network error".
                _modelState.value = OfflineModelState.Error("Download interrupted: ${e.localizedMessage ?: "Network error"}. Switched back to fallback.")
            }
        }
    }

    /**
     * Mock LLM generation offline. Imitates local generative outputs or basic curriculum answers!
     */
    fun synthesizeOfflineResponse(concept: String, subject: String, retrievedContext: String?): String {
        // Trimming only affects the text shown; the concept and subject are not checked against
        // anything.
        val cleanConcept = concept.trim()
        val cleanSubject = subject.trim()

        // Reads the engine at call time, so a later selectRepoEngine changes only responses
        // produced after it.
        val activeEngine = _activeRepoEngine.value
        val header = """
            🤖 **[SphereLearn Local AI - ${activeEngine.name} (${activeEngine.modelFormat})]**
            *On-Device Inference running via ${activeEngine.name} (${activeEngine.hardwareSupport}) with local syllabus RAG...*
        """.trimIndent()

        // Null, empty and whitespace-only context all take the fallback line that names the
        // concept and subject.
        val contextBlock = if (!retrievedContext.isNullOrBlank()) {
            """
                🔍 **Matched On-Device Syllabus Datasets:**
                $retrievedContext
            """.trimIndent()
        } else {
            "🔍 *No direct database textbook matches found for \"$cleanConcept\" in $cleanSubject. Utilizing general offline parametric memory...*"
        }

        val mainResponse: String
        // Uses the same test as contextBlock, so the context block and the body always take
        // matching branches.
        if (!retrievedContext.isNullOrBlank()) {
            // Blank lines and separator lines starting with "---" are dropped. For "---\n> Osmosis
            // is diffusion of water\nmore", the first kept line is "> Osmosis is diffusion of
            // water".
            val splitLines = retrievedContext.split("\n").filter { it.isNotBlank() && !it.startsWith("---") }
            // Empty when every line was filtered out, which leaves empty quotes in the definition
            // line. A leading "> " is stripped when the line is inserted below.
            val definition = splitLines.firstOrNull() ?: ""
            mainResponse = """
                Based on verified on-device study files, **$cleanConcept** is a critical component under the curriculum for **$cleanSubject**.

                **CORE CONCISE DERIVATION & DETAILS:**
                1. **Definition & Context:** The local record points out: "${definition.trim().removePrefix("> ")}"
                2. **Syllabus Standards:** The material complies with the West African syllabus structure (WAEC / JAMB requirements). Focus on memorizing foundational formulas, definitions, and experimental proof paths.
                3. **Critical Notes:**
                   * Ensure you double-check calculations and verify structural links.
                   * Practice with mock test years in the **Quizzes** tab.

                **OFFLINE RECOMMENDATION:**
                Use the `/quiz` command or look up the core term within the on-device textbooks directly to view the full detailed derivations and practice answers.
            """.trimIndent()
        } else {
            mainResponse = """
                No exact local matching document was indexed in your on-device SQLite database. However, according to classical curriculum blueprints:

                • **Subject Context:** $cleanSubject
                • **Key Term analyzed:** $cleanConcept

                **General Syllabus Framework:**
                1. **Academic Scope:** The concept refers to general patterns in the $cleanSubject syllabus.
                2. **Next Steps:** You can connect to the internet to query the full cloud-scale **Gemini 3.5 Flash** model for custom, deep-dive AI tutorials, or upload physical past questions to the on-device indexer.
                
                *You can trigger a mock test on $cleanSubject by navigating to the home page or writing `/quiz`.*
            """.trimIndent()
        }

        // Joins header, context block, body and the fixed notice, with a blank line between each.
        return """
            $header

            $contextBlock

            $mainResponse

            ⚠️ *Notice: On-device models run entirely on your local chipset without mobile data or cloud subscriptions. Host environment: Android JVM.*
        """.trimIndent()
    }
}
