/*
 * Strips a leading "Practice item N:" label, then a leading exam revision phrase. In that order,
 * both are removed when the label comes first.
 */
package com.example.util

object QuestionTextPresentation {
    private val itemPrefix = Regex(
        pattern = "^\\s*Practice\\s+item\\s+\\d+\\s*:\\s*",
        option = RegexOption.IGNORE_CASE
    )
    private val revisionPrefix = Regex(
        pattern = "^\\s*For\\s+20\\d{2}\\s+(?:JAMB|WAEC|NECO)\\s+revision\\s*,\\s*",
        option = RegexOption.IGNORE_CASE
    )

    fun cleanQuestionText(value: String): String =
        value.trim()
            .replace(itemPrefix, "")
            .replace(revisionPrefix, "")
            .trim()
}
