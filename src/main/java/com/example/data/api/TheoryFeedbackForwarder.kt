/*
 * Relays each emitted string unchanged to the wrapped downstream collector.
 */
package com.example.data.api

import kotlinx.coroutines.flow.FlowCollector

internal class TheoryFeedbackForwarder(
    private val flow: FlowCollector<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) { flow.emit(value) }
}
