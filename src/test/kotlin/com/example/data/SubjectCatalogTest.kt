/*
 * Checks SubjectCatalog.canonicalize. Surrounding spaces are trimmed. Abbreviated and full-name
 * spellings of the religious-studies and literature subjects map to one name, whatever their case
 * or hyphens. Any other subject, including "all", comes back trimmed with its case kept.
 */
package com.example.data

import org.junit.Assert.assertEquals
import org.junit.Test

class SubjectCatalogTest {
    @Test
    fun subjectAliasesMapToOneNameAndOthersStayAsTyped() {
        assertEquals("CRS", SubjectCatalog.canonicalize(" crs "))
        assertEquals("CRS", SubjectCatalog.canonicalize("Christian Religious Studies"))
        assertEquals("IRS", SubjectCatalog.canonicalize("islamic religious studies"))
        assertEquals("Literature in English", SubjectCatalog.canonicalize("Literature-In-English"))
        assertEquals("all", SubjectCatalog.canonicalize(" all "))
        assertEquals("General Study", SubjectCatalog.canonicalize("General Study"))
        assertEquals("physics", SubjectCatalog.canonicalize(" physics "))
    }
}
