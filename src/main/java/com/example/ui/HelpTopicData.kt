/*
 * Immutable value visible only within its module, pairing a help topic's heading and icon with its
 * ordered steps and a quote.
 */
package com.example.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class HelpTopicData(
    val title: String,
    val icon: ImageVector,
    val steps: List<String>,
    val quote: String
)
