package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.StudyRepository
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Part 22 of the StudyViewModel class. This part holds the import of user and
// brain model files, the question-bank sync, the textbook saving, and the
// bundled Precalculus installation. It uses these members declared in other parts:
// companion object val INITIAL_ADMIN_EMAILS: Set<String>
// fun processTextbookFile(fileName: String, fileBytes: ByteArray, windowSize: Int, overlap: Int)
// class PipelineChunk
// class PipelineFormula
// class PipelineSection
// class PipelineTable
class StudyViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = StudyRepository(application)

    // --- CONNECTION STATE ---
    private val _isOfflineMode = MutableStateFlow(true)

    private val _textbookQaLoading = MutableStateFlow(false)

    // --- LITERT-LM LOCAL ENGINE ---
    fun importUserModelFile(uri: android.net.Uri, fileNameHint: String?, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            com.example.data.api.PostHogAnalytics.capture(
                "offline_model_load_started",
                mapOf("model_type" to "litert_lm")
            )
            val result = com.example.data.api.LiteRTModelManager.importUserModel(getApplication(), uri, fileNameHint)
            // Engine init runs only after a successful import; a throw from it is logged and
            // counted as not ready, so the callback still fires.
            val engineReady = if (result.isSuccess) {
                runCatching {
                    com.example.data.api.LiteRTModelManager.initializeEngine(getApplication())
                }.onFailure {
                    Log.e("StudyViewModel", "Auto-init engine after import failed", it)
                }.getOrDefault(false)
            } else {
                false
            }
            // Offline mode is switched on only when the file was imported and the engine came up.
            if (result.isSuccess && engineReady) {
                _isOfflineMode.value = true
            }
            val success = result.isSuccess && engineReady
            com.example.data.api.PostHogAnalytics.capture(
                if (success) "offline_model_ready" else "offline_model_failed",
                mapOf("model_type" to "litert_lm", "success" to success)
            )
            // Called on the viewModelScope dispatcher, the main thread, with the same flag that
            // was sent to analytics.
            onComplete(success)
        }
    }

    fun removeLocalModel() {
        com.example.data.api.LiteRTModelManager.removeImportedModel(getApplication())
    }

    override fun onCleared() {
        // A cleanup failure is only logged so that super.onCleared() still runs.
        runCatching {
            com.example.data.api.LiteRTModelManager.closeAll()
        }.onFailure {
            Log.w("StudyViewModel", "LiteRT-LM cleanup failed", it)
        }
        super.onCleared()
    }

    // --- LOCAL BRAIN FEATURE ---
    fun importBrainFile(uri: android.net.Uri, defaultName: String, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            val success = com.example.data.api.LocalBrainInferenceEngine.importBrainFile(getApplication(), uri, defaultName)
            onComplete(success)
        }
    }

    fun reloadBrainKnowledgeBase() {
        com.example.data.api.LocalBrainInferenceEngine.loadBrainKnowledgeBase(getApplication())
    }

    // Custom query of the Local Brain AI file
    fun queryLocalBrainAi(question: String, subject: String? = null) {
        if (question.isBlank()) return
        // Set before the launch so the loading state shows at once. The finally block resets it
        // after both success and failure.
        _textbookQaLoading.value = true
        viewModelScope.launch {
            try {
                val response = com.example.data.api.LocalBrainInferenceEngine.getBrainResponse(getApplication(), question, subject)
                _textbookQaAnswer.value = response
            } catch (e: Exception) {
                // The exception message is shown as the answer, with a fixed text when it is null.
                _textbookQaAnswer.value = e.message ?: "Local Brain offline inference failed."
            } finally {
                _textbookQaLoading.value = false
            }
        }
    }

    // Refresh of the question-bank manifest.
    private val _isSyncingQuestions = MutableStateFlow(false)
    val isSyncingQuestions: StateFlow<Boolean> = _isSyncingQuestions

    private val _syncMessage = MutableStateFlow<String?>(null)
    val syncMessage: StateFlow<String?> = _syncMessage

    fun syncQuestionsFromGitHub() {
        // Returns early while a sync is running, so taps during a sync start nothing new.
        if (_isSyncingQuestions.value) return
        viewModelScope.launch {
            _isSyncingQuestions.value = true
            _syncMessage.value = "Connecting to the question-bank manifest…"
            val result = com.example.data.api.QuestionBankManifestClient.refreshManifest(getApplication())
            result
                .onSuccess { count ->
                    _syncMessage.value = "Question-bank index refreshed: $count sets available."
                    com.example.data.api.PostHogAnalytics.capture("question_sync_success", mapOf("file_count" to count))
                }
                .onFailure { error ->
                    _syncMessage.value = "Question-bank index refresh failed: ${error.localizedMessage}"
                    com.example.data.api.PostHogAnalytics.capture("question_sync_failed", mapOf("error" to (error.message ?: "unknown")))
                }
            // The flag is cleared before the wait, so a new sync may start during the 5 s delay.
            _isSyncingQuestions.value = false
            // Auto-clear message after 5s
            kotlinx.coroutines.delay(5000)
            // The message is left alone if another sync is running when the delay ends, so that
            // sync's status line is not wiped.
            if (!_isSyncingQuestions.value) _syncMessage.value = null
        }
    }
    // Saves the textbook parsing outputs to IndexedDB
    private fun saveTextbookToIndexedDb(
        fileName: String,
        stats: Map<String, String>,
        chunks: List<PipelineChunk>,
        sections: List<PipelineSection>,
        tables: List<PipelineTable>,
        formulas: List<PipelineFormula>
    ) {
        // Runs on IO. Any exception is only printed, and records written before it stay saved.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Save chunks

                chunks.forEach { chunk ->
                    repository.saveRecord("textbook_chunks", chunk.id, chunk.text)
                }

                // Save sections
                sections.forEach { section ->
                    repository.saveRecord("textbook_sections", section.pageRange, section.title)
                }

                // Save tables
                tables.forEach { tbl ->
                    repository.saveRecord("textbook_tables", tbl.id, tbl.content)
                }

                // Save formulas
                formulas.forEach { frm ->
                    repository.saveRecord("textbook_formulas", frm.latex, frm.desc)
                }

                // Save stats
                val statsJson = Json.encodeToString(stats)
                // The stats map is stored as one JSON object string.
                repository.saveRecord("textbook_store", "stats", statsJson)

                // The file name is wrapped in quotes, making the value a JSON string literal.
                repository.saveRecord("textbook_index_meta", "metadata", "\"$fileName\"")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun installBundledPrecalculusIfNeeded() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // An existing stats record means a textbook is already stored, so the bundled one
                // is not installed again.
                if (repository.getRecord("textbook_store", "stats") != null) return@launch
                val extracted = GZIPInputStream(getApplication<Application>().assets.open("precalculus_7e.txt.gz"))
                    .use { it.readBytes() }
                // An empty asset installs nothing.
                if (extracted.isEmpty()) return@launch
                // The overlap of 240 is one fifth of the 1200 window.
                processTextbookFile("Precalculus Mathematics for Calculus 7e (OCR text).txt", extracted, 1200, 240)
            } catch (error: Throwable) {
                Log.e("StudyViewModel", "Bundled Precalculus installation skipped", error)
            }
        }
    }
}
