/*
 * Appends each emitted string chunk, in arrival order, to the caller-supplied StringBuilder.
 */
package com.example.data.api

import kotlinx.coroutines.flow.FlowCollector

internal class ExplanationCollector(
    private val result: StringBuilder
) : FlowCollector<String> {
    override suspend fun emit(chunk: String) { result.append(chunk) }
}
