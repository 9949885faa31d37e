package com.example.data.api

import android.util.Log
import com.google.ai.edge.litertlm.Content
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Emits exactly one string, either the sanitized reply or a user-facing error message, so failures
 * reach the collector as text rather than as exceptions.
 */
internal fun LiteRTModelManager.generateStreaming(
    prompt: String,
    replayContext: String?
): Flow<String> = flow {
    val start      = System.currentTimeMillis()
    val safeResult = withContext(Dispatchers.Default) {
        // Locks are always taken lifecycle first, then native session; keep this order everywhere
        // to avoid deadlock.
        lifecycleMutex.withLock {
            val eng = engine
                ?: throw IllegalStateException("Import and initialize a compatible .litertlm model first.")
            nativeSessionMutex.withLock {
                val currentPrompt = compactPrompt(prompt)
                // A fresh conversation is built before every request.
                recreateConversationLocked(eng, currentPrompt.length)
                // Replay context is capped at its first 1,400 characters and placed before the
                // prompt.
                val firstPrompt = if (replayContext.isNullOrBlank()) currentPrompt
                else compactPrompt(replayContext.take(1_400) + "\n\n" + currentPrompt)
                try {
                    val reply = sendNativeMessageWithTimeout(firstPrompt) { conversation!!.sendMessage(firstPrompt) }
                    val text  = reply.contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }
                    val elapsed = System.currentTimeMillis() - start
                    // Rough estimate: about four characters per token.
                    val seconds = elapsed / 1_000f
                    // For example, 400 characters is about 100 tokens, and over 2,000 ms that
                    // gives 50 tokens per second. Elapsed time also covers lock waits and
                    // conversation setup.
                    val tokens  = text.length / 4
                    val tokensPerSecond = if (seconds > 0f) tokens / seconds else 0f
                    _diagnostics.value = _diagnostics.value.copy(
                        lastUpdatedAt = System.currentTimeMillis(),
                        lastLatencyMs = elapsed,
                        tokensPerSecond = tokensPerSecond
                    )
                    nativeTurnCount += 1
                    nativePromptChars += firstPrompt.length
                    GenerationResult(text = text)
                } catch (t: Throwable) {
                    val description = describeThrowable(t)
                    // Only errors whose text matches these markers count as capacity limits and
                    // get one retry. Any other failure ends the turn.
                    val capacityProblem = description.contains("prefill", ignoreCase = true) ||
                        description.contains("state entries", ignoreCase = true) ||
                        description.contains("FAILED_PRECONDITION", ignoreCase = true)
                    if (!capacityProblem) {
                        Log.e("LiteRTModelManager", "LiteRT-LM inference failed without crashing the app: $description", t)
                        val userMessage = "Offline AI stopped safely. Reload the model before trying again."
                        _diagnostics.value = _diagnostics.value.copy(
                            lastUpdatedAt = System.currentTimeMillis(),
                            lastError = description
                        )
                        // Leaves the model in an error state, so later calls need a reload.
                        _modelState.value = LiteRTModelState.Error(userMessage)
                        GenerationResult(errorMessage = userMessage)
                    } else {
                        Log.w("LiteRTModelManager", "LiteRT-LM KV cache reached its prefill limit; recycling: $description")
                        val retryPrompt = compactPrompt(
                            if (replayContext.isNullOrBlank()) firstPrompt
                            else replayContext.take(1_400) + "\n\n" + firstPrompt
                        )
                        // The conversation is rebuilt again so the retry starts from an empty
                        // cache.
                        recreateConversationLocked(eng, retryPrompt.length)
                        try {
                            val recovered = sendNativeMessageWithTimeout(retryPrompt) { conversation!!.sendMessage(retryPrompt) }
                            val recoveredText = recovered.contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }
                            val elapsed = System.currentTimeMillis() - start
                            val seconds = elapsed / 1_000f
                            val tokens  = recoveredText.length / 4
                            val tokensPerSecond = if (seconds > 0f) tokens / seconds else 0f
                            _diagnostics.value = _diagnostics.value.copy(
                                lastUpdatedAt = System.currentTimeMillis(),
                                lastLatencyMs = elapsed,
                                tokensPerSecond = tokensPerSecond,
                                lastError = null
                            )
                            // The counters restart because the recovered conversation has seen
                            // only this one prompt.
                            nativeTurnCount = 1
                            nativePromptChars = retryPrompt.length
                            GenerationResult(text = recoveredText)
                        } catch (retryError: Throwable) {
                            val retryDescription = describeThrowable(retryError)
                            Log.e("LiteRTModelManager", "LiteRT-LM retry failed without crashing the app: $retryDescription", retryError)
                            val userMessage = "Offline AI could not recover. Reload the model and try again."
                            _diagnostics.value = _diagnostics.value.copy(
                                lastUpdatedAt = System.currentTimeMillis(),
                                lastError = retryDescription
                            )
                            _modelState.value = LiteRTModelState.Error(userMessage)
                            GenerationResult(errorMessage = userMessage)
                        }
                    }
                }
            }
        }
    }

    // Returns early so an error message is never followed by reply text.
    safeResult.errorMessage?.let { emit(it); return@flow }
    emit(sanitizeAssistantText(safeResult.text).take(3_072))
}
