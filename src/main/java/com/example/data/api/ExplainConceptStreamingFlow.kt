package com.example.data.api

import android.content.Context
import android.util.Log
import com.example.data.model.ChatMessage
import com.example.util.LiteRTPromptBudget
import com.example.util.MathGenerationSafeguard
import kotlinx.coroutines.flow.FlowCollector

/**
 * Builds one tutor prompt from the question, textbook evidence, history and memory, then streams
 * the model reply. Every failure ends with a user-facing message rather than an exception.
 */
class ExplainConceptStreamingFlow(
    private val context: Context,
    private val helper: OfflineAiHelper,
    private val retrievedContext: String,
    private val concept: String,
    private val history: List<ChatMessage>,
    private val subject: String,
    private val relevantMemory: String?
) {
    suspend fun streamExplanation(collector: FlowCollector<String>) {
        // Checked before initialization, so a missing model gets an import hint instead of an init
        // failure.
        if (!LiteRTModelManager.isModelFilePresent(context)) {
            collector.emit("Offline AI is not ready. Import a compatible .litertlm model from AI Tutor → Settings → Import Model.")
            return
        }

        if (!LiteRTModelManager.isEngineLoaded(context)) {
            val initialized = LiteRTModelManager.initializeEngine(context)
            if (!initialized) {
                collector.emit("Offline AI could not initialize the imported LiteRT-LM model. Please retry or import a compatible .litertlm file.")
                return
            }
        }

        try {
            val effectiveRetrieved = helper.pruneRagContext(retrievedContext, 520)
            val mathAnalysis = MathGenerationSafeguard.analyze(concept)
            val settings = LiteRTModelManager.settings.value
            // Drops the current question from the end of history, since it is added again as
            // Current Question.
            val priorHistory = LiteRTPromptBudget.removeTrailingCurrentTurn(history, concept)
            // Keep the start and the end of the conversation, without repeating a message
            val orderedHistory = (priorHistory.take(3) + priorHistory.takeLast(5)).distinctBy { it.id }
            // At most 8 messages: with 20 it keeps 1–3 and 16–20; with 6 the overlap collapses to
            // 1–6.
            val recentHistory = orderedHistory.take(8)

            // This trailing newline plus the one appended later leaves a blank line before the
            // next section.
            val compactHistory = if (recentHistory.isNotEmpty()) {
                recentHistory.joinToString(separator = "\n") { msg ->
                    val senderLabel = if (msg.sender == "user") "User: " else "Tutor: "
                    "$senderLabel${msg.text}"
                } + "\n"
            } else {
                ""
            }

            val promptBuilder = StringBuilder()
            promptBuilder.append(settings.systemPrompt).append("\n\n")
            promptBuilder.append(
                "You are an offline textbook tutor. Use TEXTBOOK EVIDENCE as the factual source; do not invent chapter or page citations.\n"
            )
            promptBuilder.append(
                "For a formula question, state the formula clearly, define every symbol, explain the concept in simple words, show one short substitution example, and finish with the textbook source label.\n"
            )
            promptBuilder.append(
                "For a solution question, identify the relevant formula, substitute values, show steps, and state the final answer.\n"
            )
            promptBuilder.append(
                "For arithmetic or subject calculations, use the VERIFIED CALCULATOR TOOL RESULT when present. Treat its result as authoritative; show formula, substitutions, calculation, final value, and units. Never replace a verified tool result with mental arithmetic.\n"
            )
            promptBuilder.append(
                "The calculator supports safe arithmetic, percentages, powers, roots, and approved subject formulas for Mathematics, Physics, Chemistry, Biology, Economics, Accounting, and Geography. If required values or units are ambiguous, ask for clarification instead of guessing.\n"
            )
            promptBuilder.append(
                "If evidence is missing or weak, say so instead of pretending the textbook contains it.\n"
            )
            if (mathAnalysis.isMultiStep) {
                promptBuilder.append(
                    "For multi-step mathematics, preserve every equation, variable, bound, radius, and final evaluation. Do not stop after setting up the method. Check the result before answering.\n"
                )
            }
            mathAnalysis.verification?.takeIf { it.isNotBlank() }?.let {
                promptBuilder.append(it).append("\n")
            }
            promptBuilder.append("Subject: ").append(helper.clipPromptText(subject, 100)).append("\n")
            
            // Optional sections appear only when non-blank, and each has its own clip limit.
            if (!effectiveRetrieved.isNullOrBlank()) {
                promptBuilder.append("TEXTBOOK EVIDENCE:\n")
                promptBuilder.append(helper.clipPromptText(effectiveRetrieved, 3000)).append("\n")
            }
            
            if (compactHistory.isNotBlank()) {
                promptBuilder.append("Recent Conversation:\n").append(compactHistory).append("\n")
            }
            
            if (!relevantMemory.isNullOrBlank()) {
                promptBuilder.append("Relevant Learner Memory (use only when it helps answer the question):\n")
                promptBuilder.append(helper.clipPromptText(relevantMemory, 900)).append("\n\n")
            }
            
            // The question goes last and the prompt ends at "Answer:", where the reply begins.
            promptBuilder.append("Current Question: ").append(helper.clipPromptText(concept, 1000)).append("\n")
            promptBuilder.append("Answer:")
            
            val localPrompt = promptBuilder.toString()
            // Chunks are emitted as they arrive and also kept, so the finished reply can be
            // checked.
            val fullResponse = StringBuilder()
            
            LiteRTModelManager.generateStreaming(localPrompt, null).collect { chunk ->
                fullResponse.append(chunk)
                collector.emit(chunk)
            }

            val fallback = mathAnalysis.fallbackExplanation
            // The fallback follows the text already streamed, and is used only when the analysis
            // supplied one.
            if (fallback != null && helper.isFailureOutput(fullResponse.toString())) {
                collector.emit("\n\n$fallback")
            }
        } catch (error: Throwable) {
            // Chunks emitted before the error stay with the collector; the retry notice follows
            // them.
            Log.e("OfflineAiHelper", "LiteRT-LM streaming failed", error)
            collector.emit("Offline AI could not complete that reply. Please retry.")
        }
    }
}
