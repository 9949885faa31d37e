/*
 * Immutable record of one maths method; both exam codes are nullable, so either may be absent,
 * while all other fields must be supplied, including the ordered derivation steps and the keyword
 * list.
 */
package com.example.ui

data class MathMethod(
    val id: String,
    val topicName: String,
    val ssLevel: Int,
    val coreConcept: String,
    val formulaLatex: String,
    val stepByStepDerivation: List<String>,
    val examShortcutHack: String,
    val waecCode: String?,
    val jambCode: String?,
    val keywordIndex: List<String>
)
