package com.example.data.api

import kotlinx.coroutines.flow.FlowCollector

/**
 * Appends each emitted chunk to the shared builder in arrival order.
 */
internal class GenerateCollector(private val result: StringBuilder) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        result.append(value)
    }
}
