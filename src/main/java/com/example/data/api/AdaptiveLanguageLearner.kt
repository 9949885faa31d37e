/*
 * Builds a per-device profile of the words a user types and turns it into a prompt fragment and a
 * summary list. learnFromInput splits each message into words. It adds to three JSON frequency
 * maps (general words, regional markers, other vocabulary), stored as strings in a private
 * SharedPreferences file, plus counters for messages, words and marker hits. The score, focus,
 * prompt and summary methods only read those saved values. They reflect whatever learnFromInput
 * last saved, and resetLearnedModel clears them all. Each getter parses a fresh JSONObject, so
 * changing one persists nothing unless it is written back.
 */
package com.example.data.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject

/**
 * Every instance opens the same preferences file by name, so separate instances share one profile.
 */
class AdaptiveLanguageLearner(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("adaptive_language_learner_prefs", Context.MODE_PRIVATE)

    // Regional dialect, vernacular and exam-related markers counted as dialect hits
    private val REGIONAL_MARKERS = setOf(
        "abi", "deh", "na", "jamb", "waec", "jambite", "waka", "gist", "sabi", "padi", "chaw", "shayo",
        "o", "oo", "sef", "no", "yoruba", "hausa", "igbo", "pidgin", "exam", "syllabus", "post-utme",
        "utme", "admission", "cut-off"
    )

    /**
     * Keys match whole typed words; getPrimaryAcademicShorthandFocus also counts the lowercased
     * first word of each value, such as "physics", "mathematics" or "calculus".
     */
    private val ACADEMIC_MAP = mapOf(
        "phy" to "Physics / Physical Sciences",
        "chem" to "Chemistry / Chemical Sciences",
        "mth" to "Mathematics / Calculus",
        "bio" to "Biology / Life Sciences",
        "econ" to "Economics & Finance",
        "govt" to "Government & Civic History",
        "geom" to "Geometry",
        "calc" to "Calculus & Algebra"
    )

    /**
     * Learns from user's query dynamically. Split words, cache frequencies, detecting slang/regional syntax.
     */
    fun learnFromInput(userInput: String) {
        // Blank input changes no counter, but punctuation-only input such as "!!!" still counts as
        // a message with zero words.
        if (userInput.isBlank()) return

        val lowercaseInput = userInput.lowercase()
        // Tabs and newlines match this pattern too and are deleted, so "hello\nworld" becomes the
        // single word "helloworld".
        val regex = "[^a-zA-Z0-9 -]".toRegex()
        // Characters are removed rather than replaced with a space, so "it's" becomes "its".
        // Hyphens stay, so markers such as "post-utme" can match.
        val cleanedInput = lowercaseInput.replace(regex, "")
        // Empty pieces from repeated spaces fail the length filter, as do one-letter words other
        // than the marker "o".
        val words = cleanedInput.split(" ").map { it.trim() }.filter { it.length > 1 || it in REGIONAL_MARKERS }

        // Get existing stored structures
        val wordFreqsJson = getWordFrequencies()
        // All three maps are loaded once, changed in memory through the loop and written back
        // together below.
        val slangFreqsJson = getSlangFrequencies()
        val customFreqsJson = getCustomWordFrequencies()

        var regionalHits = 0
        var totalWordsParsed = 0

        for (word in words) {
            // Every kept word counts here, even one that none of the maps records.
            totalWordsParsed++
            
            // Update basic frequencies
            // Academic shorthands such as "phy" are kept too, for the study focus lookup.
            val wfCount = if (word.length >= 4 || word in ACADEMIC_MAP) wordFreqsJson.optInt(word, 0) + 1 else 0
            if (word.length >= 4 || word in ACADEMIC_MAP) {
                wordFreqsJson.put(word, wfCount)
            }

            // Check regional slang/dialectical maps
            if (REGIONAL_MARKERS.contains(word)) {
                // A marker can also land in the other two maps: "jamb" is counted as a word, a
                // marker and custom vocabulary.
                val slCount = slangFreqsJson.optInt(word, 0) + 1
                slangFreqsJson.put(word, slCount)
                // Hits count occurrences, not distinct markers, so "oo oo" adds 2.
                regionalHits++
            }

            // Count any word with length >= 3 that isn't a standard stopword
            if (isPotentialCustomSlang(word)) {
                // Short common words not in the stopword list, such as "the" or "and", are counted
                // here too.
                val customCount = customFreqsJson.optInt(word, 0) + 1
                customFreqsJson.put(word, customCount)
            }
        }

        // Save updated models
        with(prefs.edit()) {
            putString("word_frequencies", wordFreqsJson.toString())
            putString("slang_frequencies", slangFreqsJson.toString())
            putString("custom_frequencies", customFreqsJson.toString())
            
            // Record generic analytical details
            putInt("parsed_messages_count", prefs.getInt("parsed_messages_count", 0) + 1)
            // Each counter adds this message's values to the stored total read just before.
            putInt("total_words_analyzed", prefs.getInt("total_words_analyzed", 0) + totalWordsParsed)
            // The hits key is written only once a marker appears, so until then readers get the
            // default 0.
            if (regionalHits > 0) {
                putInt("regional_dialect_hits", prefs.getInt("regional_dialect_hits", 0) + regionalHits)
            }
            // apply updates the in-memory values at once and saves to disk later, so the getInt
            // below already sees the new message count.
            apply()
        }

        Log.d("LanguageLearner", "Processed chat message. Total analyses: ${prefs.getInt("parsed_messages_count", 0)}")
    }

    private fun isPotentialCustomSlang(word: String): Boolean {
        val stopwords = setOf(
            "this", "that", "with", "from", "your", "they", "them", "have", "what", "when", "where",
            "how", "why", "who", "which", "will", "would", "could", "should"
        )
        // Under three letters is rejected first; "how", "why" and "who" are the shortest stopwords
        // listed.
        return word.length >= 3 && !stopwords.contains(word)
    }

    fun getWordFrequencies(): JSONObject {
        val raw = prefs.getString("word_frequencies", null)
        // A missing or blank value gives an empty object; a stored value that is not valid JSON
        // makes the constructor throw JSONException.
        return if (raw.isNullOrBlank()) JSONObject() else JSONObject(raw)
    }

    fun getSlangFrequencies(): JSONObject {
        val raw = prefs.getString("slang_frequencies", null)
        return if (raw.isNullOrBlank()) JSONObject() else JSONObject(raw)
    }

    fun getCustomWordFrequencies(): JSONObject {
        val raw = prefs.getString("custom_frequencies", null)
        return if (raw.isNullOrBlank()) JSONObject() else JSONObject(raw)
    }

    fun computeAlignmentScore(): Int {
        val totalMsgs = prefs.getInt("parsed_messages_count", 0)
        // With no messages the score is 0, which also avoids dividing by zero.
        if (totalMsgs == 0) return 0
        
        val dialectHits = prefs.getInt("regional_dialect_hits", 0)
        // Base alignment: dialect hits per parsed message
        val ratio = dialectHits.toFloat() / totalMsgs.toFloat()
        // Percentage fitting: e.g. 0 hits -> 0%, if >= 1 hit per msg avg -> 100%
        val percent = (ratio * 100f).coerceIn(0f, 100f)
        // 3 hits over 4 messages gives 75; 1 over 3 gives 33.33, truncated to 33; 10 over 4 gives
        // 250, capped at 100.
        return percent.toInt()
    }

    fun getPrimaryAcademicShorthandFocus(): String {
        val freqMap = getWordFrequencies()
        var bestWord = ""
        // Starting at -1 lets the first entry win when all are zero; a tie keeps the earlier
        // entry, since mapOf keeps insertion order.
        var highestFreq = -1
        
        for ((shorthand, fullForm) in ACADEMIC_MAP) {
            val freqShort = freqMap.optInt(shorthand, 0)
            // With "mth" stored 2 times and "mathematics" 3 times, the Mathematics entry scores 5.
            val freqFull = freqMap.optInt(fullForm.lowercase().split(" ")[0], 0)
            val combined = freqShort + freqFull
            if (combined > highestFreq) {
                highestFreq = combined
                bestWord = fullForm
            }
        }
        // If no entry was ever typed, the best score is 0 and the default label is returned.
        return if (highestFreq > 0) bestWord else "General Studies"
    }

    /**
     * Builds the smart dynamic system prompt injection element.
     */
    fun compileAdaptationSystemPromptInject(): String {
        val totalTurns = prefs.getInt("parsed_messages_count", 0)
        // Below two parsed messages a fixed note is returned and no stored map is read.
        if (totalTurns < 2) {
            return "Note: User profile is new. Speak in standard welcoming scholarly tone, prioritizing clarity."
        }

        val slangFreqs = getSlangFrequencies()
        val customWordFreqs = getCustomWordFrequencies()
        
        val slangUsed = mutableListOf<String>()
        for (key in slangFreqs.keys()) {
            // Stored counts only grow from 1, so every marker ever typed is listed, quoted.
            if (slangFreqs.getInt(key) >= 1) slangUsed.add("'$key'")
        }
        
        val customUsed = mutableListOf<Pair<String, Int>>()
        for (key in customWordFreqs.keys()) {
            val c = customWordFreqs.getInt(key)
            // Custom words need at least two occurrences; only the five most frequent go into the
            // prompt.
            if (c >= 2) customUsed.add(Pair(key, c))
        }
        customUsed.sortByDescending { it.second }
        val topCustom = customUsed.take(5).map { "`${it.first}`" }.joinToString(", ")
        
        val primaryFocus = getPrimaryAcademicShorthandFocus()

        val builder = StringBuilder()
        builder.append("Adaptive Student profile recognized (over $totalTurns chat turns):\n")
        builder.append("- Current dialect elements recognized: ${if (slangUsed.isNotEmpty()) slangUsed.joinToString(", ") else "None yet"}.\n")
        // The vocabulary line is left out when no custom word has reached two occurrences.
        if (topCustom.isNotEmpty()) {
            builder.append("- Frequently typed user jargon/vocabulary: $topCustom.\n")
        }
        builder.append("- Apparent study focus preference: $primaryFocus.\n")
        builder.append("- Dialect Alignment Score: ${computeAlignmentScore()}%.\n")
        builder.append("- System Adaptation Instruction: Respond warmly using conversational student-friendly explanations, integrating relevant regional academic context (like WAEC/JAMB syllabus alignments where appropriate). Automatically translate/clarify difficult terms.")
        
        return builder.toString()
    }

    fun getSummaryFeaturesList(): List<Pair<String, String>> {
        val alignsVal = computeAlignmentScore()
        // Scores of 51 and up read High, 16 to 50 Moderate, and 0 to 15 Initial.
        val alignText = when {
            alignsVal > 50 -> "High (Fluent in regional dialect & slangs)"
            alignsVal > 15 -> "Moderate (Adapting to colloquial phrases)"
            else -> "Initial (Listening to user's layout terminology)"
        }
        val focus = getPrimaryAcademicShorthandFocus()
        val parsedMsgs = prefs.getInt("parsed_messages_count", 0)
        val vocabSample = mutableListOf<String>()
        val slangFreqs = getSlangFrequencies()
        val customFreqs = getCustomWordFrequencies()

        for (key in slangFreqs.keys()) {
            // Markers are added first, then custom words seen more than once that are not already
            // listed; only the first six are shown.
            if (slangFreqs.optInt(key, 0) > 0) vocabSample.add(key)
        }
        for (key in customFreqs.keys()) {
            if (customFreqs.optInt(key, 0) > 1 && !vocabSample.contains(key)) {
                vocabSample.add(key)
            }
        }

        val sampleText = if (vocabSample.isEmpty()) "None yet" else vocabSample.take(6).joinToString(", ")

        return listOf(
            Pair("Linguistic Alignment", alignText),
            Pair("Primary Subject Cluster", focus),
            Pair("Total Turns Analyzed", "$parsedMsgs messages"),
            Pair("Learned Vocabulary", sampleText)
        )
    }

    fun resetLearnedModel() {
        // Clearing removes every key in this file, counters included, so readers return defaults
        // and the prompt falls back to the new-profile note.
        prefs.edit().clear().apply()
    }
}
