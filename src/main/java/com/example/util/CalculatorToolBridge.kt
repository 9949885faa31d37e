/*
 * Finds a calculable fragment in a free-text question, or takes a formula id with values, and
 * evaluates it through SafeCalculator or SubjectCalculator. The outcome is wrapped in a
 * fixed-format text block headed VERIFIED CALCULATOR TOOL RESULT. Both entry points return null
 * when nothing matches or evaluation fails, so callers get no block at all rather than one built
 * on a failed result.
 */
package com.example.util

object CalculatorToolBridge {
    data class ToolResult(
        val tool: String,
        val calculation: SafeCalculator.CalculationResult,
        val context: String
    )

    /**
     * Requires at least one operator between operands, so a lone number such as 42 is never a
     * candidate. The lookarounds reject fragments glued to letters or digits, so nothing in x2+3
     * is taken.
     */
    private val arithmeticCandidate = Regex(
        """(?<![A-Za-z0-9])(?:\([-+]?\d+(?:\.\d+)?(?:\s*[+*/^%-]\s*[-+]?\d+(?:\.\d+)?)+\)|[-+]?\d+(?:\.\d+)?)(?:\s*[+*/^%-]\s*(?:[-+]?\d+(?:\.\d+)?|\([^)]{1,100}\)))+(?![A-Za-z0-9])"""
    )
    private val percentageOfCandidate = Regex(
        """\b\d+(?:\.\d+)?%\s+of\s+\d+(?:\.\d+)?\b""",
        RegexOption.IGNORE_CASE
    )

    fun calculateFromQuestion(question: String): ToolResult? {
        /**
         * Percentage phrases are tried first, so in "what is 20% of 50 + 1" the fragment 20% of 50
         * is chosen over the arithmetic match 50 + 1.
         */
        val candidate = percentageOfCandidate.find(question)?.value
            ?: arithmeticCandidate.find(question)?.value
            ?: return null
        val calculation = SafeCalculator.evaluate(candidate)
        /**
         * A failed evaluation yields null rather than a block that reports an error.
         */
        if (!calculation.success) return null
        val context = buildString {
            appendLine("VERIFIED CALCULATOR TOOL RESULT")
            appendLine("Tool: calculator")
            appendLine("Expression: ${calculation.expression}")
            appendLine("Result: ${calculation.formatted}")
            appendLine("Use this exact result; do not recalculate it mentally.")
            append("Explain the formula, substitution, calculation, and answer clearly.")
        }
        return ToolResult("calculator", calculation, context)
    }

    fun buildSubjectResult(
        subject: String?,
        formulaId: String,
        values: Map<String, Double>
    ): String? {
        val calculation = SubjectCalculator.calculate(formulaId, values) ?: return null
        return buildString {
            appendLine("VERIFIED CALCULATOR TOOL RESULT")
            appendLine("Subject: ${subject ?: calculation.formula.subject}")
            appendLine("Formula: ${calculation.formula.name} — ${calculation.formula.expression}")
            appendLine("Substitution: ${calculation.substituted}")
            // The unit is appended with a leading space only when it is non-null, so formatted 12
            // with unit m gives Answer: 12 m, and with no unit gives Answer: 12.
            appendLine("Answer: ${calculation.formatted}${calculation.unit?.let { " $it" } ?: ""}")
            append("Explain the formula and units; do not override this deterministic result.")
        }
    }
}
