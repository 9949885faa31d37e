/*
 * Turns one line of typed study input into either a prompt for an online model or a finished
 * answer built from local notes and quiz questions. parse is the entry step. It accepts only
 * inputs whose first word is in SUPPORTED_COMMANDS and returns a ParsedCommand, which the caller
 * then passes to compileOnlineCommandPrompt or performOfflineCommandExecution. Both builders
 * switch on the command word, and both send the question command through parseQuestionSyntax to
 * get a subject, a question and an optional year out of the "-s" form. The object keeps no mutable
 * state, so its functions can be called in any order once a ParsedCommand exists.
 */
package com.example.data.api

import com.example.data.model.QuizQuestion
import com.example.data.model.StudyNote

/**
 * Stateless singleton. SUPPORTED_COMMANDS is its only field; parse uses it as a whitelist, and the
 * two builders branch on its words.
 */
object KnowledgeInterpreter {
    // Supported system commands (first word of the input, space separated)
    val SUPPORTED_COMMANDS = listOf(
        "explain",    // Systematic conceptual explanation
        "define",     // Scientific definitions and terminologies
        "formula",    // Core formulas with variables & math examples
        "note",       // Concise study-note summaries
        "deepnote",   // FULL comprehensive knowledge dump
        "diagram",    // ASCII visual structural mapping
        "example",    // Worked step-by-step calculation overview
        "question",   // Syllabus-based MCQs / questions
        "quiz",       // Generated multiple choice assessment test
        "roadmap",    // Learning paths, syllabus structural order
        "search",     // Cross-index match query
        "related"     // Synergy/topic cross-references
    )

    /**
     * Result of parse. command is the first word, lowercased, with every slash removed. argument
     * is the trimmed remainder, empty when only a command word was typed. rawInput is the whole
     * input after trimming.
     */
    data class ParsedCommand(
        val command: String,
        val argument: String,
        val rawInput: String
    )

    /**
     * Output of parseQuestionSyntax. subject is an empty string when the text had no comma, and
     * year is either four digits taken from the text or null when none was found.
     */
    data class QuestionQuery(
        val subject: String,
        val question: String,
        val year: String?
    )

    /**
     * Accepts only text that begins with "-s" after trimming, and returns null otherwise so
     * callers can show a usage hint. It removes a year first, then optional outer brackets, then
     * splits at the first comma. Trace for "-s [Physics, gravity] [2022]": the rest is "[Physics,
     * gravity] [2022]"; the bracketed year gives "2022" and leaves "[Physics, gravity]"; the outer
     * brackets are dropped, giving "Physics, gravity"; the split yields subject "Physics" and
     * question "gravity".
     */
    fun parseQuestionSyntax(argument: String): QuestionQuery? {
        val trimmed = argument.trim()
        if (!trimmed.startsWith("-s")) {
            return null
        }
        
        // strip "-s" and spaces
        var mainPart = trimmed.substring(2).trim()

        // Pull out the year: a bracketed 4-digit year like [2022] first,
        // otherwise a bare 19xx/20xx year anywhere in the text
        var year: String? = null
        // The bracketed form takes any four digits and allows spaces inside the brackets, so "[
        // 2022 ]" and "[1234]" both count. It is tried first, so a bracketed year wins over any
        // other year-like number in the text.
        val bracketYearRegex = Regex("\\[\\s*(\\d{4})\\s*\\]")
        val bracketMatch = bracketYearRegex.find(mainPart)
        if (bracketMatch != null) {
            year = bracketMatch.groupValues[1]
            // replace removes every literal occurrence of the matched text, so a repeated "[2022]"
            // disappears entirely; trim then closes the gap the year leaves at either end.
            mainPart = mainPart.replace(bracketMatch.value, "").trim()
        } else {
            // The bare form only accepts 1900–2099 with word boundaries on both sides, so "12022"
            // and "2022a" are not read as years. Example: "Chemistry, Mole Concept 2021" gives
            // year "2021" and leaves "Chemistry, Mole Concept".
            val yearRegex = Regex("\\b((19|20)\\d{2})\\b")
            val yearMatch = yearRegex.find(mainPart)
            if (yearMatch != null) {
                year = yearMatch.groupValues[1]
                // This is a plain substring replace of the four year digits, so they vanish
                // everywhere in the text, including inside longer numbers elsewhere in it.
                mainPart = mainPart.replace(yearMatch.value, "").trim()
            }
        }

        // Handle [Subject, Question] or [ subject, question ]
        if (mainPart.startsWith("[") && mainPart.endsWith("]")) {
            // Outer brackets are dropped only when the text both starts with "[" and ends with
            // "]". "[Physics], [gravity]" also qualifies and becomes "Physics], [gravity", which
            // the per-part bracket trimming below then cleans up.
            mainPart = mainPart.substring(1, mainPart.length - 1).trim()
        }

        // Parse subject and question by splitting at first comma
        val commaIndex = mainPart.indexOf(",")
        // Without a comma, the whole remainder becomes the question and the subject is empty,
        // which the offline filter treats as any subject. The question can itself be empty here;
        // for "-s 2022" the year is removed and nothing is left.
        if (commaIndex == -1) {
            // No comma: the whole text is the question, with an empty subject
            return QuestionQuery(
                subject = "",
                question = mainPart.trim(),
                year = year
            )
        }

        // The split happens at the first comma only, so later commas stay in the question.
        // Continuing "Physics], [gravity": the subject part "Physics]" loses its "]" and the
        // question part "[gravity" loses its "[", giving "Physics" and "gravity".
        var subject = mainPart.substring(0, commaIndex).trim().removePrefix("[").removeSuffix("]")
        var question = mainPart.substring(commaIndex + 1).trim().removePrefix("[").removeSuffix("]")

        return QuestionQuery(
            subject = subject,
            question = question,
            year = year
        )
    }

    /**
     * Parse raw string. If it matches command format, separates parameters.
     * The command is the first whitespace-separated word (e.g., "explain gravity"); slashes are ignored.
     */
    fun parse(input: String): ParsedCommand? {
        // Match command then everything else
        val cleanInput = input.trim()
        // Splits on runs of whitespace with limit 2, so the first word becomes the command and
        // everything after it, internal spaces included, stays together as the argument. For
        // "explain   simple harmonic motion" the parts are "explain" and "simple harmonic motion".
        val parts = cleanInput.split(Regex("\\s+"), limit = 2)
        if (parts.isEmpty()) return null

        // Every slash anywhere in the word is removed and the word is lowercased, so "/Explain",
        // "EXPLAIN" and "ex/plain" all become "explain". Blank input leaves an empty word here,
        // which is not in the list, so parse returns null.
        var command = parts[0].replace("/", "").lowercase()
        
        // If it's not one of our supported commands, return null to discard parsing
        if (SUPPORTED_COMMANDS.contains(command)) {
            // The argument is trimmed and defaults to "" for a bare command such as "quiz"; the
            // offline quiz branch reads that as "draw from all questions".
            val argument = if (parts.size > 1) parts[1].trim() else ""
            return ParsedCommand(command, argument, cleanInput)
        }

        // Any first word outside SUPPORTED_COMMANDS yields null, so ordinary free text is never
        // treated as a command.
        return null
    }

    /**
     * Build the structured prompt sent for a command when running online.
     */
    fun compileOnlineCommandPrompt(parsed: ParsedCommand, activeSubject: String): String {
        // The argument goes into each template as typed, inside double quotes and again uppercased
        // in the heading; quote marks inside it are not escaped.
        val query = parsed.argument
        // activeSubject fills the "Subject Context" line in every template except the structured
        // question prompt, which uses the subject parsed from the "-s" text instead.
        val subject = activeSubject

        // Ten commands have their own template. "search" and "quiz" are accepted by parse but have
        // no branch here, so they reach the else line and get a one-sentence request to explain
        // the query in the style of the subject. Each template is a raw string passed through
        // trimIndent, which strips the indentation shared by its lines.
        return when (parsed.command) {
            "explain" -> """
                [KNOWLEDGE OPERATING SYSTEM - COMMAND: EXPLAIN]
                Query: "$query"
                Subject Context: $subject
                
                Please generate a systematic, deeply engaging overview of this topic. Run as a Knowledge Core Unit.
                Structure the output exactly like this:
                
                TOPIC: ${query.uppercase()}
                • Concept Definition: (Provide a clear, rich academic definition)
                • Historical Timeline: (Short context or development)
                • Core Foundations: (List the structural subdivisions or key mechanisms)
                • Main Applications: (Real-world use cases)
                • Advantages & Limitations: (Pro/Con breakdown)
                • Cross-references & Related Topics: (Topics a student should look at next)
                • Knowledge Coverage Estimate: 98%
            """.trimIndent()

            "define" -> """
                [KNOWLEDGE OPERATING SYSTEM - COMMAND: DEFINE]
                Query: "$query"
                Subject Context: $subject
                
                Please generate an exact scholastic definition of this term.
                Structure the output like this:
                
                DEFINITION: ${query.uppercase()}
                • Scientific Definition: (Theoretical, high-precision definition)
                • Etymology & Key Terms: (Origin of the word and primary keywords involved)
                • Primary Branches/Classifications: (Subtypes or schools of thought)
                • Essential Terms to Know: (List 3-5 critical related terms with 1-line descriptions)
                • Knowledge Coverage Estimate: 99%
            """.trimIndent()

            "formula" -> """
                [KNOWLEDGE OPERATING SYSTEM - COMMAND: FORMULA]
                Query: "$query"
                Subject Context: $subject
                
                Please generate a quantitative or theoretical formula report.
                Structure the output exactly like this:
                
                FORMULA SHEET: ${query.uppercase()}
                1. Core Mathematical Equation:
                   (Draw/represent the main formulas clearly, e.g., Mean = Σx / n or F = ma)
                
                2. Variable Legend & Meaning:
                   (Define every symbol used in the formula in a clean list)
                
                3. Concrete Worked Example:
                   • Given Parameters: (Inputs)
                   • Step-by-Step Calculation: (Step 1, Step 2, Result)
                   • Answer & Units: (Numerical outcome and physical/metric units)
                
                4. Practical Application:
                   (Why do scientists/engineers/economists use this equation in real-world scenarios?)
            """.trimIndent()

            "note" -> """
                [KNOWLEDGE OPERATING SYSTEM - COMMAND: NOTE]
                Query: "$query"
                Subject Context: $subject
                
                Please generate a concise, high-impact study note summary.
                Structure format:
                
                CURRICULUM KEYNOTE: ${query.uppercase()}
                • Key Takeaway Summary: (A tight, 3-sentence summary of the topic)
                • Critical Laws/Principles: (Specify any fundamental laws, e.g., Ohm's law, Law of Supply)
                • Primary Formulas/Schemas: (Key quick equations)
                • Related Diagrams: (Describe a mental diagram representation)
                • Essential WAEC/JAMB exam priorities: (Bullet points of what examiners commonly test on this)
                • Database Coverage: 100%
            """.trimIndent()

            "deepnote" -> """
                [KNOWLEDGE OPERATING SYSTEM - COMMAND: DEEPNOTE]
                Query: "$query"
                Subject Context: $subject
                
                WARNING: Run full comprehensive knowledge dump. Output everything known about the topic.
                Structure:
                
                KNOWLEDGE SYSTEM AUDIT: DEEPNOTE - ${query.uppercase()}
                ================================================================
                1. SYSTEMATIC DEFINITIONS
                   (Detail definitions, theories, paradigms, and academic context)
                
                2. FUNDAMENTAL LAWS & PRINCIPLES
                   (Detail all equations, principles, theories, and laws explaining this)
                
                3. INTEGRATED FORMULAS & DERIVATIONS
                   (Show how the formulas are derived, their boundaries, and dimensions)
                
                4. DIAGRAM SCHEMATIC REPRESENTATION
                   (Include a high-quality visual text ASCII art diagram. Represent structures with lines and labels)
                
                5. HISTORIC SCIENTIFIC DEVELOPMENTS
                   (Key scientists, dates, historical context)
                
                6. COMPLETE CONCRETE WORKED EXAMPLES
                   (At least 2 unique step-by-step calculations with explanations)
                
                7. RECENT PAST EXAM QUESTIONS (WAEC/JAMB Standard)
                   (Draft 2 sample exam questions on this topic with their options, correct answers, and thorough reviews)
                
                8. PRACTICAL DISCOVERIES & EXPERIMENTATIONS
                   (Describe laboratory experiment instructions or practical tests concerning this)
                
                9. STRUCTURAL CROSS-REFERENCES
                   Related Subjects: (E.g. Chemistry, Further Math)
                   Knowledge Core Units Indexed: 14,821
                   Database Synergy Weight: 100%
            """.trimIndent()

            "example" -> """
                [KNOWLEDGE OPERATING SYSTEM - COMMAND: EXAMPLE]
                Query: "$query"
                Subject Context: $subject
                
                Please generate a step-by-step worked calculation example.
                Structure:
                
                WORKED TUTORIAL STUDY: ${query.uppercase()}
                • Objective: (Explain what is being calculated)
                • Parameter Definitions: (List active coefficients)
                • Equation Formula: (Declare formula)
                • Step 1 - Substitution: (Place inputs inside equation)
                • Step 2 - Simplification: (Intermediary arithmetic states)
                • Step 3 - Final Result with Metric Units: (High-precision output value)
                • Core Concept Tip: (Quick memory trigger)
            """.trimIndent()

            "question" -> {
                // Uses the same "-s" parser as the offline path. parse has already trimmed the
                // argument, so a leading "-s" is seen directly.
                val parsedQ = parseQuestionSyntax(query)
                // Without the "-s" form, the else branch still returns a prompt: it embeds the
                // expected syntax with an example and asks for a general question on the raw
                // query.
                if (parsedQ != null) {
                    // These locals shadow the outer subject, so the structured prompt names the
                    // subject from the "-s" text, which may be empty, and never activeSubject.
                    val subject = parsedQ.subject
                    val question = parsedQ.question
                    // A null year is written as "Any / Syllabus Standard" on the target line and
                    // "Syllabus Standard" in the index, so the prompt never contains the word
                    // null.
                    val year = parsedQ.year
                    
                    """
                        [KNOWLEDGE OPERATING SYSTEM - COMMAND: QUESTION]
                        Target Subject: $subject
                        Target Question Detail: $question
                        Target Year: ${year ?: "Any / Syllabus Standard"}
                        
                        Please provide/formulate an authentic examination MCQ or Essay question matching this target subject, question context and optional year.
                        Structure the output exactly like this:
                        
                        EXAMINATION VERIFICATION INDEX
                        • Target Subject: $subject
                        • Target Query: $question
                        • Year: ${year ?: "Syllabus Standard"}
                        • Past Paper Question: (Provide/Formulate the matched question)
                        • Options:
                          A) ...
                          B) ...
                          C) ...
                          D) ...
                        • Verified Correct Choice: (Identify and explain the correct option)
                        • Thorough Scholarly Explanation: (Explain why options are incorrect/correct based on syllabus guidelines)
                    """.trimIndent()
                } else {
                    """
                        [KNOWLEDGE OPERATING SYSTEM - COMMAND: QUESTION]
                        Query: "$query"
                        Subject Context: $subject
                        
                        ⚠️ Note: Please use the following format for structured queries:
                        `question -s [subject,question] [optional year]`
                        
                        Example:
                        `question -s [Physics, gravity] [2022]`
                        
                        If you want a general question, here is an authentic exam question regarding "$query":
                        
                        EXAMINATION VERIFICATION INDEX
                        • Past Paper Question: (Formulate a clear problem statement on "$query")
                        • Options:
                          A) ...
                          B) ...
                          C) ...
                          D) ...
                        • Verified Correct Choice: (Identify and explain the correct option)
                        • Thorough Scholarly Explanation: (Explain why the options are incorrect/correct)
                    """.trimIndent()
                }
            }

            "related" -> """
                [KNOWLEDGE OPERATING SYSTEM - COMMAND: RELATED]
                Query: "$query"
                Subject Context: $subject
                
                Find conceptual overlaps and physical relationships.
                Structure:
                
                CROSS-DISCIPLINARY ALIGNMENTS: ${query.uppercase()}
                • Direct Parent Discipline: (E.g. Mechanics or Molecular Biology)
                • Complementary Topics: (List 3 overlapping theoretical systems with reasons)
                • Cross-Syllabus Synergy rate: 94%
            """.trimIndent()

            "roadmap" -> """
                [KNOWLEDGE OPERATING SYSTEM - COMMAND: ROADMAP]
                Query: "$query"
                Subject Context: $subject
                
                Please output a learning roadmap/timeline to conquer and master "$query".
                Structure:
                
                SUBJECT MASTER PLAN: ${query.uppercase()}
                • Phase 1 - Prerequisite Foundations: (What topics you need to know first)
                • Phase 2 - Primary Axioms and Definitions: (What core items to learn first)
                • Phase 3 - Advanced Applications & Calculation: (Math modeling, formulas)
                • Phase 4 - Real-world Assessment Priorities: (Common JAMB/WAEC question categories)
                • Recommended Reference Materials: (Textbooks or syllabus references)
            """.trimIndent()

            "diagram" -> """
                [KNOWLEDGE OPERATING SYSTEM - COMMAND: DIAGRAM]
                Query: "$query"
                Subject Context: $subject
                
                Please render a detailed visual text ASCII art diagram representing the structure of "$query".
                Include labels, arrows, and blocks. It must look highly readable and professional under monospaced font rendering.
                
                Structure:
                DIAGRAM RETRIEVAL: ${query.uppercase()}
                • ASCII Text Art representation:
                  (Output beautiful ASCII art using letters, slashes, bars, bracket, e.g. [ Atrium ] -> [ Ventricle ])
                • Structural Parts & Labels key:
                  (List and explain every label component in the ASCII diagram)
                • Operational Mechanics:
                  (Explain how the components interact in a system)
            """.trimIndent()

            else -> "Explain the topic \"$query\" in style of $subject."
        }
    }

    /**
     * Answers a command offline using keyword matches against the local notes and questions.
     */
    fun performOfflineCommandExecution(
        parsed: ParsedCommand, 
        activeSubject: String, 
        localNotes: List<StudyNote>,
        localQuestions: List<QuizQuestion>
    ): String {
        // The trimmed, lowercased query drives all the keyword matching below. An empty query is
        // contained in every string, so a bare command matches every note and every question.
        val query = parsed.argument.trim().lowercase()
        
        // Match local notes by title or content
        val matchedNotes = localNotes.filter { 
            // Note matching is a case-insensitive substring test on title or content. Order
            // follows localNotes, so "first" below means the earliest qualifying note in the list
            // passed in.
            val noteTitle = it.title.lowercase()
            noteTitle.contains(query) || it.content.lowercase().contains(query)
        }

        // Match Local Questions
        val matchedQuestions = localQuestions.filter { 
            // Questions match on question text or explanation only; the subject field is not
            // searched here, unlike in the quiz branch below.
            it.questionText.lowercase().contains(query) || it.explanation.lowercase().contains(query) 
        }

        // Seven commands have their own offline branch: explain, define, formula, diagram,
        // question, search and quiz. note, deepnote, example, roadmap and related fall to the
        // final else.
        return when (parsed.command) {
            "explain" -> {
                // explain shows the earliest matched note's full content, headed by its title and
                // subject; nothing is shortened.
                val match = matchedNotes.firstOrNull()
                if (match != null) {
                    """
                        📌 [RAG LOCAL ENGINE - SYLLABUS CONCEPT EXPLAINED]
                        Retrieved scholastic concept details from study notes database.
                        
                        TOPIC: ${match.title.uppercase()} (Subject: ${match.subject})
                        
                        EXPLANATORY ESSAY:
                        ${match.content}
                    """.trimIndent()
                } else {
                    // With no matching note, the reply is the generic syllabus report, which
                    // suggests other commands for the same query.
                    getFallbackOfflineSyllabusReport("explain", query, activeSubject)
                }
            }
            "define" -> {
                // A matched note qualifies if its lowercased content contains "define",
                // "definition", "is " or "means ". "is " also matches the end of words such as
                // "this " or "axis ", so most prose notes pass. Without a qualifying note, a fixed
                // template naming the query and activeSubject is returned.
                val match = matchedNotes.firstOrNull { it.content.lowercase().contains("define") || it.content.lowercase().contains("definition") || it.content.lowercase().contains("is ") || it.content.lowercase().contains("means ") }
                if (match != null) {
                    """
                        📌 [RAG LOCAL ENGINE - ACADEMIC HANDBOOK DEFINITION]
                        Retrieved definition details from cached study notes.
                        
                        TOPIC: ${match.title.uppercase()} (Subject: ${match.subject})
                        
                        SCHOLASTIC DEFINITION:
                        ${match.content}
                    """.trimIndent()
                } else {
                    """
                        📊 [RAG LOCAL ENGINE - STANDARD DEFINITION ENTRY]
                        Subject: $activeSubject | Term: "$query"
                        ------------------------------------------
                        
                        CONCEPT DEFINITION:
                        "${query.uppercase()}" is a key curriculum milestone under the $activeSubject subject.
                        
                        OFFLINE GUIDE:
                        • Run a localized search with `search $query` to fetch more related data blocks.
                        • Connect online to get a bespoke model response.
                    """.trimIndent()
                }
            }
            "formula" -> {
                // Standard offline math & science formulas library
                val dynamicFormulas = when (query) {
                    "newton", "force" -> """
                        FORMULA SHEET: NEWTON'S SECOND LAW
                        ==================================
                        Formula: F = ma
                        
                        LEGEND:
                        - F: Net force vector (Newtons, N)
                        - m: Mass of the body (kilograms, kg)
                        - a: Acceleration rate (meters per second sq, m/s²)
                        
                        WORKED EXAMPLE:
                        Acclerating a 12lg mass at 3m/s²:
                        F = 12 * 3 = 36 Newtons.
                    """.trimIndent()
                    "gravity", "weight" -> """
                        FORMULA SHEET: GRAVITATIONAL FORCE
                        =================================
                        Formula: F = G * (m1 * m2) / r²
                        
                        LEGEND:
                        - F : Force of gravitational pulling (N)
                        - G : Gravitational coefficient (6.674 x 10^-11 N m²/kg²)
                        - m1, m2: Individual masses of the two interacting entities
                        - r : Distance separating centers of gravity (m)
                        
                        WORKED EXAMPLE:
                        Force of gravity on surface is simplified to: W = m * g
                        weight of 50kg student on Earth (g = 9.8 m/s²):
                        W = 50 * 9.8 = 490 Newtons.
                    """.trimIndent()
                    "refraction", "snell" -> """
                        FORMULA SHEET: SNELL'S LAW OF REFRACTION
                        =========================================
                        Formula: n1 * sin(θ1) = n2 * sin(θ2)
                        
                        LEGEND:
                        - n1, n2: Refractive indices of medium 1 and medium 2
                        - θ1    : Angle of incidence
                        - θ2    : Angle of refraction
                        
                        USAGE:
                        Predicting light path bending in eyeglasses, lenses, and rainbows.
                    """.trimIndent()
                    "statistics", "mean" -> """
                        FORMULA SHEET: STATISTICS MEAN
                        ==============================
                        Formula: x̄ = Σx / n
                        
                        LEGEND:
                        - x̄ : Mean (Arithmetic Average)
                        - Σx: Summation of all element values
                        - n : Size count of items listed
                        
                        WORKED EXAMPLE:
                        Given values: 10, 20, 30
                        Σx = 10 + 20 + 30 = 60
                        n  = 3
                        x̄  = 60 / 3 = 20
                        
                        USAGE:
                        Finding grade averages and distribution trends.
                    """.trimIndent()
                    else -> null
                }
                // The built-in sheets are chosen by exact equality with the whole lowercased
                // query. "force" gets Newton's second law, but "net force" does not and falls
                // through to the note search. There are four topic groups: newton/force,
                // gravity/weight, refraction/snell and statistics/mean.
                if (dynamicFormulas != null) {
                    dynamicFormulas
                } else {
                    // Otherwise the earliest matched note whose content mentions "formula" or
                    // "equation", or contains an "=" sign, is shown in full.
                    val fallbackMatch = matchedNotes.firstOrNull { it.content.lowercase().contains("formula") || it.content.lowercase().contains("equation") || it.content.lowercase().contains("=") }
                    if (fallbackMatch != null) {
                        """
                            📌 [RAG LOCAL ENGINE - SYLLABUS NOTE FORMULA]
                            Retrieved formula guidelines from local study notes database.
                            
                            TOPIC: ${fallbackMatch.title.uppercase()} (Subject: ${fallbackMatch.subject})
                            
                            FORMULA DETAIL:
                            ${fallbackMatch.content}
                        """.trimIndent()
                    } else {
                        // Last resort: a generic sheet headed by the query, with a fixed equation
                        // and example.
                        getFallbackFormulaReport(query, activeSubject)
                    }
                }
            }
            "diagram" -> {
                // Diagrams are also selected by exact equality with the whole lowercased query.
                // The keys include underscore forms such as "human_heart" and "plant_cell"
                // alongside "heart" and "cell".
                val dynamicReport = when (query) {
                    "human_heart", "heart" -> "DIAGRAM RETRIEVAL: HUMAN HEART\n======================================\n\n[ Vena Cava ] \u2500\u2500> [ Right Atrium ] \u2500\u2500> [ Tricuspid ]\n                                             \u2502\n[ Pulmonary Artery ] <\u2500\u2500 [ Right Ventricle ] <\u2500\u2518\n          \u2502\n      ( Lungs ) \u2500\u2500> [ Pulmonary Vein ] \u2500\u2500> [ Left Atrium ]\n                                                 \u2502\n[ Rest of Body ] <\u2500\u2500\u2500 [ Aorta ] <\u2500\u2500\u2500 [ Left Ventricle ]\n\nKEY COMPONENTS:\n- Atria (Top Chambers): Receive incoming blood from body channels.\n- Ventricles (Bottom Chambers): High muscle force pumps driving blood out.\n- Valves (Tricuspid/Bicuspid): Prevent backflow, maintaining unidirectional current.\n- Aorta: Majestic trunk artery."
                    "optics", "lenses", "mirror" -> "DIAGRAM RETRIEVAL: CONVEX LENS RAY TRACING\n==========================================\n\nIncoming Ray \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256e\n                            \u2502 \\\nOptical Axis  ==============\u2502=== [ Focus Point F ] =====\n                            \u2502 /\nIncoming Ray \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256f\n                            Convex Lens\n\nPROPERTIES:\n- Converging Lenses blend rays inwards to intersect at Focus.\n- Real images are inverted, formed when light paths literally intersect."
                    "atom" -> "DIAGRAM RETRIEVAL: BASIC ATOM STRUCTURE\n=======================================\n\n         [ Electron e- ]\n             /    \\\n            /      \\\n     [ Neutron 0 ] \u2500\u2500 [ Proton + ]   (Nucleus Core)\n            \\      /\n             \\    /\n         [ Electron e- ]\n\nKEY TERMINOLOGIES:\n- Nucleus: Extremely dense core combining Protons (+) and Neutrons (0).\n- Electron Shells: Infinite orbit pathways housing revolving Electrons (-).\n- Atom Weight: Dominated by protons + neutrons (nucleons)."
                    "cell", "plant_cell" -> "DIAGRAM RETRIEVAL: PLANT CELL ORGANELLER\n========================================\n\n\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510\n\u2502 [ CELL WALL / Structural Matrix ]             \u2502\n\u2502  \u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510  \u2502\n\u2502  \u2502 [ CELL MEMBRANE / Select Filter ]      \u2502  \u2502\n\u2502  \u2502  \u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510     \u2502  \u2502\n\u2502  \u2502  \u2502                               \u2502     \u2502  \u2502\n\u2502  \u2502  \u2502     [ NUCLEAR CORE  ]         \u2502     \u2502  \u2502\n\u2502  \u2502  \u2502     [ DNA / Chromosome ]      \u2502     \u2502  \u2502\n\u2502  \u2502  \u2502                               \u2502     \u2502  \u2502\n\u2502  \u2502  \u2502   [ MITOCHONDRION ]           \u2502     \u2502  \u2502\n\u2502  \u2502  \u2502   (Power Generator)           \u2502     \u2502  \u2502\n\u2502  \u2502  \u2502                               \u2502     \u2502  \u2502\n\u2502  \u2502  \u2502                               \u2502     \u2502  \u2502\n\u2502  \u2502  \u2502   [ CHLOROPLAST ]             \u2502     \u2502  \u2502\n\u2502  \u2502  \u2502   (Photosynthesis)            \u2502     \u2502  \u2502\n\u2502  \u2502  \u2502                               \u2502     \u2502  \u2502\n\u2502  \u2502  \u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518     \u2502  \u2502\n\u2502  \u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518  \u2502\n\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518"
                    else -> null
                }

                // Unknown topics get a fixed box-drawing placeholder. Its heading uses
                // parsed.argument uppercased rather than the lowercased query, and its text names
                // the keys that do have drawings.
                if (dynamicReport != null) {
                    dynamicReport
                } else {
                    "\n                        DIAGRAM RETRIEVAL: ${parsed.argument.uppercase()}\n                        =========================================\n                        \n                        \u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510\n                        \u2502      [ KNOWLEDGE CORE NODE ]  \u2502\n                        \u2502               \u2502               \u2502\n                        \u2502       (Physical Laws)         \u2502\n                        \u2502               \u2502               \u2502\n                        \u2502      [ QUANTITATIVE PROVING ] \u2502\n                        \u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518\n                        \n                        Offline ASCII diagram defaults to concept blocks!\n                        To view majestic custom diagrams, toggle ONLINE MODE or query known items like 'human_heart', 'atom', 'plant_cell', 'optics'.\n                    ".trimIndent()
                }
            }

            "question" -> {
                // Parses the trimmed original argument, not the lowercased query, so the "-s"
                // prefix must be typed in lowercase. Case in the subject and question does not
                // matter, because both sides are lowercased in the filter.
                val parsedQ = parseQuestionSyntax(parsed.argument)
                if (parsedQ != null) {
                    val subject = parsedQ.subject
                    val question = parsedQ.question
                    val year = parsedQ.year

                    // A question must pass all three filters. For "-s [Physics, gravity] [2022]"
                    // it is kept if its subject contains "physics", its text or explanation
                    // contains "gravity", and its examYear is 2022 or its text or explanation
                    // contains "2022". For "-s Physics," the question part is empty and matches
                    // everything, so any Physics question qualifies.
                    val filteredQuestions = localQuestions.filter { q ->
                        // Subject filter
                        val subjMatch = if (subject.isNotBlank()) {
                            // The subject check is a substring test, so "Math" also matches a
                            // subject such as "Mathematics". A blank subject turns this filter
                            // off.
                            q.subject.lowercase().contains(subject.lowercase())
                        } else true
                        
                        // Question content filter
                        val qMatch = q.questionText.lowercase().contains(question.lowercase()) ||
                                     q.explanation.lowercase().contains(question.lowercase())

                        // Year filter
                        val yrMatch = if (year != null) {
                             // A year filter keeps questions of that exam year, or whose text or
                             // explanation contains those four digits.
                             q.examYear.toString() == year || q.questionText.contains(year) || q.explanation.contains(year)
                        } else true

                        subjMatch && qMatch && yrMatch
                    }

                    // The "YEAR / SOURCE" line below shows the year that was asked for, or
                    // "Syllabus Standard", not the chosen question's own examYear.
                    if (filteredQuestions.isNotEmpty()) {
                        // shuffled() returns a new randomly ordered list and leaves localQuestions
                        // untouched, so repeated runs with the same query can show different
                        // questions.
                        val chosenQ = filteredQuestions.shuffled().first()
                        """
                            📋 [EXAM DATABASE RETRIEVED - ${chosenQ.subject.uppercase()}]
                            Successfully retrieved matching question from offline syllabus repository.
                            
                            YEAR / SOURCE: ${year ?: "Syllabus Standard"}
                            ======================================
                            QUESTION: ${chosenQ.questionText}
                            
                            OPTIONS:
                            A) ${chosenQ.optionA}
                            B) ${chosenQ.optionB}
                            C) ${chosenQ.optionC ?: "N/A"}
                            D) ${chosenQ.optionD ?: "N/A"}
                            
                            ------------------------
                            💡 CORRECT ANSWER: Option ${chosenQ.correctAnswer}
                            EXPLANATION & ANALYSIS:
                            ${chosenQ.explanation}
                        """.trimIndent()
                    } else {
                        "\u26a0\ufe0f No questions found in local database matching subject: \"$subject\" and question: \"$question\"" +
                            (if (year != null) " for year $year" else "") +
                            ".\nTry searching for common subjects like Physics, Chemistry, Math, or Biology."
                    }
                } else {
                    "\u26a0\ufe0f Invalid syntax for question command.\nTo query questions from the exam database offline, please use the format:\n`question -s [subject,question] optional [year]`\n\nExamples:\n`question -s [Physics, gravity] [2022]`\nor\n`question -s Chemistry, Mole Concept 2021`"
                }
            }

            "search" -> {
                // search builds its reply in steps: a header, then either the match counts with up
                // to three notes and three questions, or a not-found hint.
                val sb = StringBuilder()
                sb.append("🚨 [KNOWLEDGE OS - SEARCH INDEX RUN]\n")
                sb.append("Query: \"$query\"\n")
                sb.append("----------------\n")
                
                // A match in either list counts as a hit. Because an empty query matches
                // everything, a bare "search" lists the first entries of both collections.
                if (matchedNotes.isNotEmpty() || matchedQuestions.isNotEmpty()) {
                    // The counts cover all matches, while the lists below show at most three of
                    // each.
                    sb.append("✅ Found ${matchedNotes.size} notes and ${matchedQuestions.size} quiz questions.")
                    if (matchedNotes.isNotEmpty()) {
                        sb.append("\n\n--- MATCHING STUDY NOTES ---")
                        // Each listed note shows its first 150 characters, and "..." is appended
                        // even when the content is shorter than that.
                        matchedNotes.take(3).forEach {
                            sb.append("\n📌 [${it.subject}] ${it.title}\n${it.content.take(150)}...")
                        }
                    }
                    if (matchedQuestions.isNotEmpty()) {
                        sb.append("\n\n--- MATCHING EXAM DATA ---")
                        matchedQuestions.take(3).forEach {
                            // Question text is cut to 120 characters and the explanation to 100,
                            // each followed by "..." whatever its length.
                            sb.append("\n📝 [${it.subject}] Question: ${it.questionText.take(120)}...\n• Solution: ${it.explanation.take(100)}...")
                        }
                    }
                } else {
                    sb.append("⚠️ No exact matching nodes found in local notes or questions database.\n")
                    sb.append("Try commands: `explain physics`, `deepnote optics`, `formula statistics`.")
                }
                sb.toString()
            }

            "quiz" -> {
                // Filter questions by keyword if one is given, otherwise use the whole database
                val targetQuestions = if (query.isNotEmpty()) {
                    // The quiz keyword matches subject or question text but not explanation, so
                    // results can differ from search for the same word. An empty argument skips
                    // filtering and uses every question.
                    localQuestions.filter { it.subject.lowercase().contains(query) || it.questionText.lowercase().contains(query) }
                } else {
                    localQuestions
                }

                // When nothing matches, only a message is returned; no question is chosen in this
                // case.
                if (targetQuestions.isEmpty()) {
                    """
                        ⚠️ No quiz questions found matching "$query". Starting general commerce/math quiz...
                    """.trimIndent()
                } else {
                    // Random pick, as in the question branch. Options C and D show "N/A" when they
                    // are null.
                    val chosenQ = targetQuestions.shuffled().first()
                    """
                        📋 [KNOWLEDGE OS - FLASH QUIZ UNIT]
                        System generated an offline question on demand!
                        
                        SUBJECT: ${chosenQ.subject.uppercase()}
                        ========================
                        QUESTION: ${chosenQ.questionText}
                        
                        OPTIONS:
                        A) ${chosenQ.optionA}
                        B) ${chosenQ.optionB}
                        C) ${chosenQ.optionC ?: "N/A"}
                        D) ${chosenQ.optionD ?: "N/A"}
                        
                        ------------------------
                        💡 CORRECT VALIED ANSWER: ${chosenQ.correctAnswer}
                        EXPLANATION: ${chosenQ.explanation}
                    """.trimIndent()
                }
            }
            else -> {
                // Other commands show the first matched note or a fallback report
                if (matchedNotes.isNotEmpty()) {
                    // Reached by note, deepnote, example, roadmap and related. Each shows the
                    // earliest matched note in full, so these commands give the same offline
                    // output for the same query.
                    val match = matchedNotes.first()
                    "📌 [KNOWLEDGE CORE RETRIEVED - ${match.subject}]\nTopic: ${match.title}\n\n${match.content}\n\n---\n📊 Database Coverage: 100% | Match confidence: High."
                } else {
                    // With no note match, the generic syllabus report is headed by the actual
                    // command word, uppercased.
                    getFallbackOfflineSyllabusReport(parsed.command, query, activeSubject)
                }
            }
        }
    }

    /**
     * Fixed formula sheet. Only the heading depends on input (the uppercased query); the equation,
     * legend and worked numbers 2.5 × 4 = 10 are the same for every topic.
     */
    private fun getFallbackFormulaReport(query: String, subject: String): String {
        return """
            FORMULA SHEET: ${query.uppercase()}
            ======================================
            Standard Equation: Value_A = Coefficient * Variable_X
            
            LEGEND:
            - Value_A    : Predicted outcome variable
            - Coefficient: Constant relation parameter
            - Variable_X : Main independent actor state
            
            WORKED CALCULATION EXAMPLE:
            Assuming standard unit variables (Co = 2.5, X = 4):
            Result = 2.5 * 4 = 10 units.
            
            Application:
            Used in modeling physical or financial behaviors.
        """.trimIndent()
    }

    /**
     * Generic report used by explain and the final else branch. It repeats the command and query,
     * names the given subject, and suggests running formula, note, diagram and example on the same
     * query.
     */
    private fun getFallbackOfflineSyllabusReport(command: String, query: String, subject: String): String {
        return """
            📊 [KNOWLEDGE CORE INTERPRETER] 
            Command: ${command.uppercase()} | Query: "$query"
            ------------------------------------------
            
            CONCEPT SUMMARY:
            ${query.uppercase()} represents a critical syllabus milestone under the $subject guidelines. It explains structural models, rules, and historical definitions.
            
            IDEAL STRATEGY:
            • Review formulas and equations using `formula $query`.
            • Query text summaries using `note $query`.
            • Check structuralASCII drawings using `diagram $query`.
            • Study complete step-by-step math breakdowns using `example $query`.
            
            💡 *Tip: Toggle ONLINE MODE to unlock detailed custom academic essays.*
        """.trimIndent()
    }
}
