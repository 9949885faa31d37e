/*
 * Emits feedback on a theory answer into the receiving flow: a rule-based score line comes first,
 * then either rule-based matched and missing points or, when the local model can run, streamed
 * generated text.
 */
package com.example.data.api

import android.content.Context
import com.example.data.model.QuizQuestion
import com.example.util.TheoryAnswerEvaluator
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<String>.streamTheoryFeedback(
    question: QuizQuestion,
    studentAnswer: String,
    context: Context
) {
    // One baseline serves the score line, the fallback lists and the prompt.
    val baseline = TheoryAnswerEvaluator.evaluate(question, studentAnswer)
    emit("Score: ${baseline.score}/${baseline.maxScore} (${baseline.percentage}%)\n")
    if (!LiteRTModelManager.isModelFilePresent(context)) {
        // An empty list joins to a blank string, so a placeholder sentence replaces it.
        emit("\nWhat you got right: ${baseline.matchedPoints.joinToString("; ").ifBlank { "No marking points matched yet." }}\n")
        emit("What to improve: ${baseline.missingPoints.joinToString("; ").ifBlank { "No required point was identified as missing." }}")
        return
    }

    // Initialization runs only when no engine is already loaded.
    val engineReady = if (LiteRTModelManager.isEngineLoaded(context)) true else LiteRTModelManager.initializeEngine(context)
    if (!engineReady) {
        // Engine could not start: fall back to the rule-based feedback
        emit("\nWhat you got right: ${baseline.matchedPoints.joinToString("; ").ifBlank { "No marking points matched yet." }}\n")
        emit("What to improve: ${baseline.missingPoints.joinToString("; ").ifBlank { "No required point was identified as missing." }}")
        return
    }
    val prompt = TheoryAnswerEvaluator.buildOfflineFeedbackPrompt(question, studentAnswer, baseline)
    // Generated chunks are relayed as they arrive, following the score line.
    LiteRTModelManager.generateStreaming(prompt, null).collect(
        TheoryFeedbackForwarder(this)
    )
}
