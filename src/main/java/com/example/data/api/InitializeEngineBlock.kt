package com.example.data.api

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.ExperimentalFlags
import kotlinx.coroutines.sync.withLock

/**
 * Returns true only when the state ends as Ready; every false return first sets ModelNotFound or
 * Error.
 */
suspend fun LiteRTModelManager.initializeEngineBlock(context: Context): Boolean =
    lifecycleMutex.withLock {
        val modelFile = getModelFile(context)
        if (!modelFile.isFile || modelFile.length() <= 0L) {
            _modelState.value = LiteRTModelState.ModelNotFound
            return@withLock false
        }
        // Reuse is allowed only when both engine and conversation exist for the same model path;
        // otherwise everything is rebuilt.
        if (
            engine != null &&
            conversation != null &&
            initializedModelPath == modelFile.absolutePath
        ) {
            _modelState.value = LiteRTModelState.Ready
            return@withLock true
        }

        _modelState.value = LiteRTModelState.Initializing
        val startedAt = System.currentTimeMillis()
        try {
            // Any previous engine is released first, so at most one engine is held at a time.
            closeAllLocked()
            val prefs = _settings.value
            
            // Speculative decoding follows the multi-token prediction setting
            ExperimentalFlags.enableSpeculativeDecoding = prefs.multiTokenPrediction
            
            // Hardcode CPU backend
            var initBackend = "CPU"
            
            val config = EngineConfig(
                modelPath = modelFile.absolutePath,
                backend = Backend.CPU(),
                cacheDir = context.cacheDir.absolutePath,
            )
            val eng = Engine(config)
            eng.initialize()
            Log.i("LiteRTModelManager", "LiteRT-LM engine initialized with $initBackend backend.")
            
            try {
                val conv = createConfiguredConversation(eng)
                
                // Fields are assigned only after the conversation is created, so a failed setup
                // never leaves a half-built engine visible.
                engine = eng
                conversation = conv
                initializedModelPath = modelFile.absolutePath
                // A fresh conversation starts with zero turns and prompt characters.
                nativeTurnCount = 0
                nativePromptChars = 0

                val durationMs = System.currentTimeMillis() - startedAt
                _diagnostics.value = _diagnostics.value.copy(
                    lastInitTimestampMillis = System.currentTimeMillis(),
                    lastInitDurationMillis = durationMs,
                    backend = if (prefs.multiTokenPrediction) "GPU (Speculative)" else "GPU",
                    initializationBackend = initBackend,
                    initializationError = null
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
            // Example message: "Model initialization failed: <description>
            // [abi=arm64-v8a,armeabi-v7a modelBytes=1048576]".
            val message = buildString {
                append("Model initialization failed: ")
                append(describeThrowable(error))
                append(" [abi=")
                append(Build.SUPPORTED_ABIS.joinToString(","))
                append(" modelBytes=").append(modelFile.length())
                append(']')
            }
            _diagnostics.value = _diagnostics.value.copy(
                lastInitTimestampMillis = System.currentTimeMillis(),
                initializationError = message
            )
            _modelState.value = LiteRTModelState.Error(message)
            false
        }
    }
