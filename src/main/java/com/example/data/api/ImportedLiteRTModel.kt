/*
 * Immutable record of one imported model file: its name, path, size in bytes and import timestamp.
 */
package com.example.data.api

data class ImportedLiteRTModel(
    val fileName: String,
    val filePath: String,
    val fileSizeBytes: Long,
    val importedAt: Long,
)
