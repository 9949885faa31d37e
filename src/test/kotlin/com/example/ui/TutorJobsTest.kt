/*
 * Tests the AI tutor through StudyViewModel: offline chat replies with their sources, chat
 * threads, learner memories, the adaptive language learner, and commands that search the learner's
 * notes. It also covers LiteRT models that are imported or downloaded, the choice of offline
 * engine, model settings, and brain knowledge files. The ask helper sends a message and blocks
 * until a non-blank tutor reply ends the history. Before each test, resetTutorEngine leaves no
 * model loaded, and most tests first wait for start-up to create the default threads.
 */
package com.example.ui

import com.example.data.api.LiteRTModelManager
import com.example.data.api.LiteRTModelState
import com.example.data.api.LiteRTSettings
import com.example.data.api.OfflineModelState
import com.example.data.api.pickedFile
import com.example.data.api.resetTutorEngine
import com.example.data.api.startDownloadStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** The AI tutor: chat, threads, memory and the offline engines, through the ViewModel. */
class TutorJobsTest : ViewModelTestBase() {
    @Before
    fun noModel() = resetTutorEngine()

    private fun ask(text: String): String {
        // Recording the size first lets the wait tell the new exchange, a question plus a reply,
        // apart from older messages.
        val before = vm.chatHistory.value.size
        vm.sendChatMessage(text)
        awaitUntil("the reply to $text") {
            vm.aiTutorState.value is AiTutorState.Success && vm.chatHistory.value.size >= before + 2 &&
                vm.chatHistory.value.last().text.isNotBlank()
        }
        return vm.chatHistory.value.last().also { assertEquals("tutor", it.sender) }.text
    }

    @Test
    fun chatMessageIsAnsweredOfflineAndStored() {
        awaitStartUp()
        val reply = ask("What is Ohm's law?")
        // The learner's message sits just before the reply.
        assertEquals("What is Ohm's law?", vm.chatHistory.value[vm.chatHistory.value.size - 2].text)
        // The reply lists each of its textbook sources once.
        val sources = vm.ragCitations.value.getValue(vm.chatHistory.value.last().id)
        assertEquals(sources.distinct(), sources)
        awaitUntil("the stored reply") {
            // With no one signed in, history is stored under "local_guest"; the 10 recent messages
            // are enough to find the reply.
            runBlocking { repository.getRecentChatHistory("local_guest", vm.activeThreadId.value, 10) }.any { it.text == reply }
        }
    }

    @Test
    fun knowledgeCommandsAnswerFromTheLearnersNotes() {
        awaitStartUp()
        vm.addCustomNote("Biology", "Osmosis", "Osmosis is the diffusion of water.")
        awaitUntil("the note") { vm.allNotes.value.any { it.isCustom } }
        // The search matches the one custom note and no quiz questions.
        assertTrue(ask("search water").contains("Found 1 notes and 0 quiz questions."))
    }

    @Test
    fun learnerFactsAreRememberedShownForgottenAndCleared() {
        awaitStartUp()
        // A goal phrase is kept under the "goal" category, and the next message adds an "exam"
        // fact, which makes two.
        ask("My goal is to pass WAEC")
        awaitUntil("the remembered goal") { vm.relevantMemories.value.any { it.category == "goal" } }
        ask("I am preparing for WAEC 2025")
        awaitUntil("two facts") { vm.relevantMemories.value.size == 2 }

        // Forgetting by id removes only that fact and leaves the exam fact.
        vm.forgetRelevantMemory(vm.relevantMemories.value.single { it.category == "goal" }.id)
        awaitUntil("the forgotten goal") { vm.relevantMemories.value.map { it.category } == listOf("exam") }
        vm.clearRelevantMemories()
        awaitUntil("no facts") { vm.relevantMemories.value.isEmpty() }
        // Clearing empties the database as well as the shown list.
        assertTrue(runBlocking { repository.getUserMemories("local_guest", 10) }.isEmpty())
    }

    @Test
    fun threadsAreCreatedSelectedClearedAndDeleted() {
        awaitStartUp()
        // Start-up leaves two threads, and the general one is found by its title.
        val general = vm.chatThreads.value.single { it.title == "General Study Chat" }
        vm.createNewThread("Algebra")
        val algebra = vm.activeThreadId.value
        // The new thread becomes active, making three, and it opens with its greeting as the only
        // message.
        assertEquals(3, vm.chatThreads.value.size)
        assertTrue(vm.chatHistory.value.single().text.startsWith("Starting a new conversation"))

        vm.selectThread(general.id)
        assertEquals(general.messages, vm.chatHistory.value)
        vm.clearChat()
        awaitUntil("the cleared chat") { vm.chatHistory.value.singleOrNull()?.text?.startsWith("System reset done!") == true }

        vm.deleteThread(general.id)
        assertFalse(vm.chatThreads.value.any { it.id == general.id })
        // Deleting the active thread moves activeThreadId to another thread that still exists, and
        // the new thread stays.
        assertTrue(vm.activeThreadId.value != general.id && vm.activeThreadId.value in vm.chatThreads.value.map { it.id })
        assertTrue(algebra in vm.chatThreads.value.map { it.id })
    }

    @Test
    fun adaptiveLanguageModelLearnsFromChatAndIsReset() {
        awaitStartUp()
        ask("Abeg explain physics for waec")
        // One chat turn is counted by the learner, and a reset brings the count back to 0 at once.
        awaitUntil("the learned turn") { vm.learnedFeatures.value.contains("Total Turns Analyzed" to "1 messages") }
        vm.resetLanguageLearner()
        assertTrue(vm.learnedFeatures.value.contains("Total Turns Analyzed" to "0 messages"))
    }

    @Test
    fun importedModelAnswersTheChatUntilItIsRemoved() {
        awaitStartUp()
        // Offline mode is switched off first, so the later check shows that the import switched it
        // on.
        vm.setOfflineMode(false)
        var ready: Boolean? = null
        vm.importUserModelFile(pickedFile("m.bin", "LITERTLM model".toByteArray()), "Tutor.litertlm") { ready = it }
        awaitUntil("the imported model") { ready != null }
        assertEquals(true, ready)
        assertTrue(vm.isOfflineMode.value)
        assertEquals(LiteRTModelState.Ready, vm.liteRtModelState.value)
        val reply = ask("Why does ice float on water?")
        // The reply is passed as the failure message, so a failed check prints what the model
        // said.
        assertTrue(reply, reply.startsWith("Answer (turn 1)"))
        // The engine stays loaded for the chat and a new one: it is initialized once.
        vm.createNewThread("Ice")
        var again: Boolean? = null
        vm.initializeLiteRTModel { again = it }
        awaitUntil("the model") { again != null }
        // Counting the engine's start-up log lines shows that the second initialize reused the
        // loaded engine.
        assertEquals(1, ShadowLog.getLogsForTag("LiteRTModelManager").count { it.msg.startsWith("LiteRT-LM engine initialized") })

        vm.removeLocalModel()
        // Removing the model returns the state to ModelNotFound and deletes the file.
        assertEquals(LiteRTModelState.ModelNotFound, vm.liteRtModelState.value)
        assertFalse(vm.isLiteRTModelPresent())
    }

    @Test
    fun modelIsDownloadedAndStarted() {
        val downloads = startDownloadStandIn()
        try {
            vm.setOfflineMode(false)
            var done: Boolean? = null
            vm.downloadLiteRTModel { done = it }
            awaitUntil("the download") { done != null }
            assertEquals(true, done)
            assertEquals("granite-4.0-350m_q8_ekv1280.litertlm", vm.importedLiteRTModel.value?.fileName)
            // The stored model file must match the served bytes exactly.
            assertArrayEquals(downloads.modelBytes, LiteRTModelManager.getModelFile(app).readBytes())
            assertEquals(LiteRTModelState.Ready, vm.liteRtModelState.value)
            assertTrue(vm.isOfflineMode.value)
        } finally {
            downloads.stop()
        }
    }

    @Test
    fun offlineEngineIsChosenDownloadedAndDeleted() {
        // Deleting and then checking starts from no engine, whatever an earlier test left behind.
        vm.deleteOfflineModel()
        vm.checkOfflineModelStatus()
        assertEquals(OfflineModelState.NotDownloaded, vm.offlineModelState.value)
        val repo = vm.githubOfflineRepos[2]
        vm.selectOfflineEngine(repo)
        // Selecting a repo reports it at once as Ready, labelled with its name and its format in
        // parentheses.
        assertEquals("${repo.name} (${repo.modelFormat})", (vm.offlineModelState.value as OfflineModelState.Ready).activeEngineName)

        vm.downloadOfflineModel()
        // After the download, the active name is the one the downloaded engine reports, not the
        // label that selection gave.
        awaitUntil("the engine download") { (vm.offlineModelState.value as? OfflineModelState.Ready)?.activeEngineName == "llama.cpp GGUF Engine" }
        // A later check, as at the next start, still finds the downloaded engine.
        vm.checkOfflineModelStatus()
        assertTrue(vm.offlineModelState.value is OfflineModelState.Ready)
        vm.deleteOfflineModel()
        assertEquals(OfflineModelState.NotDownloaded, vm.offlineModelState.value)
    }

    @Test
    fun modelSettingsAndAdvancedModeAreKept() {
        // Only two fields are set, so a restart that keeps them proves the settings were stored.
        vm.updateLiteRTSettings(LiteRTSettings(temperature = 0.2f, topK = 8))
        vm.setLiteRTAdvancedMode(true)
        restart()
        assertEquals(0.2f to 8, vm.liteRTSettings.value.temperature to vm.liteRTSettings.value.topK)
        assertTrue(vm.liteRTAdvancedMode.value)
    }

    @Test
    fun brainFileIsImportedReloadedAndAsked() {
        val brain = """[{"id": "osm", "topic": "Osmosis", "subject": "Biology", "keywords": ["osmosis"],
            "content": "Osmosis is the movement of water through a semi-permeable membrane."}]"""
        var imported: Boolean? = null
        vm.importBrainFile(pickedFile("b.json", brain.toByteArray()), "biology") { imported = it }
        awaitUntil("the import") { imported != null }
        assertEquals(true, imported)
        vm.reloadBrainKnowledgeBase()
        // A file imported as "biology" is listed as brain1_biology.sjson after the reload.
        assertEquals(listOf("brain1_biology.sjson"), vm.brainFilesList.value)
        // A name that climbs out of the knowledge folder is refused.
        imported = null
        vm.importBrainFile(pickedFile("c.json", brain.toByteArray()), "brain/../../x") { imported = it }
        awaitUntil("the refused import") { imported != null }
        // The path in the name is refused, and the callback reports false.
        assertEquals(false, imported)

        vm.queryLocalBrainAi("What is osmosis?", "Biology")
        // The answer is read only after it has been added to the history and loading has ended.
        awaitUntil("the brain answer") { vm.textbookQaHistory.value.isNotEmpty() && !vm.textbookQaLoading.value }
        val answer = vm.textbookQaHistory.value.single()
        assertTrue(answer.isFound)
        assertTrue(answer.answer.contains("semi-permeable membrane"))
    }
}
