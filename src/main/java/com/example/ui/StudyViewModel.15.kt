package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.sync.ProgressSyncScheduler
import kotlinx.coroutines.launch

class StudyViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The snapshot coroutine runs in viewModelScope, so it is cancelled when this ViewModel is
     * cleared. The enqueue call above it is made first and does not wait on that coroutine.
     */
    private fun enqueueSyncAndLaunch() {
        ProgressSyncScheduler.enqueue(getApplication())
        viewModelScope.launch { syncProgressSnapshot() }
    }

    /**
     * Algorithmically classify questions into primary subjects and specialized topics if not supplied directly by file.
     */
    fun classifySubjectAndTopic(questionText: String, objSubject: String? = null): Pair<String, String> {
        // Blank, "subject" and "general" (any case) count as no subject. This check compares
        // untrimmed text, but padded forms such as " general " still fall through because
        // mapToUiSubject trims and returns "General" for them.
        if (!objSubject.isNullOrBlank() && objSubject.lowercase() != "subject" && objSubject.lowercase() != "general") {
            val mapped = mapToUiSubject(objSubject)
            // "General" is mapToUiSubject's no-match result, so an unrecognised file subject falls
            // back to keyword classification of the question text.
            if (mapped != "General") {
                // A recognised file subject always gets the fixed topic "Imported Pack", whatever
                // the question says.
                return mapped to "Imported Pack"
            }
        }

        // The text is lowercased once here, so every keyword below must be written in lowercase.
        val lowered = questionText.lowercase()
        
        // Checks are plain substring matches and the first matching branch wins, so branch order
        // decides ties. For example, "find the velocity from the equation" is Mathematics, not
        // Physics, because "equation" is tested first. Keywords match inside longer words too,
        // such as "mass" in "massive".
        return when {
            // This branch must stay above Mathematics. "Solve the integral" contains both
            // "integral" and "solve" and should land here.
            lowered.contains("integral") || lowered.contains("derivative") || lowered.contains("calculus") ||
            lowered.contains("matrix") || lowered.contains("vector") || lowered.contains("trigonomet") ->
                "Further Mathematics" to "Calculus & Algebra"
                
            lowered.contains("triangle") || lowered.contains("equation") || lowered.contains("algebra") ||
            lowered.contains("probability") || lowered.contains("statistics") || lowered.contains("mean") ||
            lowered.contains("median") || lowered.contains("fraction") || lowered.contains("percentage") ||
            lowered.contains("solve") || lowered.contains("arithmetic") ->
                "Mathematics" to "General Mathematics"
                
            lowered.contains("velocity") || lowered.contains("force") || lowered.contains("acceleration") ||
            lowered.contains("refraction") || lowered.contains("wavelength") || lowered.contains("circuit") ||
            lowered.contains("ohm") || lowered.contains("gravity") || lowered.contains("electron") ||
            lowered.contains("voltage") || lowered.contains("magnetic") || lowered.contains("optics") ||
            lowered.contains("mass") ->
                "Physics" to "Mechanics & Electricity"
                
            lowered.contains("molecule") || lowered.contains("atom") || lowered.contains("element") ||
            lowered.contains("catalyst") || lowered.contains("acid") || lowered.contains("base") ||
            lowered.contains("react") || lowered.contains("compound") || lowered.contains("bonding") ||
            lowered.contains("period table") || lowered.contains("mol ") || lowered.contains("solubility") ->
                "Chemistry" to "Inorganic & Organic Chemistry"
                
            lowered.contains("cell") || lowered.contains("organism") || lowered.contains("photosynthesis") ||
            lowered.contains("respiration") || lowered.contains("habitat") || lowered.contains("ecosystem") ||
            lowered.contains("mitosis") || lowered.contains("chromosome") || lowered.contains("bacteria") ||
            lowered.contains("fungi") || lowered.contains("animal") || lowered.contains("plant") ||
            lowered.contains("tissue") || lowered.contains("kidney") || lowered.contains("heart") ->
                "Biology" to "Cell Biology & Ecology"
                
            lowered.contains("soil") || lowered.contains("crop") || lowered.contains("fertilizer") ||
            lowered.contains("irrigation") || lowered.contains("tractor") || lowered.contains("livestock") ||
            lowered.contains("pest") || lowered.contains("farm") || lowered.contains("harvest") ||
            lowered.contains("cultivate") ->
                "Agricultural Science" to "Agronomy & Animal Husbandry"
                
            lowered.contains("latitude") || lowered.contains("longitude") || lowered.contains("climate") ||
            lowered.contains("rock") || lowered.contains("river") || lowered.contains("tsunami") ||
            lowered.contains("desert") || lowered.contains("topograph") || lowered.contains("map ") ||
            lowered.contains("earth") || lowered.contains("plateau") ->
                "Geography" to "Physical Geography"
                
            lowered.contains("demand") || lowered.contains("supply") || lowered.contains("elasticity") ||
            lowered.contains("inflation") || lowered.contains("monetary") || lowered.contains("fiscal") ||
            lowered.contains("tax") || lowered.contains("gross domestic") || lowered.contains("market structure") ||
            lowered.contains("monopoly") || lowered.contains("scarcity") ->
                "Economics" to "Micro & Macroeconomics"
                
            lowered.contains("ledger") || lowered.contains("balance sheet") || lowered.contains("trial balance") ||
            lowered.contains("invoice") || lowered.contains("credit note") || lowered.contains("debit note") ||
            lowered.contains("depreciation") || lowered.contains("accounting cycle") ->
                "Financial Accounting" to "Financial Bookkeeping"
                
            lowered.contains("trade") || lowered.contains("retail") || lowered.contains("wholesale") ||
            lowered.contains("insurance") || lowered.contains("advertising") || lowered.contains("warehousing") ||
            lowered.contains("barter") || lowered.contains("branding") || lowered.contains("limited liability") ||
            lowered.contains("partnership") ->
                "Commerce" to "Trade & Auxiliaries"
                
            lowered.contains("constitution") || lowered.contains("democracy") || lowered.contains("federation") ||
            lowered.contains("parliament") || lowered.contains("franchise") || lowered.contains("citizen") ||
            lowered.contains("executive") || lowered.contains("judiciary") || lowered.contains("legislature") ||
            lowered.contains("electoral") ->
                "Government" to "Political Science & Civilian Rules"
                
            // "war " needs a following space, so "war" at the very end of the text does not match.
            lowered.contains("empire") || lowered.contains("war ") || lowered.contains("colony") ||
            lowered.contains("colonial") || lowered.contains("treaty") || lowered.contains("independence") ||
            lowered.contains("historical") || lowered.contains("reign") ->
                "History" to "Modern & Pre-Colonial History"
                
            lowered.contains("character") || lowered.contains("novel") || lowered.contains("sonnet") ||
            lowered.contains("metaphor") || lowered.contains("simile") || lowered.contains("poem") ||
            lowered.contains("poetry") || lowered.contains("drama") || lowered.contains("protagonist") ||
            lowered.contains("tragedy") ->
                "Literature-in-English" to "Drama & Literary Analysis"
                
            lowered.contains("jesus") || lowered.contains("god") || lowered.contains("gospel") ||
            lowered.contains("mose") || lowered.contains("israel") || lowered.contains("prophet") ||
            lowered.contains("bible") || lowered.contains("disciple") || lowered.contains("church") ->
                "Christian Religious Studies" to "Old & New Testament Study"
                
            lowered.contains("gramm") || lowered.contains("preposition") || lowered.contains("noun") ||
            lowered.contains("verb") || lowered.contains("conjunction") || lowered.contains("sentence") ||
            lowered.contains("passage") || lowered.contains("spelling") || lowered.contains("pronoun") ||
            lowered.contains("synonym") || lowered.contains("antonym") ->
                "English Language" to "Lexis & Structure"
                
            else -> "Commerce" to "General Revision"
        }
    }

    private fun mapToUiSubject(raw: String): String {
        val clean = raw.lowercase().trim()
        // The first match wins here too. "further math" must stay above "math", or Further
        // Mathematics subjects would map to Mathematics.
        return when {
            // English is tested first, so a raw subject naming English and another subject maps to
            // English Language.
            clean.contains("english") || clean.contains("lexis") -> "English Language"
            clean.contains("further math") -> "Further Mathematics"
            clean.contains("math") -> "Mathematics"
            clean.contains("phys") -> "Physics"
            clean.contains("chem") -> "Chemistry"
            clean.contains("bio") -> "Biology"
            clean.contains("agric") -> "Agricultural Science"
            clean.contains("geog") -> "Geography"
            clean.contains("econ") -> "Economics"
            clean.contains("comm") -> "Commerce"
            clean.contains("acc") || clean.contains("ledger") -> "Financial Accounting"
            clean.contains("lit") || clean.contains("poem") || clean.contains("poetry") -> "Literature-in-English"
            clean.contains("gov") -> "Government"
            clean.contains("hist") -> "History"
            clean.contains("crs") || clean.contains("christian") || clean.contains("religious") -> "Christian Religious Studies"
            else -> "General"
        }
    }
}
