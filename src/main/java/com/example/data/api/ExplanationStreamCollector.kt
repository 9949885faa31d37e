package com.example.data.api

import com.example.util.MathGenerationSafeguard
import kotlinx.coroutines.flow.FlowCollector

internal class ExplanationStreamCollector(
    private val generated: StringBuilder,
    private val mathAnalysis: MathGenerationSafeguard.Analysis,
    private val helper: OfflineAiHelper,
    private val flow: FlowCollector<String>
) : FlowCollector<String> {
    override suspend fun emit(chunk: String) {
        // Appending before the check means the failure test always sees the full text so far.
        // Suppressed chunks still stay in the builder.
        generated.append(chunk)
        // When a fallback explanation exists, stop forwarding once the output looks like a failure
        if (!(mathAnalysis.fallbackExplanation != null && helper.isFailureOutput(generated.toString()))) {
            flow.emit(chunk)
        }
    }
}
