/*
 * Checks QuestionBankManifestClient against a DownloadStandIn server. A question set is returned
 * and cached only when its file matches the manifest's sha256 and question count. A cached set
 * still loads after the server is stopped.
 */
package com.example.data.api

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Files the tutor brings in: question-bank sets. */
@RunWith(RobolectricTestRunner::class)
class TutorFilesTest {
    @Test
    fun questionBankSetIsKeptOnlyWhenItsHashAndCountMatch() = runBlocking {
        val standIn = startDownloadStandIn()
        try {
            // The bundled 2023 mathematics set is reused for 2021 and 2022 by rewriting its
            // examYear, so all three files hold the same three questions.
            val body = File("stubs/question-bank/mathematics/waec/2023.json").readText()
            // 2021 is published with a sha256 given by hand, and 2022 with a declared count of 4,
            // so each fails exactly one check.
            standIn.putQuestionFile("mathematics/waec/2021.json", body.replace("\"examYear\": 2023", "\"examYear\": 2021"), sha256 = "0".repeat(64))
            standIn.putQuestionFile("mathematics/waec/2022.json", body.replace("\"examYear\": 2023", "\"examYear\": 2022"), count = 4)
            // The manifest then lists three sets, 2021 to 2023.
            assertEquals(3, QuestionBankManifestClient.refreshManifest(testApp).getOrThrow())

            // Lower-case subject and board here and capitalised ones below reach the same set,
            // cached under a lower-case path.
            val questions = QuestionBankManifestClient.loadQuestionSet(testApp, "mathematics", "waec", 2023).getOrThrow()
            assertEquals(3, questions.size)
            assertTrue(questions.all { it.examYear == 2023 && it.subject == "Mathematics" })
            val cached = File(testApp.filesDir, "question-bank-cache-v1/mathematics/waec/2023.json")
            assertTrue(cached.isFile)

            val badHash = QuestionBankManifestClient.loadQuestionSet(testApp, "Mathematics", "WAEC", 2021)
            assertEquals("Question file checksum mismatch", badHash.exceptionOrNull()?.message)
            val badCount = QuestionBankManifestClient.loadQuestionSet(testApp, "Mathematics", "WAEC", 2022)
            assertEquals("Question count mismatch: expected 4, got 3", badCount.exceptionOrNull()?.message)
            // Neither rejected file is written to the cache.
            assertFalse(File(testApp.filesDir, "question-bank-cache-v1/mathematics/waec/2021.json").exists())
            assertFalse(File(testApp.filesDir, "question-bank-cache-v1/mathematics/waec/2022.json").exists())

            // The kept set is read from the cache once the server is gone.
            standIn.stop()
            val again = QuestionBankManifestClient.loadQuestionSet(testApp, "Mathematics", "WAEC", 2023).getOrThrow()
            assertEquals(questions.map { it.questionText }, again.map { it.questionText })
        } finally {
            // Stopping in finally shuts the server even when an assertion fails earlier.
            standIn.stop()
        }
    }
}
