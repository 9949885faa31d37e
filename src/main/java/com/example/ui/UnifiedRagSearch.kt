package com.example.ui

import com.example.data.api.LiteRTModelManager
import com.example.data.api.PostHogAnalytics
import com.example.search.OfflineRagEngine

/**
 * Builds the prompt context for [StudyViewModel.performUnifiedRagSearch]
 * from [OfflineRagEngine], local study notes and flashcards.
 */
suspend fun unifiedRagSearch(query: String, model: StudyViewModel, subjectFilter: String): String {
    val cleanQuery = query.trim()
    // A blank query returns an empty context before retrieval, so lastRagContext is left
    // unchanged.
    if (cleanQuery.isBlank()) return ""

    val chunkInputs = model._pipelineChunks.value.map { chunk ->
        OfflineRagEngine.Chunk(
            id = chunk.id,
            text = chunk.text,
            pageStart = chunk.pageStart,
            pageEnd = chunk.pageEnd,
            chapterPath = chunk.chapterPath,
        )
    }
    val formulaInputs = model._pipelineFormulas.value.map { formula ->
        OfflineRagEngine.Formula(
            id = formula.id,
            page = formula.page,
            latex = formula.latex,
            surroundingText = formula.surroundingText,
            isDisplayMath = formula.isDisplayMath,
        )
    }
    // The token budget is the context window clamped to 1800..4200; for example, 8192 becomes
    // 4200.
    val ragContext = model.offlineRagEngine.retrieve(
        query = cleanQuery,
        chunks = chunkInputs,
        formulas = formulaInputs,
        tokenBudget = LiteRTModelManager.settings.value.contextWindow.coerceIn(1800, 4200),
    )
    model.lastRagContext = ragContext

    // Intents are checked in this order, as in the mode lines below; a query flagged as both
    // formula and quiz counts as formula.
    val answerMode = when {
        ragContext.isFormulaIntent -> "formula"
        ragContext.isSolutionIntent -> "solution"
        ragContext.isQuizIntent -> "quiz"
        else -> "general"
    }
    PostHogAnalytics.capture(
        "rag_retrieval_completed",
        mapOf(
            "retrieval_result_count" to ragContext.sources.size,
            "grounded" to ragContext.isGrounded,
            "answer_mode" to answerMode,
        ),
    )

    val sb = StringBuilder()
    when {
        ragContext.isFormulaIntent -> sb.appendLine(
            "ANSWER MODE: FORMULA — state the formula, define symbols, explain the concept, and show one short example.",
        )
        ragContext.isSolutionIntent -> sb.appendLine(
            "ANSWER MODE: SOLUTION — identify the formula, substitute values, show steps, and state the result.",
        )
        ragContext.isQuizIntent -> sb.appendLine(
            "ANSWER MODE: QUIZ — create an original practice question from the evidence; do not copy a textbook exercise.",
        )
    }
    // The grounding warning is added only for the three special answer modes.
    if (!ragContext.isGrounded &&
        (ragContext.isFormulaIntent || ragContext.isSolutionIntent || ragContext.isQuizIntent)
    ) {
        sb.appendLine(
            "TEXTBOOK GROUNDING: No sufficiently relevant indexed passage was found. Do not cite the textbook; answer cautiously or ask for the topic.",
        )
    }

    // Lowercased alphanumeric words of at least three characters
    val keywords = cleanQuery
        .lowercase()
        .replace(Regex("[^a-zA-Z0-9 ]"), " ")
        .split(Regex("\\s+"))
        .filter { it.length >= 3 }

    // For the query "What is Ohm's law?" the keywords are what, ohm and law; a note matching any
    // one of them counts, and only two are kept.
    val relNotes = model.allNotes.value.filter {
        (subjectFilter == "All" || it.subject.equals(subjectFilter, ignoreCase = true)) &&
            keywords.any { k -> it.title.contains(k, true) || it.content.contains(k, true) }
    }.take(2)
    if (relNotes.isNotEmpty()) {
        sb.appendLine("LOCAL STUDY NOTES:")
        relNotes.forEach { sb.appendLine("${it.title}: ${it.content}") }
    }

    // Flashcards use the same subject filter and keywords, and are also capped at two.
    val relCards = model.allFlashcards.value.filter {
        (subjectFilter == "All" || it.subject.equals(subjectFilter, ignoreCase = true)) &&
            keywords.any { k -> it.term.contains(k, true) || it.definition.contains(k, true) }
    }.take(2)
    if (relCards.isNotEmpty()) {
        sb.appendLine("LOCAL FLASHCARDS:")
        relCards.forEach { sb.appendLine("${it.term}: ${it.definition}") }
    }

    // Retrieved text goes last, after the mode lines and local matches.
    if (ragContext.promptText.isNotBlank()) {
        sb.append(ragContext.promptText)
    }
    // Trimming drops the trailing newline; with nothing appended, the result is empty.
    return sb.toString().trim()
}
