/*
 * Checks the arithmetic calculator, the formula calculator and the bridge that finds expressions
 * in question text. SafeCalculator.evaluate returns one result object whose success, result, error
 * and formatted fields are tested together. SubjectCalculator computes a formula, chosen by id,
 * from named values and returns null instead of an undefined or non-finite answer. The calc and
 * subject helpers shorten the calls; subject reduces a result to its formatted text or null.
 */
package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CalculatorTest {
    private fun calc(expression: String) = SafeCalculator.evaluate(expression)
    private fun subject(id: String, vararg values: Pair<String, Double>) =
        SubjectCalculator.calculate(id, values.toMap())?.formatted

    @Test
    fun safeCalculatorFollowsPrecedenceAndFormatsCleanly() {
        assertEquals("14", calc("2 + 3 * 4").formatted)
        assertEquals("20", calc("(2 + 3) * 4").formatted)
        // Power is right-associative: 2^3^2 is 2^9 = 512, not 8^2 = 64. The Unicode ×, ÷ and −
        // signs act as operators, giving 6×7÷2−1 = 21 − 1 = 20.
        assertEquals("512", calc("2^3^2").formatted)
        assertEquals("20", calc("6 × 7 ÷ 2 − 1").formatted)
        // "15% of 80" is 0.15 × 80 = 12, and a lone 50% is 0.5. The formatted text rounds to nine
        // decimals and drops trailing zeros, so 0.1 + 0.2 shows 0.3 and 1/3 shows 0.333333333.
        assertEquals("12", calc("15% of 80").formatted)
        assertEquals("0.5", calc("50%").formatted)
        assertEquals("0.3", calc("0.1 + 0.2").formatted)
        assertEquals("0.333333333", calc("1/3").formatted)
        assertEquals("0.002", calc("1e-3 * 2").formatted)
        // Function names ignore case and allow a space before the bracket: 4 + 3 = 7.
        assertEquals("7", calc("sqrt(16) + SQRT (9)").formatted)
        assertEquals(14.0, calc("2+3*4").result!!, 0.0)
    }

    @Test
    fun safeCalculatorRejectsBadInputWithItsMessage() {
        // On failure, result is null and formatted repeats the error message. The too-long case is
        // "1+" written 120 times plus "1", 241 characters in all.
        val cases = mapOf(
            "  " to "Expression is empty.",
            "1+".repeat(120) + "1" to "Expression is too long.",
            "5 / (2 - 2)" to "Division by zero is not allowed.",
            "2 3" to "Unsupported token at position 2.",
            "(1 + 2" to "Missing closing parenthesis.",
            "sqrt 4" to "sqrt must use parentheses.",
            "sqrt(-4)" to "Square root of a negative number is not real.",
            "1e + 2" to "Invalid scientific notation.",
            "." to "Expected a number.",
            "(-8)^0.5" to "The result is not finite.",
            "10^400" to "The result is not finite.",
            "(".repeat(33) + "1" + ")".repeat(33) to "Parentheses are too deeply nested.",
        )
        cases.forEach { (expression, message) ->
            val result = calc(expression)
            assertFalse(expression, result.success)
            assertNull(result.result)
            assertEquals(expression, message, result.error)
            assertEquals(message, result.formatted)
        }
        // 33 nested brackets fail and 32 pass, so 32 is the deepest nesting allowed.
        assertTrue(calc("(".repeat(32) + "1" + ")".repeat(32)).success)
    }

    @Test
    fun subjectCalculationCarriesSubstitutionUnitAndAuditLine() {
        // 20 / 80 × 100 = 25. The audit line joins name, formula, substituted values, result and
        // unit.
        val calculation = SubjectCalculator.calculate("math.percentage", linkedMapOf("part" to 20.0, "whole" to 80.0))!!
        assertEquals(25.0, calculation.result, 1e-12)
        assertEquals("part=20, whole=80", calculation.substituted)
        assertEquals(
            "CALCULATION: Percentage; percentage = part / whole × 100; part=20, whole=80 = 25 %",
            calculation.auditLine()
        )
        // The audit line shows six decimals (0.333333), fewer than the nine in SafeCalculator's
        // text.
        assertEquals("CALCULATION: Ratio; ratio = first / second; first=1, second=3 = 0.333333",
            SubjectCalculator.calculate("math.ratio", linkedMapOf("first" to 1.0, "second" to 3.0))!!.auditLine())
    }

    @Test
    fun everyListedFormulaComputesFromItsOwnRequiredValues() {
        // Ids must be unique. Each formula must succeed for at least one of four value sets,
        // because a single set such as all-equal values can hit a rule like a zero denominator.
        assertEquals(SubjectCalculator.formulas.size, SubjectCalculator.formulas.map { it.id }.toSet().size)
        SubjectCalculator.formulas.forEach { formula ->
            val keys = formula.requiredValues
            val candidates = listOf(
                keys.associateWith { 0.5 },
                keys.associateWith { 1.0 },
                keys.withIndex().associate { (i, key) -> key to (i + 1).toDouble() },
                keys.withIndex().associate { (i, key) -> key to if (i == 0) 1.0 else 4.0 },
            )
            assertTrue(formula.id, candidates.any { SubjectCalculator.calculate(formula.id, it) != null })
        }
    }

    @Test
    fun subjectFormulasGiveTheWorkedValues() {
        // x² − 3x + 2 has roots (3 ± 1) / 2, which are 2 and 1. The geometric sum is 2(3⁴ − 1)/(3
        // − 1) = 80 and the infinite sum is 4/(1 − 0.5) = 8. 5C2 is 10, and 5 / sin 30° is 10, so
        // angles are in degrees.
        assertEquals("2", subject("math.quadratic_root_plus", "a" to 1.0, "b" to -3.0, "c" to 2.0))
        assertEquals("1", subject("math.quadratic_root_minus", "a" to 1.0, "b" to -3.0, "c" to 2.0))
        assertEquals("80", subject("math.gp_sum", "first" to 2.0, "ratio" to 3.0, "term_number" to 4.0))
        assertEquals("8", subject("math.infinite_gp", "first" to 4.0, "ratio" to 0.5))
        assertEquals("10", subject("math.combination", "n" to 5.0, "r" to 2.0))
        assertEquals("10", subject("math.sine_rule", "side" to 5.0, "angle" to 30.0))
        // Parallel 6 and 3 give 18/9 = 2. For the lens, 1/10 − 1/30 = 1/15, giving 15. Break-even
        // is 1000/(15 − 5) = 100, and each change from 80 to 100 is 25 percent.
        assertEquals("2", subject("physics.parallel_resistance", "resistance_1" to 6.0, "resistance_2" to 3.0))
        assertEquals("15", subject("physics.lens", "focal_length" to 10.0, "object_distance" to 30.0))
        assertEquals("3", subject("chemistry.ph", "hydrogen_concentration" to 0.001))
        assertEquals("100", subject("economics.break_even", "fixed_cost" to 1000.0, "price" to 15.0, "variable_cost" to 5.0))
        assertEquals("25", subject("geography.population_growth", "old_population" to 80.0, "new_population" to 100.0))
        assertEquals("25", subject("economics.inflation", "old_index" to 80.0, "new_index" to 100.0))
        assertEquals("25", subject("biology.percentage_change", "old_value" to 80.0, "new_value" to 100.0))
    }

    @Test
    fun subjectCalculationReturnsNullInsteadOfABadNumber() {
        // Null comes from several cases: an unknown id, a missing value, or a divisor as small as
        // 1e-13. It also comes from a = 0, a negative discriminant (0 − 4 = −4), ratio 1, |ratio|
        // ≥ 1 for an infinite sum, r > n, or 171! overflowing a Double. The rest are a non-integer
        // n, resistances summing to zero, an object at the focal length, zero concentration and
        // price equal to variable cost.
        assertNull(subject("math.unknown", "x" to 1.0))
        assertNull(subject("math.percentage", "part" to 20.0))
        assertNull(subject("math.percentage", "part" to 20.0, "whole" to 1e-13))
        assertNull(subject("math.quadratic_root_plus", "a" to 0.0, "b" to 2.0, "c" to 1.0))
        assertNull(subject("math.quadratic_root_plus", "a" to 1.0, "b" to 0.0, "c" to 1.0))
        assertNull(subject("math.gp_sum", "first" to 2.0, "ratio" to 1.0, "term_number" to 4.0))
        assertNull(subject("math.infinite_gp", "first" to 4.0, "ratio" to 1.5))
        assertNull(subject("math.permutation", "n" to 5.0, "r" to 7.0))
        assertNull(subject("math.permutation", "n" to 171.0, "r" to 1.0))
        assertNull(subject("math.combination", "n" to 5.5, "r" to 2.0))
        assertNull(subject("physics.parallel_resistance", "resistance_1" to 5.0, "resistance_2" to -5.0))
        assertNull(subject("physics.lens", "focal_length" to 10.0, "object_distance" to 10.0))
        assertNull(subject("chemistry.ph", "hydrogen_concentration" to 0.0))
        assertNull(subject("economics.break_even", "fixed_cost" to 1000.0, "price" to 5.0, "variable_cost" to 5.0))
    }

    @Test
    fun findFormulaMatchesNameWordsWithinTheSubject() {
        // With no subject, "Percentage change" resolves to math.percentage; within biology it
        // resolves to biology.percentage_change. Subject names ignore case, and a formula name may
        // appear anywhere in the question.
        assertEquals("math.percentage", SubjectCalculator.findFormula(null, "Percentage change")?.id)
        assertEquals("biology.percentage_change", SubjectCalculator.findFormula("biology", "percentage change")?.id)
        assertEquals("physics.momentum", SubjectCalculator.findFormula("Physics", "Find the MOMENTUM of a ball")?.id)
        assertNull(SubjectCalculator.findFormula("Chemistry", "what is the ph"))
        assertNull(SubjectCalculator.findFormula("History", "percentage"))
    }

    @Test
    fun calculatorBridgeFindsTheExpressionInAQuestion() {
        // The percentage expression is picked over the earlier "2+3", and the context opens with
        // fixed labelled lines in a set order. Plain numbers, a code such as A4-5 and a failing
        // 5/0 all give null.
        val percent = CalculatorToolBridge.calculateFromQuestion("Add 2+3, then find 10% of 50.")!!
        assertEquals("10% of 50", percent.calculation.expression)
        assertEquals("5", percent.calculation.formatted)
        assertTrue(percent.context.startsWith("VERIFIED CALCULATOR TOOL RESULT\nTool: calculator\nExpression: 10% of 50\nResult: 5\n"))
        assertEquals("20", CalculatorToolBridge.calculateFromQuestion("What is (2+3)*4?")?.calculation?.formatted)
        assertEquals("36", CalculatorToolBridge.calculateFromQuestion("A bus takes 12 * 3 people")?.calculation?.formatted)
        assertNull(CalculatorToolBridge.calculateFromQuestion("Room 101 has 3 windows"))
        assertNull(CalculatorToolBridge.calculateFromQuestion("Use paper A4-5 only"))
        assertNull(CalculatorToolBridge.calculateFromQuestion("What is 5/0?"))
    }

    @Test
    fun subjectResultBlockNamesSubjectAndUnit() {
        // A null subject shows as Mathematics for a math id, and a given subject name is shown as
        // it stands. A formula that gives null, such as a ratio over zero, yields no block.
        val block = CalculatorToolBridge.buildSubjectResult(null, "math.percentage", mapOf("part" to 20.0, "whole" to 80.0))!!
        assertTrue(block.contains("Subject: Mathematics\n"))
        assertTrue(block.contains("Formula: Percentage — percentage = part / whole × 100\n"))
        assertTrue(block.contains("Answer: 25 %\n"))
        val ratio = CalculatorToolBridge.buildSubjectResult("Further Maths", "math.ratio", mapOf("first" to 6.0, "second" to 3.0))!!
        assertTrue(ratio.contains("Subject: Further Maths\n"))
        assertTrue(ratio.contains("Answer: 2\n"))
        assertNull(CalculatorToolBridge.buildSubjectResult(null, "math.ratio", mapOf("first" to 6.0, "second" to 0.0)))
    }
}
