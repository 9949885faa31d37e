/*
 * Answers a question from one imported book. Retrieval ranks passages, the highest-scoring source
 * is mapped back to its chunk, and the result is either that passage with its chapter and page or
 * a not-found message. Confidence from retrieval is reported in both cases.
 */
package com.example.search

/**
 * Textbook question answering over an imported book's chunks. Retrieval is OfflineRagEngine's;
 * this picks the best passage and reports where it was found.
 */
object OfflineTextbookEngine {
    data class AnswerResult(
        val query: String,
        val answer: String,
        val confidence: Int,
        val matchedChapter: String,
        val matchedTopic: String,
        val matchedSubject: String,
        val explanation: String,
        val sourceBook: String?,
        val sourcePage: Int?,
        val isFound: Boolean,
        val matchedChunkText: String = ""
    )

    /**
     * One engine instance serves every call, since the enclosing object is a singleton.
     */
    private val ragEngine = OfflineRagEngine()

    /** A match counts only when the retrieval is grounded (see OfflineRagEngine.Context). */
    fun queryTextbook(question: String, bookName: String, chunks: List<OfflineRagEngine.Chunk>): AnswerResult {
        val context = ragEngine.retrieve(question, chunks, emptyList())
        /**
         * If there are no sources, best is null, which leads to the not-found result.
         */
        val best = context.sources.maxByOrNull { it.score }
        // Sources carry the chunk's whitespace-collapsed text, which leads back to its pages.
        val chunk = best?.let { source -> chunks.firstOrNull { it.text.replace(Regex("\\s+"), " ").trim() == source.excerpt } }
        /**
         * The answer is treated as not found, even when grounded, if no chunk's collapsed text
         * equals the excerpt exactly.
         */
        if (chunk == null || !context.isGrounded) {
            // sourcePage is null here and matchedChunkText keeps its empty default.
            return AnswerResult(
                query = question,
                answer = "No passage in $bookName matches this question closely enough. Name the chapter or topic and ask again.",
                confidence = context.confidence,
                matchedChapter = "",
                matchedTopic = "",
                matchedSubject = bookName,
                explanation = "",
                sourceBook = bookName,
                sourcePage = null,
                isFound = false
            )
        }
        /**
         * The topic is the chapterPath segment after the last '>', e.g. "Biology > Cells >
         * Mitosis" gives "Mitosis"; a path without '>' is used whole. The retrieval prompt text
         * becomes the explanation.
         */
        return AnswerResult(
            query = question,
            answer = best.excerpt,
            confidence = context.confidence,
            matchedChapter = chunk.chapterPath,
            matchedTopic = chunk.chapterPath.substringAfterLast('>').trim(),
            matchedSubject = bookName,
            explanation = context.promptText,
            sourceBook = bookName,
            sourcePage = chunk.pageStart,
            isFound = true,
            matchedChunkText = chunk.text
        )
    }
}
