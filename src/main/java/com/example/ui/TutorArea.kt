/*
 * Renders the tutor chat screen and its settings sheet from flows that StudyViewModel exposes, and
 * sends every user action back as a view-model call instead of changing data locally. TutorArea
 * collects the active thread's messages, citations, thread list and tutor state. It shows them in
 * a scrolling list above an input row, and two local flags open either the thread-history dialog
 * or TutorSettingsSheet. The message draft is a MutableState owned by the caller, so its lifetime
 * follows the caller rather than this composable. TutorSettingsSheet keeps its own unsaved copy of
 * LiteRTSettings and pushes it to the view model only on Save or Reset, while LiteRTDebugView is a
 * separate overlay that reads the diagnostics flow.
 */
package com.example.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.api.LiteRTModelState
import com.example.data.api.LiteRTSettings
import com.example.data.api.OfflineModelState
import com.example.ui.theme.sphereLearnCardBg
import com.example.ui.theme.sphereLearnLightPurple
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark
import com.example.util.openExternalHttpsLink

// AI Tutor: the chat of the active thread, thread history, a new chat, and the settings sheet.
@Composable
internal fun TutorArea(viewModel: StudyViewModel, draft: MutableState<String>) {
    // Each collectAsState subscription recomposes the screen whenever its flow emits, and the
    // values read below are the latest emissions.
    val messages by viewModel.chatHistory.collectAsState()
    val tutorState by viewModel.aiTutorState.collectAsState()
    val citations by viewModel.ragCitations.collectAsState()
    val threads by viewModel.chatThreads.collectAsState()
    val activeThreadId by viewModel.activeThreadId.collectAsState()
    val offline by viewModel.isOfflineMode.collectAsState()
    // Both flags are local UI state held with remember, so they return to closed if TutorArea
    // leaves composition.
    var showThreads by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    // Hoisted here so the LaunchedEffect below can drive scrolling of the LazyColumn.
    val listState = rememberLazyListState()

    // Keyed on the message count, so it runs only when a message is added or removed, not when
    // text changes; with 3 messages it scrolls to index 2. The loading and error rows come after
    // the messages, so they can stay below the item scrolled to.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }

    Column(Modifier.fillMaxSize().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                // Falls back to the fixed title when there is no active thread id or when no
                // thread in the list has that id.
                Text(threads.firstOrNull { it.id == activeThreadId }?.title ?: "AI Tutor", fontWeight = FontWeight.SemiBold, color = sphereLearnTextDark)
                MutedText(if (offline) "Offline tutor" else "Online tutor")
            }
            // Only flips showThreads; the dialog itself is drawn after the Column, outside this
            // layout.
            IconButton(onClick = { showThreads = true }, modifier = Modifier.testTag("tutor_history"), content = ComposableSingletons.historyIconLambda)
            // Starts a thread titled "New Chat" at once, without asking for a name.
            IconButton(onClick = { viewModel.createNewThread("New Chat") }, modifier = Modifier.testTag("tutor_new_chat"), content = ComposableSingletons.chatIconLambda)
            IconButton(onClick = { showSettings = true }, modifier = Modifier.testTag("tutor_settings"), content = ComposableSingletons.tuneIconLambda)
        }
        // weight(1f) gives the list all the height left between the header row and the input row.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("tutor_messages"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The hint row is added only when there are no messages, so it never sits among real
            // messages.
            if (messages.isEmpty()) item { MutedText("Ask anything about your subjects, your notes or the textbook.") }
            // Messages are keyed by id, and the ids must be unique because LazyColumn rejects
            // duplicate keys; the key also keeps each bubble attached to its message when the list
            // changes.
            items(messages, key = { it.id }) { message ->
                val fromUser = message.sender == "user"
                Box(Modifier.fillMaxWidth(), contentAlignment = if (fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
                    Card(
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = if (fromUser) sphereLearnLightPurple else sphereLearnCardBg)
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text(message.text, color = sphereLearnTextDark, fontSize = 14.sp)
                            // The Sources line appears only when the citations map holds a
                            // non-empty list for this message id; two citations "A" and "B" show
                            // as "Sources: A; B".
                            citations[message.id]?.takeIf { it.isNotEmpty() }?.let { MutedText("Sources: " + it.joinToString("; ")) }
                        }
                    }
                }
            }
            // The tutor state adds at most one trailing row: a thinking note while loading, or the
            // error text on failure; any other state adds nothing.
            when (val state = tutorState) {
                is AiTutorState.Loading -> item { MutedText("Tutor is thinking…") }
                is AiTutorState.Error -> item { Text(state.message, color = sphereLearnPurple, fontSize = 13.sp) }
                else -> Unit
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Reads and writes draft.value directly, so the caller's state is the one source of
            // the typed text.
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                placeholder = { Text("Message the tutor") },
                modifier = Modifier.weight(1f).testTag("tutor_input"),
                maxLines = 4
            )
            Spacer(Modifier.width(8.dp))
            // The offline flag is read at click time, so the same draft goes to
            // sendOfflineChatMessage or sendChatMessage depending on the mode at that moment. Text
            // is trimmed before sending and the draft is cleared at once, without waiting for a
            // reply. The button is enabled only when the draft has non-whitespace text and no
            // reply is loading, so a second message cannot go out while the tutor is still
            // answering.
            Button(
                onClick = {
                    val text = draft.value.trim()
                    if (offline) viewModel.sendOfflineChatMessage(text) else viewModel.sendChatMessage(text)
                    draft.value = ""
                },
                enabled = draft.value.isNotBlank() && tutorState !is AiTutorState.Loading,
                modifier = Modifier.testTag("tutor_send")
            ) { Text("Send") }
        }
    }

    // Shown while showThreads is true; tapping outside or Close sets it back to false, and so do
    // picking a thread and clearing the chat.
    if (showThreads) {
        AlertDialog(
            onDismissRequest = { showThreads = false },
            title = { Text("Chat history") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (threads.isEmpty()) MutedText("No saved chats yet.")
                    threads.forEach { thread ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Selecting a thread switches to it and closes the dialog. The leading
                            // bullet marks the thread whose id equals activeThreadId, and each row
                            // gets a test tag built from its id.
                            TextButton(
                                onClick = { viewModel.selectThread(thread.id); showThreads = false },
                                modifier = Modifier.weight(1f).testTag("thread_${thread.id}")
                            ) { Text((if (thread.id == activeThreadId) "• " else "") + thread.title) }
                            // Delete leaves the dialog open, so several threads can be removed in
                            // a row while the list redraws from the threads flow.
                            TextButton(onClick = { viewModel.deleteThread(thread.id) }) { Text("Delete") }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.clearChat(); showThreads = false }, modifier = Modifier.testTag("tutor_clear_chat")) { Text("Clear this chat") }
            },
            dismissButton = { TextButton(onClick = { showThreads = false }) { Text("Close") } }
        )
    }
    // The sheet gets a callback that clears showSettings, and that dismissal is the only way it
    // leaves composition.
    if (showSettings) TutorSettingsSheet(viewModel) { showSettings = false }
}

// The tutor's settings: generation settings, remembered facts, the on-device model, offline
// engines, brain files and the debug view.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TutorSettingsSheet(viewModel: StudyViewModel, onDismiss: () -> Unit) {
    // Used by the brain-file picker to read the picked file's name and by the engine rows to open
    // repository links.
    val context = LocalContext.current
    val settings by viewModel.liteRTSettings.collectAsState()
    val advanced by viewModel.liteRTAdvancedMode.collectAsState()
    val memories by viewModel.relevantMemories.collectAsState()
    val modelState by viewModel.liteRtModelState.collectAsState()
    val importedModel by viewModel.importedLiteRTModel.collectAsState()
    val engine by viewModel.activeRepoEngine.collectAsState()
    val offlineState by viewModel.offlineModelState.collectAsState()
    val brainFiles by viewModel.brainFilesList.collectAsState()
    val brainItems by viewModel.loadedBrainItems.collectAsState()
    val debugVisible by viewModel.liteRTDebugVisible.collectAsState()
    val answers by viewModel.textbookQaHistory.collectAsState()
    // Keyed on settings, so whenever the view model emits new settings the local draft is replaced
    // and any unsaved slider edits are dropped. Edits stay in this copy until Save or Reset sends
    // them.
    var draft by remember(settings) { mutableStateOf(settings) }
    var brainQuestion by remember { mutableStateOf("") }
    // Both file pickers write this one message slot. It is shown only inside the on-device model
    // section, so a brain-file result appears there too.
    var importMessage by remember { mutableStateOf<String?>(null) }
    // OpenDocument returns null when the user cancels, and the let then skips the import. The
    // callback reports whether the picked file was usable, and that result becomes the message
    // text.
    val modelPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            viewModel.importUserModelFile(it, null) { ok -> importMessage = if (ok) "Model imported." else "That file is not a usable .litertlm model." }
        }
    }
    // Passes the name read from the picked document along with its uri.
    val brainPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.importBrainFile(it, pickedFileName(context, it)) { ok -> importMessage = if (ok) "Brain file imported." else "Brain file import failed." } }
    }

    // ModalBottomSheet calls onDismiss on a swipe down or a tap outside, which clears the caller's
    // flag.
    ModalBottomSheet(onDismissRequest = onDismiss, dragHandle = ComposableSingletons.dragHandleLambda) {
        // The whole sheet scrolls as one column, because the sections together can be taller than
        // the screen.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ComposableSingletons.settingsIconLambda()
                Text("  Tutor settings", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = sphereLearnTextDark)
            }
            AreaSection("Generation") {
                // Shown with two decimals, so 0.7 shows as "0.70".
                Text("Temperature ${"%.2f".format(draft.temperature)}", fontSize = 13.sp)
                // Every slider writes only to the local draft through copy, so nothing reaches the
                // model until Save.
                Slider(value = draft.temperature, onValueChange = { draft = draft.copy(temperature = it) }, valueRange = 0f..2f)
                Text("Top-K ${draft.topK}", fontSize = 13.sp)
                // The slider works in floats and toInt truncates, so dragging to 42.9 stores a
                // topK of 42; the range keeps it between 1 and 100.
                Slider(value = draft.topK.toFloat(), onValueChange = { draft = draft.copy(topK = it.toInt()) }, valueRange = 1f..100f)
                Text("Top-P ${"%.2f".format(draft.topP)}", fontSize = 13.sp)
                Slider(value = draft.topP, onValueChange = { draft = draft.copy(topP = it) }, valueRange = 0f..1f)
                Text("Max output tokens ${draft.maxOutputTokens}", fontSize = 13.sp)
                // The same truncation applies, and the slider bounds keep max output tokens
                // between 64 and 4096.
                Slider(value = draft.maxOutputTokens.toFloat(), onValueChange = { draft = draft.copy(maxOutputTokens = it.toInt()) }, valueRange = 64f..4096f)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unlike the sliders, the Advanced switch writes to the view model at once and
                    // is not part of the draft.
                    Switch(checked = advanced, onCheckedChange = { viewModel.setLiteRTAdvancedMode(it) }, modifier = Modifier.testTag("tutor_advanced"))
                    Text("  Advanced", fontSize = 13.sp)
                }
                // Hidden fields are still part of the draft, so Save sends their current values
                // even while Advanced is off.
                if (advanced) {
                    Text("Context window ${draft.contextWindow}", fontSize = 13.sp)
                    Slider(value = draft.contextWindow.toFloat(), onValueChange = { draft = draft.copy(contextWindow = it.toInt()) }, valueRange = 512f..8192f)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(checked = draft.multiTokenPrediction, onCheckedChange = { draft = draft.copy(multiTokenPrediction = it) })
                        Text("  Multi-token prediction", fontSize = 13.sp)
                    }
                    // A multiline field that edits the draft in the same way as the sliders.
                    AreaField(draft.systemPrompt, { draft = draft.copy(systemPrompt = it) }, "System prompt", "tutor_system_prompt", singleLine = false)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Save sends the whole draft; the next settings emission then rebuilds the
                    // draft through remember(settings).
                    Button(onClick = { viewModel.updateLiteRTSettings(draft) }, modifier = Modifier.testTag("tutor_settings_save"), content = ComposableSingletons.saveTextLambda)
                    // Reset replaces the draft with a default LiteRTSettings and saves it in the
                    // same click, so the defaults take effect without pressing Save.
                    Button(onClick = { draft = LiteRTSettings(); viewModel.updateLiteRTSettings(draft) }, modifier = Modifier.testTag("tutor_settings_reset"), content = ComposableSingletons.resetTextLambda)
                }
            }
            AreaSection("Remembered facts") {
                if (memories.isEmpty()) MutedText("The tutor has not remembered anything about you yet.")
                memories.forEach { memory ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${memory.category}: ${memory.fact}", fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // Forget removes one fact by its id.
                        TextButton(onClick = { viewModel.forgetRelevantMemory(memory.id) }, content = ComposableSingletons.forgetTextLambda)
                    }
                }
                // The clear-all button is offered only when there is at least one fact.
                if (memories.isNotEmpty()) TextButton(onClick = { viewModel.clearRelevantMemories() }, modifier = Modifier.testTag("tutor_clear_facts"), content = ComposableSingletons.clearFactsTextLambda)
            }
            AreaSection("On-device model (LiteRT)") {
                // Builds one status line from the model state and, when a model was imported,
                // appends " · " and its file name. For example, Downloading with progress 0.456
                // shows "Downloading 45%", because toInt truncates.
                MutedText(
                    when (val state = modelState) {
                        is LiteRTModelState.Idle -> "Not loaded"
                        is LiteRTModelState.Downloading -> "Downloading ${(state.progress * 100).toInt()}%"
                        is LiteRTModelState.Initializing -> "Starting…"
                        is LiteRTModelState.Ready -> "Ready"
                        is LiteRTModelState.Error -> "Error: ${state.message}"
                        is LiteRTModelState.ModelNotFound -> "No model on this device"
                    } + (importedModel?.let { " · ${it.fileName}" } ?: "")
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(onClick = { modelPicker.launch(arrayOf("*/*")) }, modifier = Modifier.testTag("tutor_import_model")) { Text("Import Model") }
                    OutlinedButton(onClick = { viewModel.downloadLiteRTModel() }, modifier = Modifier.testTag("tutor_download_model")) { Text("Download") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Load, Download and Remove are separate calls, and the status line above
                    // shows their effect through modelState.
                    OutlinedButton(onClick = { viewModel.initializeLiteRTModel() }, modifier = Modifier.testTag("tutor_init_model")) { Text("Load") }
                    OutlinedButton(onClick = { viewModel.removeLiteRTModel() }, modifier = Modifier.testTag("tutor_remove_model")) { Text("Remove") }
                }
                // The extra remove button appears only while an imported model is present.
                if (importedModel != null) {
                    TextButton(onClick = { viewModel.removeLocalModel() }, modifier = Modifier.testTag("tutor_remove_imported")) { Text("Remove imported model") }
                }
                importMessage?.let { MutedText(it) }
            }
            AreaSection("Offline engines") {
                // Falls back to "No engine" when no engine is selected.
                val engineName = engine?.name ?: "No engine"
                // The Ready case names state.activeEngineName; every other case puts the selected
                // engine's name in front.
                MutedText(
                    when (val state = offlineState) {
                        is OfflineModelState.NotDownloaded -> "$engineName: not downloaded"
                        is OfflineModelState.Downloading -> "$engineName: downloading ${(state.progress * 100).toInt()}%"
                        is OfflineModelState.IndexingDatabase -> "$engineName: indexing"
                        is OfflineModelState.Ready -> "${state.activeEngineName}: ready (${state.modelSizeMB})"
                        is OfflineModelState.Error -> "$engineName: ${state.message}"
                    }
                )
                // Read directly rather than through collectAsState. Each row selects that repo as
                // the engine, and the bullet marks the repo whose name matches the selected
                // engine's name.
                viewModel.githubOfflineRepos.forEach { repo ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { viewModel.selectOfflineEngine(repo) }, modifier = Modifier.weight(1f)) {
                            Text((if (repo.name == engine?.name) "• " else "") + repo.name, fontSize = 13.sp)
                        }
                        // Opens the repo's URL outside the app through openExternalHttpsLink.
                        TextButton(onClick = { context.openExternalHttpsLink(repo.repoUrl) }, content = ComposableSingletons.openTextLambda)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // These three calls take no argument, and the status line above reflects
                    // offlineModelState.
                    OutlinedButton(onClick = { viewModel.downloadOfflineModel() }, modifier = Modifier.testTag("tutor_engine_download")) { Text("Download") }
                    OutlinedButton(onClick = { viewModel.deleteOfflineModel() }, modifier = Modifier.testTag("tutor_engine_delete")) { Text("Delete") }
                    OutlinedButton(onClick = { viewModel.checkOfflineModelStatus() }, modifier = Modifier.testTag("tutor_engine_check")) { Text("Check") }
                }
            }
            AreaSection("Brain files") {
                // The two counts come from separate flows: the file names listed below and the
                // items loaded from them.
                MutedText("${brainFiles.size} files · ${brainItems.size} topics loaded")
                brainFiles.forEach { MutedText(it) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The picker is limited to JSON and plain-text MIME types.
                    OutlinedButton(onClick = { brainPicker.launch(arrayOf("application/json", "text/plain")) }, modifier = Modifier.testTag("tutor_import_brain")) { Text("Import brain file") }
                    OutlinedButton(onClick = { viewModel.reloadBrainKnowledgeBase() }, modifier = Modifier.testTag("tutor_reload_brain")) { Text("Reload") }
                }
                AreaField(brainQuestion, { brainQuestion = it }, "Ask the brain files", "tutor_brain_question")
                // Enabled only for a non-blank question, and the field is cleared right after the
                // call, without waiting for an answer.
                TextButton(onClick = { viewModel.queryLocalBrainAi(brainQuestion); brainQuestion = "" }, enabled = brainQuestion.isNotBlank(), modifier = Modifier.testTag("tutor_brain_ask")) { Text("Ask") }
                // Only the newest entry of textbookQaHistory is shown, as "question: answer".
                answers.lastOrNull()?.let { MutedText("${it.query}: ${it.answer}") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The switch drives liteRTDebugVisible through showLiteRTDebug.
                Switch(checked = debugVisible, onCheckedChange = { viewModel.showLiteRTDebug(it) }, modifier = Modifier.testTag("tutor_debug"))
                Text("  Show LiteRT debug view", fontSize = 13.sp)
            }
            Spacer(Modifier.padding(16.dp))
        }
    }
}

// The LiteRT diagnostics overlay, shown while liteRTDebugVisible is on.
@Composable
internal fun LiteRTDebugView(viewModel: StudyViewModel) {
    val diagnostics by viewModel.liteRTDiagnostics.collectAsState()
    // fillMaxSize with TopEnd puts the card in the top-right corner, inset by safeDrawingPadding
    // so it stays clear of system bars and cutouts.
    Box(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp), contentAlignment = Alignment.TopEnd) {
        Card(colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg), modifier = Modifier.testTag("litert_debug")) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    debugSettingsIconLambda()
                    Text("  LiteRT debug", fontWeight = FontWeight.SemiBold, color = sphereLearnTextDark)
                }
                MutedText("Init ${diagnostics.initLatencyMs} ms · TTFT ${diagnostics.ttftMs} ms")
                // Shown with one decimal, so 12.345 shows as "12.3".
                MutedText("${"%.1f".format(diagnostics.tokensPerSecond)} tokens/s")
                // Shows the backend that was requested next to the one that was resolved.
                MutedText("Backend ${diagnostics.requestedBackend} → ${diagnostics.resolvedBackend}")
                // Drawn only when lastError is non-null.
                diagnostics.lastError?.let { MutedText("Last error: $it") }
                // Close turns the overlay's flag off through the view model, the same path the
                // settings switch uses.
                TextButton(onClick = { viewModel.showLiteRTDebug(false) }) { Text("Close") }
            }
        }
    }
}
