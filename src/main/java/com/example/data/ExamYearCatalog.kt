/*
 * Holds the inclusive exam year range; descending runs from "2026" to "2011".
 */
package com.example.data

object ExamYearCatalog {
    const val MIN_YEAR = 2011
    const val MAX_YEAR = 2026

    val descending: List<String> = (MAX_YEAR downTo MIN_YEAR).map(Int::toString)

    fun contains(year: Int): Boolean = year in MIN_YEAR..MAX_YEAR
}
