package com.example.search

import com.example.data.database.SearchDao
import com.example.data.database.SearchResultRow
import com.example.data.model.Flashcard
import com.example.data.model.QuizQuestion
import com.example.data.model.SourceType
import com.example.data.model.StudyContent
import com.example.data.model.StudyNote
import com.example.util.ValidationUtils
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offline search engine:
 * - Keyword Indexing: Rebuilds the searchable content index using SearchDao.
 * - Spelling Correction: Matches typos against known terms using Levenshtein Distance (up to 2 edits).
 * - Synonym Mapping: Translates common abbreviations or shortcuts before running search.
 * - FTS Search: Uses the FTS title and body snippets of the matched rows.
 */
class OfflineSearchEngine(private val searchDao: SearchDao) {

    // Common stop words to filter out during keyword indexing or search
    private val stopWords = setOf("a", "an", "the", "is", "are", "what", "how", "do", "i", "me", "my", "of", "in", "to", "for", "it", "on", "at", "from", "and", "or")

    // Common abbreviations/shortcuts mapping
    private val synonymMap = mapOf(
        "diff" to "differentiation",
        "calc" to "calculus",
        "mech" to "mechanics",
        "bio" to "biology",
        "pwd" to "password",
        "u" to "you",
        "comm" to "commerce",
        "econ" to "economics",
        "trans" to "transport",
        "ins" to "insurance",
        "fin" to "finance"
    )

    // Keep track of compiled keywords for spell-checking (typo correction). A copy-on-write set,
    // so a search can read it while a rebuild on another thread adds terms.
    private val knownTerms = CopyOnWriteArraySet<String>(listOf(
        // Base terms
        "differentiation", "calculus", "newton", "mechanics", "mitosis", "photosynthesis",
        "algebra", "geometry", "shakespeare", "macbeth", "gravity", "friction", "velocity",
        "acceleration", "commerce", "trade", "insurance", "transport", "warehousing",
        "communication", "advertising", "banking", "finance", "marketing"
    ))

    /**
     * This is the live set rather than a copy, so callers see terms added by later rebuilds.
     */
    fun getKnownTerms(): Set<String> = knownTerms

    suspend fun rebuildSearchIndex(
        allNotes: List<StudyNote>,
        allFlashcards: List<Flashcard>,
        allQuestions: List<QuizQuestion>
    ) = withContext(Dispatchers.IO) {
        try {
            // 1. Wipe existing searchable content
            try {
                searchDao.clearSearchableContent()
            } catch (e: Exception) {
                e.printStackTrace()
                // If clearing fails, nothing is inserted and knownTerms is left unchanged, so the
                // old index stays as it was.
                return@withContext
            }

            val allIndexedItems = mutableListOf<StudyContent>()
            val newTerms = mutableSetOf<String>()

            // 2. Index Topics/Notes
            allNotes.forEach { note ->
                allIndexedItems.add(
                    StudyContent(
                        sourceType = "TOPIC",
                        title = note.title,
                        body = note.content,
                        keywords = note.subject,
                        itemId = note.id
                    )
                )
                // Extract keywords
                note.title.lowercase().split(Regex("\\W+")).forEach { token ->
                    if (token.length > 2 && !stopWords.contains(token)) {
                        // Title tokens need at least 3 characters here, while search keeps
                        // 2-character tokens, so a 2-letter query word can only be corrected to a
                        // base term.
                        newTerms.add(token)
                    }
                }
            }

            // 3. Index Flashcards
            allFlashcards.forEach { card ->
                allIndexedItems.add(
                    StudyContent(
                        sourceType = "FLASHCARD",
                        title = card.term,
                        body = card.definition,
                        keywords = card.subject,
                        itemId = card.id
                    )
                )
                card.term.lowercase().split(Regex("\\W+")).forEach { token ->
                    if (token.length > 2 && !stopWords.contains(token)) {
                        newTerms.add(token)
                    }
                }
            }

            // 4. Index Quiz Questions
            allQuestions.forEach { q ->
                allIndexedItems.add(
                    StudyContent(
                        sourceType = "QUIZ_QUESTION",
                        title = q.questionText,
                        body = "A: ${q.optionA} | B: ${q.optionB} | C: ${q.optionC} | D: ${q.optionD}\nExplanation: ${q.explanation}",
                        keywords = q.subject,
                        itemId = q.id
                    )
                )
                // Only the question text feeds spell-correction terms. Options and explanation are
                // searchable but never become known terms.
                q.questionText.lowercase().split(Regex("\\W+")).forEach { token ->
                    if (token.length > 2 && !stopWords.contains(token)) {
                        newTerms.add(token)
                    }
                }
            }

            // 5. Perform bulk indexing in FTS table
            if (allIndexedItems.isNotEmpty()) {
                // Empty input leaves the table cleared with no rows.
                searchDao.insertSearchableContent(allIndexedItems)
            }

            // Bulk knownTerms addition (safely catching exceptions)
            try {
                if (newTerms.isNotEmpty()) {
                    // knownTerms only ever grows, so terms from notes removed since an earlier
                    // rebuild stay in it. If the insert above throws, this step is skipped.
                    knownTerms.addAll(newTerms)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    data class SearchResult(
        val items: List<DisplayItem>,
        val didYouMean: String? = null
    )

    data class DisplayItem(
        val id: Int,
        val type: SourceType,
        val titleHighlighted: String,
        val snippetHighlighted: String,
        val fullTitle: String,
        val fullBody: String
    )

    /**
     * Two-Stage Search Strategy & Spelling Correction:
     * 1. Tokenize query string.
     * 2. Apply Synonym Map & Spelling Corrections (with suggestions).
     * 3. Strict FTS search (AND join).
     * 4. If strict search returns 0 results, run a Soft FTS search (OR join).
     */
    suspend fun search(query: String, limit: Int = 25): SearchResult = withContext(Dispatchers.Default) {
        val cleanedQuery = ValidationUtils.sanitizeSearchQuery(query)
        if (cleanedQuery.isBlank()) return@withContext SearchResult(emptyList())

        // Step 1: Tokenize
        val rawTokens = cleanedQuery.lowercase()
            .replace(Regex("[^a-z0-9 ]"), "")
            .split(" ")
            .filter { it.isNotBlank() && it.length > 1 && !stopWords.contains(it) }

        /**
         * A query made only of stop words, such as "what is it", ends here with no suggestion.
         */
        if (rawTokens.isEmpty()) return@withContext SearchResult(emptyList())

        // Step 2: Map synonyms and perform spelling correction
        val processedTokens = rawTokens.map { token ->
            synonymMap[token] ?: correctSpelling(token)
        }.distinct()

        // Step 3: Strict Match Search (ALL words must be present)
        var results = performFtsSearch(processedTokens, useAnd = true, limit)

        // Step 4: Soft Match fallback (ANY words can be present)
        if (results.isEmpty()) {
            // The OR search runs only when the AND search returns zero rows, including when it
            // failed and returned an empty list.
            results = performFtsSearch(processedTokens, useAnd = false, limit)
        }

        val mappedItems = results.map { row ->
            val sourceTypeEnum = try {
                // An unrecognised type string maps to TOPIC instead of throwing.
                SourceType.valueOf(row.sourceType)
            } catch(e: Exception) { SourceType.TOPIC }

            DisplayItem(
                id = row.id,
                type = sourceTypeEnum,
                titleHighlighted = row.titleSnippet,
                snippetHighlighted = row.bodySnippet,
                fullTitle = row.title,
                fullBody = row.body
            )
        }

        val originalTokenSet = rawTokens.toSet()
        val correctedTokenSet = processedTokens.toSet()
        /**
         * Sets are compared so that repeats or order alone give no suggestion. "mitosis mitosis"
         * gives none, while "calc diff" suggests "calculus differentiation".
         */
        val diffSuggestion = if (originalTokenSet != correctedTokenSet) {
            processedTokens.joinToString(" ")
        } else null

        SearchResult(mappedItems, diffSuggestion)
    }

    private suspend fun performFtsSearch(tokens: List<String>, useAnd: Boolean, limit: Int): List<SearchResultRow> {
        if (tokens.isEmpty()) return emptyList()
        
        // Convert user query to FTS MATCH string (add * matching suffix for partial word matches)
        val ftsQuery = if (useAnd) {
            // The trailing * makes each token a prefix match, and terms separated by spaces must
            // all match. [calculus, newton] becomes "calculus* newton*".
            tokens.joinToString(" ") { "$it*" }
        } else {
            tokens.joinToString(" OR ") { "$it*" }
        }

        return try {
            searchDao.searchFts(ftsQuery, limit)
        } catch (e: Exception) {
            e.printStackTrace()
            // Errors are swallowed and treated as "no results".
            emptyList()
        }
    }

    // Spell correction helper using Levenshtein Distance.
    private fun correctSpelling(token: String): String {
        // If word matches a known term or contains a digit, just return
        if (knownTerms.contains(token) || token.any { it.isDigit() }) return token

        // If no term is within 2 edits, the token is returned unchanged.
        var bestMatch = token
        var minDistance = Int.MAX_VALUE

        for (term in knownTerms) {
            val distance = levenshtein(token, term)
            // Strict < keeps the first term found at the lowest distance. The set keeps insertion
            // order, so base terms win ties over indexed ones.
            if (distance < minDistance && distance <= 2) { // Only correct matches within 2 edits
                minDistance = distance
                bestMatch = term
            }
        }
        return bestMatch
    }

    private fun levenshtein(a: String, b: String): Int {
        val m = a.length
        val n = b.length
        // dp[i][j] is the distance between the first i chars of a and the first j chars of b.
        // Memory is (m+1)·(n+1) ints.
        val dp = Array(m + 1) { IntArray(n + 1) }
        // Turning i chars into an empty string takes i deletions. The column below likewise takes
        // j insertions.
        for (i in 0..m) dp[i][0] = i
        for (j in 0..n) dp[0][j] = j

        for (i in 1..m) {
            for (j in 1..n) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                dp[i][j] = minOf(
                    dp[i - 1][j] + 1,      // deletion
                    dp[i][j - 1] + 1,      // insertion
                    dp[i - 1][j - 1] + cost // substitution
                )
            }
        }
        // "newtn" against "newton" gives 1, and "kitten" against "sitting" gives 3.
        return dp[m][n]
    }
}
