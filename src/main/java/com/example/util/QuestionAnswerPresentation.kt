/*
 * Splits a question's answer and explanation into the sections shown to premium users: answer,
 * working, an optional formula or rule, and a one-sentence summary. The formula is pulled out
 * first, and the working and summary are built from the explanation with formula blocks removed.
 */
package com.example.util

object QuestionAnswerPresentation {
    // Matches a "Formula:" or "Rule:" line, indented or not, plus any continuation lines that are not another "label:" line
    private val formulaPattern = Regex(
        pattern = "(?im)^\\s*(?:formula|rule)\\s*:\\s*(.+(?:\\n(?!\\w+\\s*:).+)*)$"
    )

    fun premiumSections(
        correctAnswer: String,
        correctOptionText: String,
        explanation: String
    ): PremiumAnswerSections {
        // Option text is preferred; the raw correct answer is used only when the option text is
        // blank.
        val answer = correctOptionText.trim().ifBlank { correctAnswer.trim() }
        val body = explanation.trim()
        val formula = formulaPattern.find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        // Removes every formula or rule block, not only the first one captured above, so none of
        // them is repeated in the working or the summary.
        val explanationWithoutFormula = body
            .replace(Regex("(?im)^\\s*(?:formula|rule)\\s*:\\s*.+(?:\\n(?!\\w+\\s*:).+)*"), "")
            .trim()
        // First non-blank sentence of the remaining explanation, capped at 220 characters
        val summary = explanationWithoutFormula
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .split(Regex("(?<=[.!?])\\s+"))
            .firstOrNull { it.isNotBlank() }
            ?.let { sentence ->
                if (sentence.length > 220) sentence.take(217).trimEnd() + "..." else sentence
            }
            .orEmpty()
        val reasoning = explanationWithoutFormula.ifBlank {
            "Use the question data and the correct option to verify the result."
        }
        return PremiumAnswerSections(
            answer = answer,
            working = reasoning,
            formulaOrRule = formula,
            shortExplanation = summary.ifBlank { "This is the verified correct option for the question." }
        )
    }
}
