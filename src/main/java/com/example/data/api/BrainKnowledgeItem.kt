/*
 * Defines a plain record for one knowledge entry, whose generated equals, hashCode and copy use
 * all eight constructor fields.
 */
package com.example.data.api

import kotlin.Pair

data class BrainKnowledgeItem(
    val id: String,
    val topic: String,
    val subject: String,
    val keywords: List<String>,
    val content: String,
    val formulas: List<String>,
    val sampleQuestions: List<Pair<String, String>>,
    val sourceFileName: String
)
