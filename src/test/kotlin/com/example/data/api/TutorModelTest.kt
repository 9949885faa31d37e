/*
 * Drives LiteRTModelManager's model import, engine start and download, using the LiteRT-LM
 * implementation in stubs/, and checks how OfflineAiHelper frames a follow-up once an engine runs.
 * resetTutorEngine before each test clears models and settings, so an import from one test is not
 * loaded in the next.
 */
package com.example.data.api

import com.example.data.model.ChatMessage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The on-device tutor model through LiteRTModelManager, with the LiteRT-LM stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class TutorModelTest {
    private val helper = OfflineAiHelper()

    @Before
    fun clean() = resetTutorEngine()

    @Test
    fun onlyALitertlmFileIsImportedAndAFollowUpAsksAboutTheLastQuestion() = runBlocking {
        // Multi-token prediction is on before the engine starts, which is why the requested
        // backend reads CPU (Speculative).
        LiteRTModelManager.updateSettings(testApp, LiteRTSettings(multiTokenPrediction = true))
        val picked = pickedFile("pick.bin", "LITERTLM model".toByteArray())
        // The display name decides acceptance: the same bytes are refused as a .txt name and
        // accepted as a .litertlm name. The accepted name is stored with its space and question
        // mark replaced by underscores.
        assertFalse(LiteRTModelManager.importUserModel(testApp, picked, "notes.txt").isSuccess)
        assertEquals("My_Tutor_.litertlm", LiteRTModelManager.importUserModel(testApp, picked, "My Tutor?.litertlm").getOrThrow().fileName)
        assertTrue(LiteRTModelManager.initializeEngine(testApp))
        assertEquals("CPU (Speculative)", LiteRTModelManager.diagnostics.value.requestedBackend)

        // A follow-up is asked about the last concrete question.
        val history = listOf(ChatMessage("user", "What is osmosis?"), ChatMessage("tutor", "Osmosis moves water."), ChatMessage("user", "explain more"))
        // The expected reply shows what reached the model: the first turn's question, with the
        // follow-up in parentheses.
        assertEquals(
            "Answer (turn 1): What is osmosis? (explain more)",
            helper.explainConcept(testApp, "explain more", "Biology", history, "Osmosis is the movement of water across a semi-permeable membrane.")
        )
    }

    @Test
    fun aModelDownloadThatFailsLeavesAnErrorAndNoFile() = runBlocking {
        val standIn = startDownloadStandIn()
        try {
            // other.bin is not served, so the download returns a failure. The model state holds
            // the HTTP error text, and no file is left in the models directory.
            val missing = LiteRTModelManager.downloadModel(testApp, standIn.url + "models/other.bin")
            assertFalse(missing.isSuccess)
            assertEquals(LiteRTModelState.Error("HTTP Error: 404 Not Found"), LiteRTModelManager.modelState.value)
            assertFalse(File(LiteRTModelManager.getModelsDirectory(testApp), "other.bin").exists())
        } finally {
            standIn.stop()
        }
    }
}
