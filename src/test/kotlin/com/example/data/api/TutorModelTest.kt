package com.example.data.api

import com.example.data.model.ChatMessage
import java.io.File
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
    fun importInitialiseAndStreamAReplyWithSettingsApplied() = runBlocking {
        LiteRTModelManager.updateSettings(testApp, LiteRTSettings(multiTokenPrediction = true, topK = 12))
        val picked = pickedFile("pick.bin", "LITERTLM model".toByteArray())
        val model = LiteRTModelManager.importUserModel(testApp, picked, "My Tutor?.litertlm").getOrThrow()
        assertEquals("My_Tutor_.litertlm", model.fileName)
        assertEquals(model, LiteRTModelManager.getImportedModel(testApp))
        assertFalse(LiteRTModelManager.importUserModel(testApp, picked, "notes.txt").isSuccess)

        assertTrue(LiteRTModelManager.initializeEngine(testApp))
        assertEquals(LiteRTModelState.Ready, LiteRTModelManager.modelState.value)
        LiteRTModelManager.diagnostics.value.let {
            assertEquals("CPU (Speculative)", it.requestedBackend)
            assertEquals("CPU", it.resolvedBackend)
            assertNull(it.lastError)
        }

        val evidence = "Osmosis is the movement of water across a semi-permeable membrane."
        val reply = helper.explainConceptStreaming(testApp, "What is osmosis?", "Biology", retrievedContext = evidence).toList()
        assertEquals(listOf("Answer (turn 1): What is osmosis?"), reply)
        assertTrue(LiteRTModelManager.diagnostics.value.lastUpdated > 0L)

        // A follow-up is asked about the last concrete question.
        val history = listOf(ChatMessage("user", "What is osmosis?"), ChatMessage("tutor", reply.single()), ChatMessage("user", "explain more"))
        assertEquals(
            "Answer (turn 1): What is osmosis? (explain more)",
            helper.explainConcept(testApp, "explain more", "Biology", history, evidence)
        )

        // The output budget follows the prompt: a long question leaves 384 tokens, about 1,536 chars.
        val longQuestion = "Why " + "osmosis".repeat(300)
        assertEquals(384 * 4, LiteRTModelManager.generate("Current Question: $longQuestion").length)
    }

    @Test
    fun aModelDownloadThatFailsLeavesAnErrorAndNoFile() = runBlocking {
        val standIn = startDownloadStandIn()
        try {
            val missing = LiteRTModelManager.downloadModel(testApp, standIn.url + "models/other.bin")
            assertFalse(missing.isSuccess)
            assertEquals(LiteRTModelState.Error("HTTP Error: 404 Not Found"), LiteRTModelManager.modelState.value)
            assertFalse(File(LiteRTModelManager.getModelsDirectory(testApp), "other.bin").exists())
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun resetTheConversationAndRemoveTheModel() = runBlocking {
        LiteRTModelManager.importUserModel(testApp, pickedFile("m.bin", ByteArray(64) { 1 }), "m.litertlm").getOrThrow()
        assertTrue(LiteRTModelManager.initializeEngine(testApp))

        LiteRTModelManager.resetConversation()
        // The engine stays open; the next request builds a fresh conversation.
        assertTrue(LiteRTModelManager.isEngineLoaded(testApp))
        assertEquals("Answer (turn 1): hello", LiteRTModelManager.generate("hello"))

        assertTrue(LiteRTModelManager.removeImportedModel(testApp))
        assertNull(LiteRTModelManager.getImportedModel(testApp))
        assertEquals(LiteRTModelState.ModelNotFound, LiteRTModelManager.modelState.value)
        try {
            LiteRTModelManager.generate("hello")
            fail("generation without an engine")
        } catch (e: IllegalStateException) {
            assertEquals("Import and initialize a compatible .litertlm model first.", e.message)
        }
        assertFalse(LiteRTModelManager.initializeEngine(testApp))
    }
}
