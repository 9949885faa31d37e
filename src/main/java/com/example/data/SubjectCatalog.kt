/*
 * Maps free-typed subject names to one stored spelling.
 */
package com.example.data

object SubjectCatalog {
    fun canonicalize(subject: String): String {
        val cleanSubject = subject.trim()
        // "All" and "General Study" return trimmed, in their typed casing, without lookup.
        if (cleanSubject.equals("All", ignoreCase = true) || cleanSubject.equals("General Study", ignoreCase = true)) {
            return cleanSubject
        }
        // Lookup is case-insensitive, so " crs " gives "CRS"; unknown names come back trimmed but
        // otherwise unchanged.
        return aliases[cleanSubject.lowercase()] ?: cleanSubject
    }

    private val aliases = mapOf(
        "literature-in-english" to "Literature in English",
        "literature in english" to "Literature in English",
        "christian religious studies" to "CRS",
        "crs" to "CRS",
        "islamic religious studies" to "IRS",
        "irs" to "IRS"
    )
}
