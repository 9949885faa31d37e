/*
 * Describes an imported local model file as immutable state; defaults mean not loaded, import time
 * 0 and size kept as preformatted text "0 MB".
 */
package com.example.data.api

data class LocalModelStatus(
    val isLoaded: Boolean = false,
    val modelName: String = "Stentor3-20M",
    val fileName: String = "",
    val filePath: String = "",
    val fileSizeMB: String = "0 MB",
    val importedAt: Long = 0L,
    val downloadUrl: String = "https://huggingface.co/StentorLabs/Stentor3-20M/tree/main"
)
