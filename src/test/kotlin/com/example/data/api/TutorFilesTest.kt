package com.example.data.api

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Files the tutor brings in: question-bank sets, brain files, offline engines. */
@RunWith(RobolectricTestRunner::class)
class TutorFilesTest {
    @Test
    fun questionBankSetIsKeptOnlyWhenItsHashAndCountMatch() = runBlocking {
        val standIn = startDownloadStandIn()
        try {
            val body = File("stubs/question-bank/mathematics/waec/2023.json").readText()
            standIn.putQuestionFile("mathematics/waec/2021.json", body.replace("\"examYear\": 2023", "\"examYear\": 2021"), sha256 = "0".repeat(64))
            standIn.putQuestionFile("mathematics/waec/2022.json", body.replace("\"examYear\": 2023", "\"examYear\": 2022"), count = 4)
            assertEquals(3, QuestionBankManifestClient.refreshManifest(testApp).getOrThrow())

            val questions = QuestionBankManifestClient.loadQuestionSet(testApp, "mathematics", "waec", 2023).getOrThrow()
            assertEquals(3, questions.size)
            assertTrue(questions.all { it.examYear == 2023 && it.subject == "Mathematics" })
            val cached = File(testApp.filesDir, "question-bank-cache-v1/mathematics/waec/2023.json")
            assertTrue(cached.isFile)

            val badHash = QuestionBankManifestClient.loadQuestionSet(testApp, "Mathematics", "WAEC", 2021)
            assertEquals("Question file checksum mismatch", badHash.exceptionOrNull()?.message)
            val badCount = QuestionBankManifestClient.loadQuestionSet(testApp, "Mathematics", "WAEC", 2022)
            assertEquals("Question count mismatch: expected 4, got 3", badCount.exceptionOrNull()?.message)
            assertFalse(File(testApp.filesDir, "question-bank-cache-v1/mathematics/waec/2021.json").exists())
            assertFalse(File(testApp.filesDir, "question-bank-cache-v1/mathematics/waec/2022.json").exists())

            // The kept set is read from the cache once the server is gone.
            standIn.stop()
            val again = QuestionBankManifestClient.loadQuestionSet(testApp, "Mathematics", "WAEC", 2023).getOrThrow()
            assertEquals(questions.map { it.questionText }, again.map { it.questionText })
        } finally {
            standIn.stop()
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun importABrainFileAndQueryIt() = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        try {
            val brain = """[{"id": "osm", "topic": "Osmosis", "subject": "Biology", "keywords": ["osmosis", "water potential"],
                "content": "Osmosis is the movement of water through a semi-permeable membrane.", "formulas": ["ψ = ψs + ψp"],
                "sampleQuestions": [{"question": "Why do raisins swell in water?", "answer": "Water enters them by osmosis."}]}]"""
            assertTrue(LocalBrainInferenceEngine.importBrainFile(testApp, pickedFile("b.json", brain.toByteArray()), "biology"))
            assertEquals(listOf("brain1_biology.sjson"), LocalBrainInferenceEngine.brainFilesList.value)
            assertEquals("Osmosis", LocalBrainInferenceEngine.loadedBrainItems.value.single().topic)

            val result = LocalBrainInferenceEngine.generateInferenceResponse("What is osmosis in a plant cell?", "Biology")
            assertTrue(result.isBrainMatchFound)
            assertEquals("brain1_biology.sjson", result.sourceBrainFile)
            assertTrue(result.responseText.contains("semi-permeable membrane") && result.responseText.contains("ψ = ψs + ψp"))
            assertFalse(LocalBrainInferenceEngine.getBrainResponse(testApp, "Who won the 1966 World Cup?", null).contains("Osmosis"))

            // A name that climbs out of the knowledge folder is refused.
            assertFalse(LocalBrainInferenceEngine.importBrainFile(testApp, pickedFile("c.json", brain.toByteArray()), "brain/../../x"))
        } finally {
            Dispatchers.resetMain()
        }
    }
}
