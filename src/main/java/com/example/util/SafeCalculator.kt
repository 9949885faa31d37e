/*
 * Evaluates a typed arithmetic expression to a Double. The input is checked, its ×, ÷ and − signs
 * and its percent forms are rewritten into plain operators, and a recursive-descent Parser
 * computes the value. Every failure, from a blank input to a parse error or a non-finite result,
 * comes back as a CalculationResult with success false and the message in both formatted and
 * error. A success carries the value and its display text from format.
 */
package com.example.util

import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

object SafeCalculator {
    /**
     * formatted holds the display text on success and repeats the error message on failure, so a
     * caller can show it either way.
     */
    data class CalculationResult(
        val expression: String,
        val result: Double? = null,
        val formatted: String,
        val success: Boolean,
        val error: String? = null
    )

    fun evaluate(rawExpression: String): CalculationResult {
        val original = rawExpression.trim()
        if (original.isBlank()) {
            return failure(original, "Expression is empty.")
        }
        /**
         * The 240-character cap is checked on the trimmed text, before any rewriting.
         */
        if (original.length > 240) {
            return failure(original, "Expression is too long.")
        }

        val normalized = original
            .replace('×', '*')
            .replace('÷', '/')
            .replace('−', '-')
            .replace(Regex("\\s+"), " ")
            .trim()

        // "X% of Y" becomes (X) / 100 * (Y); any other % is read as /100
        val ofPercent = Regex(
            pattern = "^(.+?)%\\s+of\\s+(.+)$",
            option = RegexOption.IGNORE_CASE
        ).matchEntire(normalized)
        /**
         * For example, "50% of 80" becomes "(50) / 100 * (80)", giving 40, while "5% + 1" becomes
         * "5/100 + 1", giving 1.05.
         */
        val executable = when {
            ofPercent != null -> "(${ofPercent.groupValues[1]}) / 100 * (${ofPercent.groupValues[2]})"
            else -> normalized.replace("%", "/100")
        }

        /**
         * Parser reports every problem as an IllegalArgumentException, and this catch turns it
         * into a failure result. A value such as 10^400 parses to infinity and is rejected as not
         * finite.
         */
        return try {
            val value = Parser(executable).parse()
            if (!value.isFinite()) {
                failure(original, "The result is not finite.")
            } else {
                CalculationResult(original, value, format(value), true)
            }
        } catch (e: IllegalArgumentException) {
            failure(original, e.message ?: "Unsupported expression.")
        }
    }

    private fun failure(expression: String, message: String) =
        CalculationResult(expression, formatted = message, success = false, error = message)

    private fun format(value: Double): String {
        // Rounding to 9 decimals hides floating-point noise: 0.1+0.2 shows as "0.3", and 2.0 shows
        // as "2". A value too large to scale keeps its own digits.
        val rounded = (kotlin.math.round(value * 1_000_000_000.0) / 1_000_000_000.0).takeIf { it.isFinite() } ?: value
        // A whole number prints without a decimal point. Otherwise nine fixed decimals have their
        // trailing zeros removed, so 1.5 shows as "1.5".
        return if (kotlin.math.abs(rounded - rounded.toLong()) < 0.000000001) {
            rounded.toLong().toString()
        } else {
            String.format(Locale.US, "%.9f", rounded).trimEnd('0').trimEnd('.')
        }
    }

    /**
     * Parses by recursive descent over one shared position cursor. Each level calls the next
     * tighter one: add/subtract, multiply/divide, power, unary sign, then numbers, parentheses and
     * sqrt.
     */
    private class Parser(private val input: String) {
        private var position = 0
        /**
         * Counts open brackets from "(" groups only, so nesting deeper than 32 fails; brackets
         * after sqrt are not counted.
         */
        private var depth = 0

        fun parse(): Double {
            val result = parseAddSubtract()
            skipSpaces()
            // Fails on text left over after a full expression, such as "2 3" or "2)".
            if (position != input.length) {
                throw IllegalArgumentException("Unsupported token at position $position.")
            }
            return result
        }

        private fun parseAddSubtract(): Double {
            var value = parseMultiplyDivide()
            // Looping keeps these operators left-associative: 8 - 3 - 2 is (8 - 3) - 2 = 3.
            while (true) {
                skipSpaces()
                value = when {
                    consume('+') -> value + parseMultiplyDivide()
                    consume('-') -> value - parseMultiplyDivide()
                    else -> return value
                }
            }
        }

        private fun parseMultiplyDivide(): Double {
            var value = parsePower()
            while (true) {
                skipSpaces()
                value = when {
                    consume('*') -> value * parsePower()
                    consume('/') -> {
                        val divisor = parsePower()
                        // A zero divisor throws instead of yielding infinity, so "1/0" and
                        // "1/(2-2)" both report this message.
                        if (divisor == 0.0) {
                            throw IllegalArgumentException("Division by zero is not allowed.")
                        }
                        value / divisor
                    }
                    else -> return value
                }
            }
        }

        // Right-associative exponentiation
        private fun parsePower(): Double {
            val base = parseUnary()
            skipSpaces()
            // Sign binds tighter than power here, so -2^2 is (-2)^2 = 4, and 2^3^2 is 2^9 = 512.
            return if (consume('^')) base.pow(parsePower()) else base
        }

        private fun parseUnary(): Double {
            skipSpaces()
            return when {
                consume('+') -> parseUnary()
                consume('-') -> -parseUnary()
                else -> parsePrimary()
            }
        }

        private fun parsePrimary(): Double {
            skipSpaces()
            if (consume('(')) {
                depth++
                if (depth > 32) throw IllegalArgumentException("Parentheses are too deeply nested.")
                val value = parseAddSubtract()
                if (!consume(')')) throw IllegalArgumentException("Missing closing parenthesis.")
                depth--
                return value
            }

            // Matches sqrt in any case, and spaces may come before its bracket because consume
            // skips them. The argument is a full expression, and its sign is checked before the
            // root is taken.
            if (input.regionMatches(position, "sqrt", 0, 4, ignoreCase = true)) {
                position += 4
                if (!consume('(')) throw IllegalArgumentException("sqrt must use parentheses.")
                val value = parseAddSubtract()
                if (!consume(')')) throw IllegalArgumentException("Missing closing parenthesis after sqrt.")
                if (value < 0.0) throw IllegalArgumentException("Square root of a negative number is not real.")
                return sqrt(value)
            }

            // Reads digits, an optional fraction and an optional exponent; a lone "." has no digit
            // and fails with "Expected a number."
            val start = position
            var hasDigit = false
            while (position < input.length && input[position].isDigit()) {
                position++
                hasDigit = true
            }
            if (position < input.length && input[position] == '.') {
                position++
                while (position < input.length && input[position].isDigit()) {
                    position++
                    hasDigit = true
                }
            }
            // An exponent needs at least one digit after its optional sign: "1e3" is 1000, but
            // "1e" throws.
            if (position < input.length && (input[position] == 'e' || input[position] == 'E')) {
                position++
                if (position < input.length && (input[position] == '+' || input[position] == '-')) position++
                val exponentStart = position
                while (position < input.length && input[position].isDigit()) position++
                if (exponentStart == position) {
                    throw IllegalArgumentException("Invalid scientific notation.")
                }
            }

            if (!hasDigit) throw IllegalArgumentException("Expected a number.")
            return input.substring(start, position).toDoubleOrNull()
                ?: throw IllegalArgumentException("Invalid number.")
        }

        private fun skipSpaces() {
            while (position < input.length && input[position].isWhitespace()) position++
        }

        /**
         * Skips spaces first, so callers can test for an operator right after a token.
         */
        private fun consume(character: Char): Boolean {
            skipSpaces()
            if (position < input.length && input[position] == character) {
                position++
                return true
            }
            return false
        }
    }
}
