/*
 * Groups subject, exam type, year, topic and question count with one file's name and content.
 */
package com.example.ui

data class AutoDetectResult(
    val subject: String,
    val examType: String,
    val examYear: String,
    val topic: String,
    val questionCount: Int,
    val fileContent: String,
    val fileName: String
)
