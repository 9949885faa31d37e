package com.example.ui

/**
 * Writes five JSON records, one each for stats, chunks, sections, tables and formulas. Record keys
 * do not include fileName, which only appears in the log. An exception midway keeps the records
 * already written, skips the rest and is only logged.
 */
private suspend fun StudyViewModel.saveTextbookToIndexedDb(
    stats: Map<String, String>,
    chunks: List<StudyViewModel.PipelineChunk>,
    sections: List<StudyViewModel.PipelineSection>,
    tables: List<StudyViewModel.PipelineTable>,
    formulas: List<StudyViewModel.PipelineFormula>,
    fileName: String
) {
    try {
        // Save stats
        val statsJson = org.json.JSONObject()
        // Every value is a string, so stats are stored as a flat string map.
        for ((k, v) in stats) {
            statsJson.put(k, v)
        }
        repository.saveRecord(
            com.example.data.model.IndexedDbRecord(
                "textbook_store:stats",
                "textbook_store",
                "stats",
                statsJson.toString()
            )
        )

        // Save chunks
        val chunksJson = org.json.JSONArray()
        // An empty list is still saved, as "[]".
        chunks.forEach { chunk ->
            val obj = org.json.JSONObject()
            obj.put("id", chunk.id)
            obj.put("text", chunk.text)
            obj.put("pageStart", chunk.pageStart)
            obj.put("pageEnd", chunk.pageEnd)
            obj.put("chapterPath", chunk.chapterPath)
            obj.put("overlapCharacters", chunk.overlapCharacters)
            obj.put("wordCount", chunk.wordCount)
            chunksJson.put(obj)
        }
        repository.saveRecord(
            com.example.data.model.IndexedDbRecord(
                "textbook_store:chunks",
                "textbook_store",
                "chunks",
                chunksJson.toString()
            )
        )

        // Save sections
        val sectionsJson = org.json.JSONArray()
        sections.forEach { sec ->
            val obj = org.json.JSONObject()
            obj.put("title", sec.title)
            obj.put("level", sec.level)
            obj.put("pageStart", sec.pageStart)
            sectionsJson.put(obj)
        }
        repository.saveRecord(
            com.example.data.model.IndexedDbRecord(
                "textbook_store:sections",
                "textbook_store",
                "sections",
                sectionsJson.toString()
            )
        )

        // Save tables
        val tablesJson = org.json.JSONArray()
        tables.forEach { tbl ->
            val obj = org.json.JSONObject()
            obj.put("id", tbl.id)
            obj.put("page", tbl.page)
            // Headers become one array and rows an array of arrays. A 2x3 table gives
            // [[a,b,c],[d,e,f]].
            obj.put("headers", org.json.JSONArray(tbl.headers))
            val rowsArray = org.json.JSONArray()
            tbl.rows.forEach { row ->
                rowsArray.put(org.json.JSONArray(row))
            }
            obj.put("rows", rowsArray)
            obj.put("context", tbl.context)
            tablesJson.put(obj)
        }
        repository.saveRecord(
            com.example.data.model.IndexedDbRecord(
                "textbook_store:tables",
                "textbook_store",
                "tables",
                tablesJson.toString()
            )
        )

        // Save formulas
        val formulasJson = org.json.JSONArray()
        formulas.forEach { f ->
            val obj = org.json.JSONObject()
            obj.put("id", f.id)
            obj.put("page", f.page)
            obj.put("latex", f.latex)
            obj.put("surroundingText", f.surroundingText)
            obj.put("isDisplayMath", f.isDisplayMath)
            formulasJson.put(obj)
        }
        repository.saveRecord(
            com.example.data.model.IndexedDbRecord(
                "textbook_store:formulas",
                "textbook_store",
                "formulas",
                formulasJson.toString()
            )
        )

        android.util.Log.d("StudyViewModel", "Textbook $fileName successfully stored in local IndexedDB simulator!")
    } catch (e: Exception) {
        android.util.Log.e("StudyViewModel", "Error saving textbook to IndexedDB", e)
    }
}
