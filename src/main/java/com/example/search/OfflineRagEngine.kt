/*
 * Ranks textbook chunks and formulas against a question by counting token and phrase matches for
 * up to three query variants, then packs the best into a length-limited evidence prompt. retrieve
 * normalizes the question, sets intent flags, and scores formulas and chunks separately with
 * fusedScore plus type boosts. It then merges the lists with formulas first, drops repeated
 * excerpts, and caps the count. pack writes numbered blocks until maxChars is nearly used up. The
 * helpers keep no state between calls.
 */
package com.example.search

/**
 * A dependency-free lexical retrieval layer over textbook chunks and formulas,
 * with intent boosts for formulas, worked examples, and quizzes.
 */
class OfflineRagEngine {
    data class Chunk(
        val id: String,
        val text: String,
        val pageStart: Int,
        val pageEnd: Int,
        val chapterPath: String
    )

    data class Formula(
        val id: String,
        val page: Int,
        val latex: String,
        val surroundingText: String,
        val isDisplayMath: Boolean
    )

    data class Source(
        val label: String,
        val excerpt: String,
        val score: Int,
        val kind: String
    )

    data class Context(
        val promptText: String,
        val sources: List<Source>,
        val confidence: Int,
        val isFormulaIntent: Boolean,
        val isQuizIntent: Boolean,
        val isSolutionIntent: Boolean,
        val requiresGrounding: Boolean
    ) {
        /**
         * A Context returned for a blank question has no sources and confidence 0, so it is never
         * grounded.
         */
        val isGrounded: Boolean get() = sources.isNotEmpty() && confidence >= 15
    }

    fun retrieve(
        question: String,
        chunks: List<Chunk>,
        formulas: List<Formula>,
        maxChars: Int = 3_600
    ): Context {
        val query = normalize(question)
        // A whitespace-only question also normalizes to blank and returns here before any scoring.
        if (query.isBlank()) return Context("", emptyList(), 0, false, false, false, false)

        val retrievalQueries = queryVariants(query)
        val formulaIntent = isFormulaIntent(query)
        val quizIntent = query.hasAny("quiz", "test me", "practice question", "question me")
        // Intent checks match substrings, so "find" also fires on "finding" and "solve" on
        // "resolve".
        val solutionIntent = query.hasAny("solve", "calculate", "find", "evaluate", "work out", "derive")
        val mustBeGrounded = query.hasAny("according to the textbook", "in the textbook", "from the book", "in precalculus")

        // The display-math bonus is added after fusedScore, so a display formula with no text
        // match still scores 4 and passes the filter. Formula intent keeps the top three formulas;
        // otherwise only the single best is kept.
        val formulaSources = formulas.mapNotNull { formula ->
            val score = retrievalQueries.fusedScore(normalize("${formula.latex} ${formula.surroundingText}"), formulaIntent) +
                if (formula.isDisplayMath) 4 else 0
            if (score <= 0) null else Source(
                label = "Precalculus, p. ${formula.page}",
                excerpt = "Formula: ${formula.latex}\nExplanation: ${clean(formula.surroundingText)}",
                score = score,
                kind = "formula"
            )
        }.sortedByDescending { it.score }.take(if (formulaIntent) 3 else 1)

        // The chapter path is scored together with the text, so a query word found only in a
        // section title still counts.
        val chunkSources = chunks.mapNotNull { chunk ->
            val searchable = normalize("${chunk.chapterPath} ${chunk.text}")
            val score = retrievalQueries.fusedScore(searchable, formulaIntent) +
                sourceBoost(chunk.text, formulaIntent, solutionIntent, quizIntent)
            if (score <= 0) null else Source(
                label = "Precalculus — ${chunk.chapterPath}, pp. ${chunk.pageStart}-${chunk.pageEnd}",
                excerpt = clean(chunk.text),
                score = score,
                kind = sourceKind(chunk.text)
            )
        }.sortedByDescending { it.score }

        // The merged list is not re-sorted, so formulas stay ahead of stronger chunks. Because
        // dedupe keeps first occurrences, a formula also wins over a chunk with the same excerpt
        // prefix.
        val selected = (formulaSources + chunkSources).dedupe().take(if (formulaIntent || solutionIntent) 5 else 4)
        // Confidence is the best selected source's score capped at 100. Two token hits on the
        // first variant give 2 * 7 + 1 = 15, the minimum that counts as grounded.
        val confidence = selected.maxOfOrNull { it.score }?.coerceAtMost(100) ?: 0
        return Context(
            promptText = pack(selected, maxChars),
            sources = selected,
            confidence = confidence,
            isFormulaIntent = formulaIntent,
            isQuizIntent = quizIntent,
            isSolutionIntent = solutionIntent,
            requiresGrounding = mustBeGrounded
        )
    }

    private fun pack(sources: List<Source>, maxChars: Int): String {
        if (sources.isEmpty()) return ""
        val sb = StringBuilder("TEXTBOOK EVIDENCE — use only as source material:\n")
        sources.forEachIndexed { index, source ->
            val block = "[${index + 1}] ${source.label}\n"
            // remaining counts the header and every earlier block. With maxChars 3600, a builder
            // of 3500 characters and a 70-character label, remaining is 30, so this source is
            // skipped. Later sources are still tried, since a shorter label can fit.
            val remaining = maxChars - sb.length - block.length
            if (remaining <= 40) return@forEachIndexed
            sb.append(block).append(source.excerpt.take(remaining).trim()).append("\n\n")
        }
        // The final trim removes the blank line after the last excerpt.
        return sb.toString().trim()
    }

    private fun List<Source>.dedupe(): List<Source> {
        val seen = HashSet<String>()
        return filter { source ->
            val key = source.excerpt.take(100).lowercase()
            seen.add(key)
        }
    }

    // Scores the text against every query variant and keeps the best, adding a small rank-based bonus.
    private fun List<String>.fusedScore(text: String, formulaIntent: Boolean): Int =
        mapIndexed { rank, variant ->
            val words = variant.tokens()
            // Tokens are matched as substrings, so "sin" also hits "using" in the text.
            val direct = words.count { text.contains(it) }
            val phrase = if (text.contains(variant) && variant.length >= 8) 25 else 0
            val formulaBoost = if (formulaIntent && text.contains("formula")) 8 else 0
            val mathBoost = if (formulaIntent && (text.contains("=") || text.contains("^") || text.contains("√"))) 10 else 0
            val score = direct * 7 + phrase + formulaBoost + mathBoost
            // Integer division makes the rank bonus 1 for the original query and 0 for the second
            // and third variants.
            if (score <= 0) 0 else 60 / (rank + 60) + score
        }.maxOrNull() ?: 0

    private fun queryVariants(query: String): List<String> {
        // A linked set drops duplicate variants and keeps the order original, stripped, expanded.
        val variants = linkedSetOf(query)
        val withoutIntent = query
            .replace(Regex("\\b(what is|what are|give me|please|explain|the formula for|formula for)\\b"), " ")
            .replace(Regex("\\s+"), " ").trim()
        if (withoutIntent.isNotBlank() && withoutIntent != query) variants += withoutIntent
        // Replacements run in sequence, so "quantity of motion" becomes "momentum p mass velocity
        // p mass velocity". Tokens form a set, so the repeated words are counted once.
        val expanded = withoutIntent
            .replace("quantity of motion", "momentum p mass velocity")
            .replace("momentum", "momentum p mass velocity")
            .replace("quadratic", "quadratic equation ax^2 bx c")
            .replace("inverse", "inverse function domain range")
            .replace("trig", "trigonometric sine cosine tangent")
        if (expanded.isNotBlank()) variants += expanded
        return variants.take(3)
    }

    private fun sourceBoost(text: String, formulaIntent: Boolean, solutionIntent: Boolean, quizIntent: Boolean): Int {
        val s = normalize(text)
        var score = 0
        // The boosts add up, to at most 21 when all three intents match.
        if (formulaIntent && s.hasAny("identity", "formula", "theorem", "definition")) score += 8
        if (solutionIntent && s.hasAny("example", "solution", "substitute", "therefore")) score += 8
        if (quizIntent && s.hasAny("example", "exercise", "practice")) score += 5
        return score
    }

    /**
     * Branch order decides ties, so text containing both "definition" and "example" is labelled
     * definition.
     */
    private fun sourceKind(text: String): String = when {
        normalize(text).hasAny("definition") -> "definition"
        normalize(text).hasAny("theorem", "identity") -> "theorem"
        normalize(text).hasAny("example", "solution") -> "example"
        else -> "text"
    }

    /**
     * "derive" and "calculate" also set solution intent, so such queries get both flags.
     */
    private fun isFormulaIntent(query: String): Boolean =
        query.hasAny("formula", "equation", "identity", "rule", "law", "theorem", "derive", "calculate") ||
            query.any { it == '=' || it == '^' || it == '√' } ||
            // The function names count only where a word starts, not inside "using" or "understand".
            Regex("(?<![a-z])(sin|cos|tan|log)").containsMatchIn(query) || query.hasAny("momentum", "velocity", "quadratic")

    private fun String.hasAny(vararg phrases: String): Boolean = phrases.any { contains(it) }

    private fun String.tokens(): Set<String> =
        split(Regex("[^a-z0-9^√]+"))
            .filter { it.length > 1 || it.any(Char::isDigit) }
            .filterNot { it in STOP_WORDS }
            .toSet()

    private fun normalize(value: String): String =
        value.lowercase().replace('²', '^').replace(Regex("\\s+"), " ").trim()

    /**
     * Unlike normalize, clean keeps the original case for display.
     */
    private fun clean(value: String): String = value.replace(Regex("\\s+"), " ").trim()

    private companion object {
        private val STOP_WORDS = setOf(
            "a", "an", "and", "are", "be", "for", "from", "how", "i", "in", "is", "it", "of", "on",
            "or", "the", "this", "to", "what", "when", "where", "which", "who", "why", "with", "you", "your"
        )
    }
}
