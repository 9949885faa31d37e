/*
 * Holds one problem, its solution as ordered lines, and an estimated solving time in seconds.
 */
package com.example.data.model

data class WorkedExample(
    val problem: String,
    val solutionLines: List<String>,
    val timeEstimateSeconds: Int
)
