/*
 * Immutable slide value visible only within its module, holding its bullet points as an ordered
 * list of string pairs.
 */
package com.example.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PitchSlide(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val bulletPoints: List<Pair<String, String>>
)
