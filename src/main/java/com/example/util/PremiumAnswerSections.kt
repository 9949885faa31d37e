/*
 * Holds one answer split into result, working, an optional formula or rule, and a short
 * explanation.
 */
package com.example.util

data class PremiumAnswerSections(
    val answer: String,
    val working: String,
    val formulaOrRule: String?,
    val shortExplanation: String
)
