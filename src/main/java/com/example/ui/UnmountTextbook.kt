package com.example.ui

/**
 * Clears the loaded pipeline results, Q&A history and the stored source file.
 */
fun StudyViewModel.unmountTextbook() {
    _pipelineStats.value = null
    _pipelineChunks.value = emptyList()
    _pipelineStructure.value = emptyList()
    _pipelineTables.value = emptyList()
    _pipelineFormulas.value = emptyList()
    _textbookQaHistory.value = emptyList()
    lastFileName = null
    lastFileBytes = null
}
