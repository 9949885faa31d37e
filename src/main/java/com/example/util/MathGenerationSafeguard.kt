/*
 * Classifies a question as mathematical and multi-step by keywords and patterns on a normalized
 * copy. It also solves one known case locally: a washer volume for y = x^2 turned about a vertical
 * axis left of the y-axis. When that case matches, the result is written twice, as a check text
 * and a ready-made explanation, and both go into the returned Analysis. Otherwise both fields stay
 * null.
 */
package com.example.util

import kotlin.math.round
import kotlin.math.sqrt

/**
 * Detects mathematical questions and locally verifies known problem families.
 */
object MathGenerationSafeguard {
    data class Analysis(
        val isMathematics: Boolean,
        val isMultiStep: Boolean,
        val verification: String? = null,
        val fallbackExplanation: String? = null
    )

    fun analyze(question: String): Analysis {
        val normalized = normalize(question)
        val isMathematics = normalized.containsAny(
            "calculate", "solve", "equation", "derivative", "differentiate",
            "integral", "integrate", "volume", "area", "washer", "disk", "shell",
            "geometry", "radius", "algebra", "function", "find x", "evaluate", "bounded by"
        ) || Regex("""[0-9xyoz]\s*[=+\-*/^]""", RegexOption.IGNORE_CASE).containsMatchIn(normalized)
        /**
         * Any math question longer than 50 characters counts as multi-step even without a keyword.
         */
        val isMultiStep = isMathematics && (
            normalized.containsAny("then", "step", "method", "show", "derive", "bounded", "about", "derivative", "differentiate", "integral", "integrate") ||
            normalized.length > 50
        )
        val washerVerification = verifyParabolicWasher(normalized)
        return Analysis(
            isMathematics = isMathematics,
            isMultiStep = isMultiStep,
            verification = washerVerification?.verification,
            fallbackExplanation = washerVerification?.fallback
        )
    }

    private data class WasherVerification(
        val verification: String,
        val fallback: String
    )

    private fun verifyParabolicWasher(question: String): WasherVerification? {
        /**
         * These checks see the normalized text, so "y = x^2" must be written with exactly those
         * single spaces.
         */
        if (!question.contains("washer") || !question.contains("y = x^2")) return null

        val xValues = Regex("""x\s*=\s*(-?\d+(?:\.\d+)?)""")
            .findAll(question).mapNotNull { it.groupValues[1].toDoubleOrNull() }.toList()
        /**
         * The first positive x = value is taken as the bound b; zero and negative values,
         * including the axis, are skipped.
         */
        val upperBound = xValues.firstOrNull { it > 0 } ?: return null
        /**
         * The axis is the first x = value within 40 characters after "about", "around" or "axis";
         * the lazy quantifier stops at the nearest one.
         */
        val axisMatch = Regex("""(?:about|around|axis)[^\n]{0,40}?x\s*=\s*(-?\d+(?:\.\d+)?)""")
            .find(question) ?: return null
        val axisX = axisMatch.groupValues[1].toDoubleOrNull() ?: return null
        /**
         * The only axis handled lies strictly left of x = 0, outside the region, so the inner
         * radius √y − a stays positive.
         */
        if (axisX >= 0.0 || upperBound <= 0.0) return null

        val upperY = upperBound * upperBound
        /**
         * sqrt(b²) returns b for positive b, so R = b − a; e.g. b = 1 and a = −1 give R = 2 and an
         * inner offset of 1.
         */
        val outerAtBound = sqrt(upperY) - axisX
        val inner = -axisX
        /**
         * At height y the region runs from x = √y to x = b, so
         * V/π = ∫₀^{b²} [(b − a)² − (√y − a)²] dy = b⁴/2 − 2ab³/3. With b = 1 and a = −1 this
         * gives 7/6.
         */
        val coefficient = (upperBound.pow4() / 2.0) - (2.0 * axisX * upperBound.pow3() / 3.0)
        /**
         * Yields an exact fraction when b and a are whole numbers, otherwise the rounded decimal.
         */
        val formattedCoefficient = exactCoefficient(upperBound, axisX, coefficient)

        val verification = """
            VERIFIED MATH STATE (use this to check the explanation):
            Problem family: washer volume for y = x^2, y = 0, 0 ≤ x ≤ ${upperBound.fmt()}, axis x = ${axisX.fmt()}.
            Horizontal bounds: 0 ≤ y ≤ ${upperY.fmt()}. At height y the region runs from x = √y to x = ${upperBound.fmt()},
            so outer radius R = ${upperBound.fmt()} - (${axisX.fmt()}) = ${outerAtBound.fmt()} and inner radius r(y) = √y - (${axisX.fmt()}).
            Simplified inner radius: r(y) = √y + ${inner.fmt()}.
            Integral: V = π ∫₀^${upperY.fmt()} [(${outerAtBound.fmt()})² - (√y - (${axisX.fmt()}) )²] dy.
            Evaluated coefficient: $formattedCoefficient, so V = ${formattedCoefficient}π.
            Check: the axis is external to the region and the bounds, radii, and variable are consistent.
        """.trimIndent()

        val fallback = """
            For the washer method, use horizontal slices because the axis is vertical.

            The region is √y ≤ x ≤ ${upperBound.fmt()} and 0 ≤ y ≤ ${upperY.fmt()}. The axis is x = ${axisX.fmt()}, so
            R = ${outerAtBound.fmt()} and r(y) = √y - (${axisX.fmt()}).

            V = π ∫₀^${upperY.fmt()} [(${outerAtBound.fmt()})² - (√y - (${axisX.fmt()}))²] dy
              = ${formattedCoefficient}π.
        """.trimIndent()

        return WasherVerification(verification, fallback)
    }

    /**
     * Turns the Unicode minus into '-' and the radical sign into "sqrt", drops backslashes and
     * collapses whitespace, so later checks see one spelling.
     */
    private fun normalize(value: String): String = value.lowercase()
        .replace('\u2212', '-')
        .replace("\u221a", "sqrt")
        .replace("\\", "")
        .replace(Regex("""\s+"""), " ")
        .trim()

    private fun String.containsAny(vararg values: String) = values.any { contains(it) }

    private fun Double.pow3() = this * this * this
    private fun Double.pow4() = this * this * this * this

    private fun exactCoefficient(upperBound: Double, axisX: Double, fallback: Double): String {
        val boundWhole = upperBound.toLong()
        val axisWhole = axisX.toLong()
        if (upperBound != boundWhole.toDouble() || axisX != axisWhole.toDouble()) return fallback.fmt()

        // The same coefficient over 6: (3b⁴ − 4ab³)/6. With b = 2 and a = −1 this gives 80/6,
        // which reduces to "40/3".
        val numerator = 3L * boundWhole * boundWhole * boundWhole * boundWhole - 4L * axisWhole * boundWhole * boundWhole * boundWhole
        val denominator = 6L
        // abs keeps the divisor positive so the sign stays on the numerator; e.g. b = 1 and a = −1
        // give 3 + 4 = 7, gcd 1, result "7/6".
        val divisor = gcd(kotlin.math.abs(numerator), denominator)
        val reducedNumerator = numerator / divisor
        val reducedDenominator = denominator / divisor
        return if (reducedDenominator == 1L) reducedNumerator.toString() else "$reducedNumerator/$reducedDenominator"
    }

    private fun gcd(a: Long, b: Long): Long {
        var left = a
        var right = b
        while (right != 0L) {
            val remainder = left % right
            left = right
            right = remainder
        }
        // A zero result, which happens only when both inputs are zero, becomes 1 so the caller
        // never divides by zero.
        return if (left == 0L) 1L else left
    }

    private fun Double.fmt(): String {
        // Rounds to six decimals and prints whole values without ".0"; e.g. 2.0 becomes "2" and
        // 1.1666666 becomes "1.166667".
        val rounded = round(this * 1_000_000.0) / 1_000_000.0
        return if (kotlin.math.abs(rounded - rounded.toLong()) < 1e-9) rounded.toLong().toString() else rounded.toString()
    }
}
