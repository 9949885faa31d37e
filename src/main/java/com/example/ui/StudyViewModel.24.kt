package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.search.OfflineTextbookEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the offline textbook pipeline state as flows and remembers the last processed file so that
 * extraction can be retried.
 */
class StudyViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = (application as TutorixApplication).repository

    // Stores for active file metadata and retry capabilities
    private var lastFileName: String? = null
    private var lastFileBytes: ByteArray? = null

    // Offline Textbook Pipeline States
    private val _isPipelineRunning = kotlinx.coroutines.flow.MutableStateFlow(false)
    private val _pipelineProgress = MutableStateFlow(0f)
    private val _pipelineStats = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _pipelineChunks = MutableStateFlow<List<PipelineChunk>>(emptyList())
    private val _pipelineStructure = MutableStateFlow<List<PipelineSection>>(emptyList())
    private val _pipelineTables = MutableStateFlow<List<PipelineTable>>(emptyList())
    private val _pipelineFormulas = MutableStateFlow<List<PipelineFormula>>(emptyList())
    private val _textbookQaHistory = MutableStateFlow<List<OfflineTextbookEngine.AnswerResult>>(emptyList())

    /**
     * Restores a previously indexed textbook from the repository. Stats and chunks are required;
     * sections, tables and formulas are each optional.
     */
    private fun loadTextbookFromIndexedDb() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val statsRec = repository.getRecord("textbook_store", "stats")
                val chunksRec = repository.getRecord("textbook_store", "chunks")
                val sectionsRec = repository.getRecord("textbook_store", "sections")
                val tablesRec = repository.getRecord("textbook_store", "tables")
                val formulasRec = repository.getRecord("textbook_store", "formulas")

                // Without both stats and chunks nothing is restored, and every flow keeps its
                // current value.
                if (statsRec != null && chunksRec != null) {
                    // Parse stats
                    val statsJson = org.json.JSONObject(statsRec.jsonValue)
                    val statsMap = mutableMapOf<String, String>()
                    val statsKeys = statsJson.keys()
                    while (statsKeys.hasNext()) {
                        val k = statsKeys.next()
                        // getString coerces non-string values such as numbers into text, so every
                        // stat ends up as a string.
                        statsMap[k] = statsJson.getString(k)
                    }
                    _pipelineStats.value = statsMap
                    // Only the name is restored here; lastFileBytes stays null, so a retry after a
                    // restart pairs this name with the default bytes.
                    lastFileName = statsMap["Filename"]

                    // Parse chunks
                    val chunksArr = org.json.JSONArray(chunksRec.jsonValue)
                    val chunksList = mutableListOf<PipelineChunk>()
                    for (i in 0 until chunksArr.length()) {
                        val cObj = chunksArr.getJSONObject(i)
                        chunksList.add(
                            PipelineChunk(
                                id = cObj.getString("id"),
                                text = cObj.getString("text"),
                                pageStart = cObj.getInt("pageStart"),
                                pageEnd = cObj.getInt("pageEnd"),
                                chapterPath = cObj.getString("chapterPath"),
                                overlapCharacters = cObj.getInt("overlapCharacters"),
                                wordCount = cObj.getInt("wordCount")
                            )
                        )
                    }
                    _pipelineChunks.value = chunksList

                    // Parse sections
                    if (sectionsRec != null) {
                        val secArr = org.json.JSONArray(sectionsRec.jsonValue)
                        val secList = mutableListOf<PipelineSection>()
                        for (i in 0 until secArr.length()) {
                            val sObj = secArr.getJSONObject(i)
                            secList.add(
                                PipelineSection(
                                    title = sObj.getString("title"),
                                    level = sObj.getInt("level"),
                                    pageStart = sObj.getInt("pageStart")
                                )
                            )
                        }
                        _pipelineStructure.value = secList
                    }

                    // Parse tables
                    if (tablesRec != null) {
                        val tarr = org.json.JSONArray(tablesRec.jsonValue)
                        val tablesList = mutableListOf<PipelineTable>()
                        for (i in 0 until tarr.length()) {
                            val tObj = tarr.getJSONObject(i)
                            // Every table needs both "headers" and "rows" arrays. A missing key
                            // throws and aborts the whole load.
                            val headersArr = tObj.getJSONArray("headers")
                            val headers = mutableListOf<String>()
                            for (j in 0 until headersArr.length()) {
                                headers.add(headersArr.getString(j))
                            }
                            val rowsArr = tObj.getJSONArray("rows")
                            val rows = mutableListOf<List<String>>()
                            for (j in 0 until rowsArr.length()) {
                                val rArr = rowsArr.getJSONArray(j)
                                val row = mutableListOf<String>()
                                for (k in 0 until rArr.length()) {
                                    row.add(rArr.getString(k))
                                }
                                rows.add(row)
                            }
                            tablesList.add(
                                PipelineTable(
                                    id = tObj.getString("id"),
                                    page = tObj.getInt("page"),
                                    headers = headers,
                                    rows = rows,
                                    context = tObj.getString("context")
                                )
                            )
                        }
                        _pipelineTables.value = tablesList
                    }

                    // Parse formulas
                    if (formulasRec != null) {
                        val farr = org.json.JSONArray(formulasRec.jsonValue)
                        val formulasList = mutableListOf<PipelineFormula>()
                        for (i in 0 until farr.length()) {
                            val fObj = farr.getJSONObject(i)
                            formulasList.add(
                                PipelineFormula(
                                    id = fObj.getString("id"),
                                    page = fObj.getInt("page"),
                                    latex = fObj.getString("latex"),
                                    surroundingText = fObj.getString("surroundingText"),
                                    isDisplayMath = fObj.getBoolean("isDisplayMath")
                                )
                            )
                        }
                        _pipelineFormulas.value = formulasList
                    }
                    
                    android.util.Log.d("StudyViewModel", "Successfully loaded indexed textbook from SQLite database on startup!")
                }
            } catch (e: Exception) {
                android.util.Log.e("StudyViewModel", "Error loading textbook from IndexedDB on startup", e)
            }
        }
    }

    fun clearTextbookQaHistory() {
        _textbookQaHistory.value = emptyList()
    }

    fun processTextbookFile(fileName: String, fileBytes: ByteArray, windowSize: Int = 1000, overlap: Int = 200) {
        // An empty placeholder file does not replace the remembered source used for retries
        if (fileName != "unnamed.txt" || fileBytes.isNotEmpty()) {
            lastFileName = fileName
            lastFileBytes = fileBytes
        }
        // Running and a small non-zero progress are set before launching, so observers see the
        // pipeline start immediately.
        _isPipelineRunning.value = true
        _pipelineProgress.value = 0.05f
        // Extraction runs on the Default dispatcher because it is CPU-bound work rather than I/O.
        viewModelScope.launch(Dispatchers.Default) {
            runExtractionPipeline(fileName, fileBytes, windowSize, overlap)
        }
    }

    /**
     * Deletes the persisted records and then resets the in-memory state. lastFileName and
     * lastFileBytes are kept, so a later retry reprocesses the last file.
     */
    fun unmountTextbook() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.deleteRecord("textbook_store", "stats")
                repository.deleteRecord("textbook_store", "chunks")
                repository.deleteRecord("textbook_store", "sections")
                repository.deleteRecord("textbook_store", "tables")
                repository.deleteRecord("textbook_store", "formulas")
                
                // The flows are reset only after every delete has succeeded. If a delete throws,
                // the in-memory state is left as it was.
                withContext(Dispatchers.Main) {
                    _isTextbookIndexed.value = false
                    _textbookFilename.value = ""
                    _pipelineStats.value = emptyMap()
                    _pipelineChunks.value = emptyList()
                    _pipelineStructure.value = emptyList()
                    _pipelineTables.value = emptyList()
                    _pipelineFormulas.value = emptyList()
                    _textbookQaHistory.value = emptyList()
                    _pipelineProgress.value = 0f
                }
                android.util.Log.d("StudyViewModel", "Textbook unmounted successfully and cleared from database.")
            } catch (e: Exception) {
                android.util.Log.e("StudyViewModel", "Error unmounting textbook", e)
            }
        }
    }

    /**
     * Falls back to the built-in default name and bytes independently, so a remembered name can be
     * paired with default bytes.
     */
    fun retryTextbookExtraction(windowSize: Int, overlap: Int) {
        val name = lastFileName ?: "principles_of_quantum_physics.txt"
        val bytes = lastFileBytes ?: getPhysicsTextbookDefaultBytes()
        processTextbookFile(name, bytes, windowSize, overlap)
    }

}
