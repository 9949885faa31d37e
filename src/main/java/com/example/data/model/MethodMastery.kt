/*
 * Holds one user's attempt count, success rate, confidence and last-attempt time for a method.
 */
package com.example.data.model

data class MethodMastery(
    val userId: String,
    val methodId: String,
    val attempts: Int = 0,
    val successRate: Double = 0.0,
    val lastAttempted: Long = System.currentTimeMillis(),
    val confidenceLevel: Double = 0.0
)
