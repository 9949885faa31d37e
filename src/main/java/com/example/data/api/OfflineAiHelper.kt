/*
 * Answers tutoring requests on the device. Explanation turns are classified first: casual ones get
 * a status reply. Turns with retrieved context build a prompt for the local model and stream its
 * output, and the rest get a keyword-matched handbook text. Every early exit or failure on the
 * model path emits a fixed sentence whose start isFailureOutput and failureReason match, so those
 * texts must change together. Notes, quizzes and flashcards come from fixed pools picked by
 * substring tests on topic and subject, run on the IO dispatcher. The two parsers turn
 * "[START]"-delimited tagged text into quiz questions and cards.
 */
package com.example.data.api

import android.content.Context
import android.util.Log
import com.example.data.model.ChatMessage
import com.example.data.model.Flashcard
import com.example.data.model.QuizQuestion
import com.example.util.LiteRTPromptBudget
import com.example.util.MathGenerationSafeguard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/**
 * FULLY OFFLINE AI HELPER CLASS
 * Implements local curriculum knowledge base.
 */
class OfflineAiHelper {
    /**
     * The catch block in streamExplanation emits this same sentence as its own literal rather than
     * through this constant. isFailureOutput compares against the constant by exact equality after
     * trimming, so the literal and the constant have to stay identical for that reply to count as
     * a failure.
     */
    companion object {
        /** User-facing text for a reply that could not be completed. */
        const val SAFE_FAILURE_MESSAGE =
            "Offline AI could not complete that reply. Please retry."
    }

    /** Detects backend-generated error text. */
    internal fun isFailureOutput(text: String): Boolean {
        // Trimming first means a leading space or newline from a streamed chunk does not stop a
        // prefix from matching. It also means trailing whitespace does not break the exact
        // comparison with SAFE_FAILURE_MESSAGE.
        val normalized = text.trim()
        // Each test is case-insensitive and anchored at the start. Text that only contains a
        // failure sentence after some real answer, such as "Sure. Offline AI is not ready",
        // returns false. The not-ready and could-not-initialize texts are the ones
        // streamExplanation emits before any model output, and the empty-response text is the one
        // explainConcept returns for a blank result.
        return normalized.startsWith("Offline AI is not ready", ignoreCase = true) ||
            normalized.startsWith("Offline AI could not initialize", ignoreCase = true) ||
            normalized.startsWith("Offline AI stopped safely", ignoreCase = true) ||
            normalized.startsWith("Offline AI could not recover", ignoreCase = true) ||
            normalized.startsWith("LiteRT-LM returned an empty response", ignoreCase = true) ||
            normalized == SAFE_FAILURE_MESSAGE
    }

    /**
     * Converts known backend failures to safe reason tokens.
     */
    internal fun failureReason(text: String): String {
        // Callers should gate this with isFailureOutput, because any text that matches none of the
        // prefixes, including an ordinary answer, comes back as "generation_failed".
        val normalized = text.trim()
        // Branches are tried in order and the first matching prefix wins. SAFE_FAILURE_MESSAGE
        // starts with "Offline AI could not complete", which matches none of them, so it falls
        // through to "generation_failed".
        return when {
            normalized.startsWith("Offline AI is not ready", ignoreCase = true) -> "model_not_ready"
            normalized.startsWith("Offline AI could not initialize", ignoreCase = true) -> "model_initialization_failed"
            normalized.startsWith("Offline AI stopped safely", ignoreCase = true) -> "native_inference_failed"
            normalized.startsWith("Offline AI could not recover", ignoreCase = true) -> "native_recovery_failed"
            normalized.startsWith("LiteRT-LM returned an empty response", ignoreCase = true) -> "empty_response"
            else -> "generation_failed"
        }
    }

    /**
     * Bounds retrieval context to its first [maxWords] words.
     */
    private fun pruneRagContext(rawContext: String?, maxWords: Int = 520): String? {
        // Null, empty or whitespace-only input yields null rather than "". Callers rely on
        // isNullOrBlank on the result to skip the evidence section entirely.
        if (rawContext.isNullOrBlank()) return null
        // Words are the pieces between runs of whitespace, so tabs and line breaks separate words
        // just like spaces.
        val words = rawContext.split(Regex("\\s+"))
        // Short input is returned trimmed but otherwise as given, keeping its original line
        // breaks. Only the truncating path rebuilds the text with single spaces.
        if (words.size <= maxWords) return rawContext.trim()
        // Example: a 600-word passage with maxWords 520 keeps words 1 to 520, joined by single
        // spaces, and then "..." marks that the rest was cut.
        return words.take(maxWords).joinToString(" ") + "..."
    }

    /** Collapses whitespace and limits a prompt component to [maxChars] characters. */
    private fun clipPromptText(value: String, maxChars: Int): String {
        // Every whitespace run, including newlines, becomes one space before the length test.
        // Multi-line evidence or memory therefore ends up on one line inside the prompt.
        val clean = value.replace(Regex("\\s+"), " ").trim()
        // The limit counts characters after collapsing. Example: a 130-character subject with
        // maxChars 100 keeps the first 100 characters, drops trailing spaces and appends "...".
        // The result can therefore be up to three characters longer than maxChars.
        return if (clean.length <= maxChars) clean else clean.take(maxChars).trimEnd() + "..."
    }

    /**
     * Writes into the caller's collector instead of returning its own flow, so everything it emits
     * becomes part of explainConceptStreaming's flow. Steps run in a fixed order: check the model
     * file, load the engine if needed, build the prompt, stream the output, then optionally add
     * the analysis fallback. Every early exit emits exactly one sentence that isFailureOutput
     * recognises and then returns.
     */
    private suspend fun streamExplanation(
        collector: FlowCollector<String>,
        context: Context,
        retrievedContext: String,
        concept: String,
        history: List<ChatMessage>,
        subject: String,
        relevantMemory: String?
    ) {
        // The file check comes before any engine work, so a missing model never triggers an
        // initialisation attempt. In that case the user only gets the import instruction.
        if (!LiteRTModelManager.isModelFilePresent(context)) {
            collector.emit("Offline AI is not ready. Import a compatible .litertlm model from AI Tutor → Settings → Import Model.")
            return
        }

        // The engine is loaded lazily on the first context-backed question. This matches the
        // status line buildSoftBridgeReply gives when a model file exists but the engine is not
        // yet loaded.
        if (!LiteRTModelManager.isEngineLoaded(context)) {
            val initialized = LiteRTModelManager.initializeEngine(context)
            // initializeEngine reports failure through its Boolean result. On false nothing is
            // sent to the model and only the initialisation message is emitted.
            if (!initialized) {
                collector.emit("Offline AI could not initialize the imported LiteRT-LM model. Please retry or import a compatible .litertlm file.")
                return
            }
        }

        // The try covers prompt assembly, streaming and the fallback. Any Throwable raised in
        // those steps is logged and replaced by the fixed retry sentence, and text already emitted
        // before the throw stays with the collector.
        try {
            // Evidence is bounded twice: first to 520 words here, then to 3000 characters when it
            // is appended. Whichever limit is reached first decides how much the model sees.
            val effectiveRetrieved = pruneRagContext(retrievedContext, 520)
            // One analysis of the question drives three later decisions: whether the multi-step
            // instruction is added, which verification text is appended, and which fallback
            // explanation may follow failed output.
            val mathAnalysis = MathGenerationSafeguard.analyze(concept)
            // The settings are read once per call, so a change made while a reply is streaming
            // applies only from the next question on.
            val settings = LiteRTModelManager.settings.value
            val priorHistory = LiteRTPromptBudget.removeTrailingCurrentTurn(history, concept)
            // Keep the start and the end of the conversation, without repeating a message
            val orderedHistory = (priorHistory.take(3) + priorHistory.takeLast(5)).distinctBy { it.id }
            // Example: with ten prior messages whose ids are 1 to 10, take(3) gives 1 to 3 and
            // takeLast(5) gives 6 to 10, for eight messages in order. With six messages the two
            // slices overlap, and distinctBy leaves ids 1 to 6 once each. The combined list never
            // exceeds eight entries, so take(8) only acts as a bound.
            val recentHistory = orderedHistory.take(8)

            // Each message becomes one line. Sender "user" is labelled "User: " and every other
            // sender value is labelled "Tutor: ". Message text is not clipped here. An empty
            // window gives "", which makes the history section below disappear.
            val compactHistory = if (recentHistory.isNotEmpty()) {
                recentHistory.joinToString(separator = "\n") { msg ->
                    val senderLabel = if (msg.sender == "user") "User: " else "Tutor: "
                    "$senderLabel${msg.text}"
                } + "\n"
            } else {
                ""
            }

            // Sections go in a fixed order: system prompt, fixed tutoring rules, the optional
            // multi-step rule and verification text, subject, evidence, recent conversation,
            // learner memory, and the current question. The prompt ends with "Answer:" so the
            // model's continuation is the reply itself.
            val promptBuilder = StringBuilder()
            promptBuilder.append(settings.systemPrompt).append("\n\n")
            promptBuilder.append(
                "You are an offline textbook tutor. Use TEXTBOOK EVIDENCE as the factual source; do not invent chapter or page citations.\n"
            )
            promptBuilder.append(
                "For a formula question, state the formula clearly, define every symbol, explain the concept in simple words, show one short substitution example, and finish with the textbook source label.\n"
            )
            promptBuilder.append(
                "For a solution question, identify the relevant formula, substitute values, show steps, and state the final answer.\n"
            )
            // The capitalised labels in these rules are how the model tells sections apart. The
            // evidence heading appended further down uses the same TEXTBOOK EVIDENCE wording, so
            // renaming one without the other breaks the link between the rule and its section.
            promptBuilder.append(
                "For arithmetic or subject calculations, use the VERIFIED CALCULATOR TOOL RESULT when present. Treat its result as authoritative; show formula, substitutions, calculation, final value, and units. Never replace a verified tool result with mental arithmetic.\n"
            )
            promptBuilder.append(
                "The calculator supports safe arithmetic, percentages, powers, roots, and approved subject formulas for Mathematics, Physics, Chemistry, Biology, Economics, Accounting, and Geography. If required values or units are ambiguous, ask for clarification instead of guessing.\n"
            )
            promptBuilder.append(
                "If evidence is missing or weak, say so instead of pretending the textbook contains it.\n"
            )
            // The extra instruction is added only when the analysis marks the question as
            // multi-step. Single-step questions get the general rules alone.
            if (mathAnalysis.isMultiStep) {
                promptBuilder.append(
                    "For multi-step mathematics, preserve every equation, variable, bound, radius, and final evaluation. Do not stop after setting up the method. Check the result before answering.\n"
                )
            }
            // Verification text is appended as given, without clipping, and only when it is
            // non-null and not blank.
            mathAnalysis.verification?.takeIf { it.isNotBlank() }?.let {
                promptBuilder.append(it).append("\n")
            }
            // The subject is clipped to 100 characters with whitespace collapsed, so an unusually
            // long subject label cannot crowd out the evidence.
            promptBuilder.append("Subject: ").append(clipPromptText(subject, 100)).append("\n")
            
            // The evidence section and its heading are omitted together when pruning left nothing.
            // From explainConceptStreaming this branch is always taken, because that caller only
            // comes here with non-blank context.
            if (!effectiveRetrieved.isNullOrBlank()) {
                promptBuilder.append("TEXTBOOK EVIDENCE:\n")
                promptBuilder.append(clipPromptText(effectiveRetrieved, 3000)).append("\n")
            }
            
            // The heading appears only when at least one earlier message survived the history
            // window.
            if (compactHistory.isNotBlank()) {
                promptBuilder.append("Recent Conversation:\n").append(compactHistory).append("\n")
            }
            
            // This method clips memory to 900 characters, but explainConceptStreaming has already
            // clipped it to 700, so on that path the 700 limit governs. A missing memory arrives
            // as "", which this test skips.
            if (!relevantMemory.isNullOrBlank()) {
                promptBuilder.append("Relevant Learner Memory (use only when it helps answer the question):\n")
                promptBuilder.append(clipPromptText(relevantMemory, 900)).append("\n\n")
            }
            
            // For a follow-up turn, concept is already rewritten by lastConcreteQuery. Example:
            // the question reaches the model as "What is osmosis? (explain more)", clipped to 1000
            // characters.
            promptBuilder.append("Current Question: ").append(clipPromptText(concept, 1000)).append("\n")
            promptBuilder.append("Answer:")
            
            val localPrompt = promptBuilder.toString()
            // fullResponse receives the whole model output through the collector object, so after
            // streaming it can be checked as one string instead of chunk by chunk.
            val fullResponse = StringBuilder()
            
            // Once the output looks like a failure and a fallback exists, chunks are held back.
            LiteRTModelManager.generateStreaming(localPrompt, null).collect(
                ExplanationStreamCollector(fullResponse, mathAnalysis, this, collector)
            )

            // The fallback is read from the same analysis that shaped the prompt, so a question
            // without a fallback simply ends with whatever the model streamed.
            val fallback = mathAnalysis.fallbackExplanation
            // The fallback follows the text already streamed (failure text held back), and is used
            // only when the analysis supplied one.
            if (fallback != null && isFailureOutput(fullResponse.toString())) {
                // The blank line separates the fallback from any text that was already streamed
                // before it.
                collector.emit("\n\n$fallback")
            }
        } catch (error: Throwable) {
            // The exception goes only to the log. The user sees the fixed sentence instead of the
            // error message.
            Log.e("OfflineAiHelper", "LiteRT-LM streaming failed", error)
            collector.emit("Offline AI could not complete that reply. Please retry.")
        }
    }

    /**
     * Decides the route in explainConceptStreaming. CASUAL gets the status reply, FOLLOW_UP is
     * rewritten against an earlier question, and LESSON is passed on as typed.
     */
    private enum class LessonIntent { CASUAL, FOLLOW_UP, LESSON }

    /**
     * Groups the model manager's states into three buckets so the casual reply can describe
     * readiness without knowing every state.
     */
    private enum class LlmOperationalState { Available, Loading, Unavailable }

    /** Greetings and thanks are casual; short "more/why/again" turns follow up the last question. */
    private fun classifyLessonIntent(concept: String): LessonIntent {
        // Lowercases and trims, then strips trailing "!", ".", "?" and spaces. Example: "Thanks!!
        // " becomes "thanks". Punctuation inside the text is kept, so "hi, there" stays as it is.
        val text = concept.lowercase().trim().trimEnd('!', '.', '?', ' ')
        val casual = listOf("hi", "hello", "hey", "good morning", "good afternoon", "good evening", "thanks", "thank you", "ok", "okay")
        val followUp = listOf("explain more", "more", "why", "how so", "again", "continue", "go on", "what about", "and then", "give an example", "example")
        return when {
            // Because && binds tighter than ||, the length cap applies only to the "starts with
            // phrase and a space" case. Example: "hi there" is 8 characters, within 2 + 12, so it
            // is CASUAL. "hi can you explain osmosis" is longer, so it is not. Empty text is also
            // CASUAL.
            text.isEmpty() || casual.any { text == it || text.startsWith("$it ") && text.length <= it.length + 12 } -> LessonIntent.CASUAL
            // This test runs only when the casual test failed. The text needs at most six
            // space-separated tokens and must equal a phrase or start with it plus a space.
            // Example: "why is the sky blue" has five tokens and starts with "why ", so it counts
            // as FOLLOW_UP and gets paired with an earlier lesson question if one exists.
            text.split(" ").size <= 6 && followUp.any { text == it || text.startsWith("$it ") } -> LessonIntent.FOLLOW_UP
            else -> LessonIntent.LESSON
        }
    }

    /** The latest earlier user question that was a lesson, followed by the follow-up itself. */
    private fun lastConcreteQuery(concept: String, history: List<ChatMessage>): String {
        // Searches backwards for the most recent user message that differs from the current text
        // after trimming and is itself a lesson. Earlier greetings and follow-ups are passed over,
        // so repeated "more" turns keep pointing at the same lesson question.
        val previous = history.lastOrNull { message ->
            message.sender == "user" && message.text.trim() != concept.trim() &&
                classifyLessonIntent(message.text) == LessonIntent.LESSON
        } ?: return concept
        // Example: an earlier "What is osmosis?" and the current "explain more" give "What is
        // osmosis? (explain more)". The original wording is kept in brackets so the model sees
        // what kind of follow-up was asked.
        return "${previous.text.trim()} ($concept)"
    }

    /**
     * Reads the current state value once. Ready maps to Available, Initializing or any Downloading
     * state maps to Loading, and every other state maps to Unavailable. Downloading is matched by
     * type, so its data does not matter here.
     */
    private fun llmOperationalState(): LlmOperationalState = when (LiteRTModelManager.modelState.value) {
        LiteRTModelState.Ready -> LlmOperationalState.Available
        LiteRTModelState.Initializing, is LiteRTModelState.Downloading -> LlmOperationalState.Loading
        else -> LlmOperationalState.Unavailable
    }

    /** A short reply to a casual turn that says what the tutor can do right now. */
    private fun buildSoftBridgeReply(context: Context, state: LlmOperationalState, subject: String): String {
        // Conditions are tried in order. When the state is Unavailable, the file check separates
        // "a model file exists and will load on the first question", which matches the lazy
        // loading in streamExplanation, from "no model file, so answers come from the handbook".
        val tutorLine = when {
            state == LlmOperationalState.Available -> "The offline tutor model is loaded and ready."
            state == LlmOperationalState.Loading -> "The offline tutor model is getting ready."
            LiteRTModelManager.isModelFilePresent(context) -> "The offline tutor model will load with your first question."
            else -> "Answers come from the local handbook until you import a .litertlm model in AI Tutor → Settings."
        }
        // The subject is inserted exactly as given, neither lowercased nor clipped.
        return "Hello! Ask me any $subject question or topic and I will explain it step by step. $tutorLine"
    }

    /**
     * Streams an explanation of [concept] for [subject].
     */
    fun explainConceptStreaming(
        context: Context,
        concept: String,
        subject: String,
        history: List<ChatMessage> = emptyList(),
        retrievedContext: String? = null,
        adaptationPrompt: String? = null,
        relevantMemory: String? = null
    ): Flow<String> = flow {
        // Pruned with the 520-word default. Whether this comes back null or blank decides between
        // the model path and the handbook path below.
        val prunedContext = pruneRagContext(retrievedContext)
        // A null relevantMemory becomes "", so stableMemory is never null, only possibly empty.
        // It reaches only the agentic path.
        val stableMemory = clipPromptText(relevantMemory.orEmpty(), 700)
        // The intent is worked out once from the raw turn and used both for the casual
        // short-circuit and for rewriting follow-ups.
        val lessonIntent = classifyLessonIntent(concept)

        // The casual check runs before the context check, so a greeting never reaches the model or
        // the handbook even when retrieved context is present.
        if (lessonIntent == LessonIntent.CASUAL) {
            emit(buildSoftBridgeReply(context, llmOperationalState(), subject))
            return@flow
        }

        // On this path streamExplanation emits every message, including its failure sentences,
        // directly into this flow's collector.
        if (!prunedContext.isNullOrBlank()) {
            // A follow-up such as "explain more" is answered for the last concrete question.
            streamExplanation(
                collector = this,
                context = context,
                retrievedContext = prunedContext,
                concept = if (lessonIntent == LessonIntent.FOLLOW_UP) {
                    lastConcreteQuery(concept, history)
                } else {
                    concept
                },
                history = history,
                subject = subject,
                relevantMemory = stableMemory
            )
            // Returning here keeps the handbook answer from being added after a context-backed
            // reply or used in its place.
            return@flow
        }

        // Without retrieved context, the local handbook answer is emitted once.
        emit(getOfflineExplanation(concept, subject))
    }

    /**
     * Marks a theory answer against its guide: the rule-based score first, then model feedback
     * when a model is present (see streamTheoryFeedback).
     */
    fun evaluateTheoryAnswerStreaming(
        context: Context,
        question: QuizQuestion,
        studentAnswer: String
    ): Flow<String> = flow {
        // The builder body is a single call, so the flow is cold. Nothing is marked until it is
        // collected, and each new collection runs the call again.
        streamTheoryFeedback(question, studentAnswer, context)
    }

    /**
     * Entry point to ask questions about a specific concept.
     */
    suspend fun explainConcept(
        context: Context,
        concept: String,
        subject: String,
        history: List<ChatMessage> = emptyList(),
        retrievedContext: String? = null,
        isOfflineMode: Boolean = false,
        adaptationPrompt: String? = null
    ): String {
        // Collection happens on the IO dispatcher, so the model work inside the flow does not run
        // on the caller's thread. relevantMemory is not passed on, so it is null here, the memory
        // section is omitted, and no learner memory reaches the prompt from this entry point.
        return withContext(Dispatchers.IO) {
            // Accumulates the streamed reply into one string.
            val sb = StringBuilder()
            // The whole flow is collected before anything is returned. This suspends until the
            // greeting, the handbook text or the full model reply has been produced.
            explainConceptStreaming(
                context = context,
                concept = concept,
                subject = subject,
                history = history,
                retrievedContext = retrievedContext,
                adaptationPrompt = adaptationPrompt
            ).collect { token ->
                sb.append(token)
            }
            // Concatenating chunks keeps their order. Failure sentences emitted by the stream come
            // back as ordinary text, so callers need isFailureOutput to tell them apart from a
            // real answer.
            val generated = sb.toString()
            // A blank result is replaced with a sentence that starts with the empty-response
            // prefix, so isFailureOutput reports it and failureReason maps it to "empty_response".
            if (generated.isBlank()) "LiteRT-LM returned an empty response. Please try again." else generated
        }
    }

    /**
     * Generates a structured short-note document.
     */
    suspend fun generateStudyNotes(
        topic: String,
        subject: String,
        isOfflineMode: Boolean = false
    ): String {
        // The notes come from a fixed set of texts chosen by substring tests, so the result
        // depends only on topic and subject.
        return withContext(Dispatchers.IO) {
            getOfflineStudyNotes(topic, subject)
        }
    }

    /**
     * Generates a simulated practice quiz.
     */
    suspend fun generateAiQuiz(
        subject: String,
        isWaecJambMode: Boolean = false,
        isOfflineMode: Boolean = false
    ): List<QuizQuestion> {
        // Always returns the same five questions. The subject is inserted into the question texts,
        // and the exam flag changes only the label in the first explanation.
        return withContext(Dispatchers.IO) {
            getOfflineQuiz(subject, isWaecJambMode)
        }
    }

    /**
     * Generates customized cards.
     */
    suspend fun generateAiFlashcards(
        topic: String,
        subject: String,
        isOfflineMode: Boolean = false
    ): List<Flashcard> {
        // Cards come from fixed pools chosen by topic and subject, so repeated calls with the same
        // inputs return equal lists.
        return withContext(Dispatchers.IO) {
            getOfflineFlashcards(topic, subject)
        }
    }

    /** A built-in card: isFromTextbook is the opposite of the card's isCustom flag. */
    private fun Flashcard(subject: String, term: String, definition: String, isFromTextbook: Boolean) =
        com.example.data.model.Flashcard(subject = subject, term = term, definition = definition, isCustom = !isFromTextbook)

    // ─────────────────────────────────────────────────────────────
    // PARSERS FOR [START]-DELIMITED BLOCKS
    // ─────────────────────────────────────────────────────────────
    private fun parseQuizQuestions(text: String, subject: String): List<QuizQuestion> {
        // Expects blocks introduced by "[START]", each holding lines tagged "Q:", "A:" to "D:",
        // "CORRECT:" and "EXP:". Untagged lines are ignored. When a tag repeats inside one block,
        // the later line replaces the earlier one.
        val list = mutableListOf<QuizQuestion>()
        // Text before the first marker is also a block. It only becomes a question if it carries
        // the required tags itself.
        val blocks = text.split("[START]")
        for (block in blocks) {
            if (block.isBlank()) continue
            var qText = ""
            var qOpA = ""
            var qOpB = ""
            var qOpC = ""
            var qOpD = ""
            // A block without a CORRECT line keeps "A" as the answer letter.
            var qCorrect = "A"
            var qExp = ""

            // Any exception drops only the current block, and questions parsed from the other
            // blocks are still returned.
            try {
                // Splitting on "\n" alone still works with "\r\n" text, because the trim below
                // removes the trailing carriage return.
                val lines = block.split("\n")
                for (line in lines) {
                    val trimLine = line.trim()
                    // "CORRECT:" is never taken for option C, because the "C:" test needs the
                    // colon right after the C.
                    when {
                        trimLine.startsWith("Q:") -> qText = trimLine.removePrefix("Q:").trim()
                        trimLine.startsWith("A:") -> qOpA = trimLine.removePrefix("A:").trim()
                        trimLine.startsWith("B:") -> qOpB = trimLine.removePrefix("B:").trim()
                        trimLine.startsWith("C:") -> qOpC = trimLine.removePrefix("C:").trim()
                        trimLine.startsWith("D:") -> qOpD = trimLine.removePrefix("D:").trim()
                        // Only the first character is kept, uppercased. Example: "CORRECT: b)
                        // Lagos" gives "B". An empty value after the tag gives "" instead of the
                        // default.
                        trimLine.startsWith("CORRECT:") -> qCorrect = trimLine.removePrefix("CORRECT:").trim().take(1).uppercase()
                        trimLine.startsWith("EXP:") -> qExp = trimLine.removePrefix("EXP:").trim()
                    }
                }

                // A question, option A and option B are required. Options C and D may be empty,
                // which allows two-option questions.
                if (qText.isNotBlank() && qOpA.isNotBlank() && qOpB.isNotBlank()) {
                    // Example: subject "Physics" becomes topic "Physics Quiz", while "Physics
                    // quiz" is kept as it is because the test ignores case.
                    val finalSubTopic = if (subject.contains("Quiz", ignoreCase = true)) subject else "$subject Quiz"
                    // A missing explanation is replaced with fixed praise text, so the field is
                    // never blank.
                    val finalExp = if (qExp.isBlank()) "That is correct!" else qExp
                    list.add(QuizQuestion(
                        subject = subject,
                        topic = finalSubTopic,
                        questionText = qText,
                        optionA = qOpA,
                        optionB = qOpB,
                        optionC = qOpC,
                        optionD = qOpD,
                        correctAnswer = qCorrect,
                        explanation = finalExp
                    ))
                }
            } catch (e: Exception) {
                // Skip block
            }
        }
        return list
    }

    /**
     * Reads "TERM:" and "DEF:" lines from each "[START]" block. Each value must fit on its tagged
     * line, because a definition continued on the next line is an untagged line and is ignored.
     */
    private fun parseFlashcards(text: String, subject: String): List<Flashcard> {
        val list = mutableListOf<Flashcard>()
        val blocks = text.split("[START]")
        for (block in blocks) {
            if (block.isBlank()) continue
            var term = ""
            var def = ""
            try {
                val lines = block.split("\n")
                for (line in lines) {
                    val trimLine = line.trim()
                    when {
                        trimLine.startsWith("TERM:") -> term = trimLine.removePrefix("TERM:").trim()
                        trimLine.startsWith("DEF:") -> def = trimLine.removePrefix("DEF:").trim()
                    }
                }
                // A card is produced only when both term and definition are non-blank. A block
                // with only one of them is dropped.
                if (term.isNotBlank() && def.isNotBlank()) {
                    // isFromTextbook = true goes through the local Flashcard helper, which stores
                    // it as isCustom = false.
                    list.add(Flashcard(
                        subject = subject,
                        term = term,
                        definition = def,
                        isFromTextbook = true
                    ))
                }
            } catch (e: Exception) { }
        }
        return list
    }

    // ─────────────────────────────────────────────────────────────
    // KEYWORD-MATCHED LOCAL CURRICULUM HANDBOOK
    // ─────────────────────────────────────────────────────────────
    private fun getOfflineExplanation(concept: String, subject: String): String {
        // The sections below form an ordered chain of substring tests where the first match
        // returns. Order therefore settles overlaps. Example: subject "Physics" with concept
        // "chemical bond" gets the Physics block, because that test comes before Chemistry and
        // checks the subject.
        val cleanConcept = concept.lowercase().trim()
        // Subject and concept are matched in lowercase, but the default block interpolates the
        // original, un-lowercased values.
        val cleanSubject = subject.lowercase().trim()

        // 1. Smalltalk / Greetings (Always intercepted first)
        if (
            cleanConcept.contains("hello") || cleanConcept == "hi" || cleanConcept.startsWith("hi ") ||
            Regex("\\bhey\\b").containsMatchIn(cleanConcept) || cleanConcept.contains("how are") || cleanConcept.contains("how far") || cleanConcept.contains("how you dey") ||
            cleanConcept.contains("wetin") || cleanConcept.contains("howdy") || cleanConcept.contains("morning") ||
            cleanConcept.contains("evening") || cleanConcept.contains("afternoon") || cleanConcept.contains("greetings") ||
            cleanConcept.contains("who are you") || cleanConcept.contains("your name") || cleanConcept.contains("joke") ||
            cleanConcept.contains("gist me")
        ) {
            // "hi" matches only as the whole text or the first word, because it occurs inside
            // words such as "which" and "physics", and "hey" only as a word, because it occurs
            // inside "they". The other greeting keywords match anywhere in the text.
            return """
👋 **Hey there! Let's Gist! (AI Study Buddy)**

I'm your **SphereLearn Interactive AI Tutor**. I have a built-in offline conversation engine ready to guide you anytime, anywhere!

Whether we are discussing Physics equations, Chemistry formulas, or WAEC/JAMB exam trivia, I've got your back.

💡 **Our Language Adaptability Model is Active!**
As you chat with me, my custom learning algorithm continuously analyzes your sentence style, dialect patterns, and favorite subject terms (like 'jamb', 'sabi', 'chem', or 'phy'). Over time, I learn your linguistic rhythm to shape my replies back to you perfectly.

*   **Syllabus Lookup:** Type basic keywords like "force", "atom", "photosynthesis", "quadratic equation", or "inflation" to pull up complete handbook blocks.
*   **Normal Gist:** Ask me anything or just chat! I'm fully responsive.

*What subject or topic are we reviewing together today, boss?*
            """.trimIndent()
        }

        // 2. Casual / Affirmative Replies / Thanks
        if (
            cleanConcept == "ok" || cleanConcept == "okay" || cleanConcept.contains("thanks") ||
            cleanConcept.contains("thank you") || cleanConcept.contains("nice") || cleanConcept.contains("awesome") ||
            Regex("\\b(cool|great)\\b").containsMatchIn(cleanConcept) || cleanConcept.contains("perfect")
        ) {
            // This is reached only when no greeting keyword matched. "ok" and "okay" must be the
            // whole text, "cool" and "great" whole words (not "school" or "greatest"), while
            // "thanks" and the rest match as substrings.
            return """
🤗 **You are highly welcome, padi mi!**

I'm super glad that was helpful. Remember:
*   Your quiz scores and custom cards are saved **securely offline** in our local database.
*   My learning system keeps adjusting to your slang and shortcuts for smoother tutorials.

Let me know what we are exploring next! I can explain other concepts or you can practice in the **Quizzes** tab! 📈
            """.trimIndent()
        }

        // 3. Further Mathematics
        if (cleanSubject.contains("further mathematics") || cleanSubject.contains("fm") ||
            cleanConcept.contains("calculus") || cleanConcept.contains("matrix") || cleanConcept.contains("matrices") ||
            cleanConcept.contains("permutation") || cleanConcept.contains("combination")) {
            // Subject or concept keywords can select this block. The subject test also accepts any
            // subject containing the letters "fm". Because this block comes before general
            // Mathematics, a "further mathematics" subject never reaches the Mathematics block.
            return """
🧮 **OFFLINE CURRICULUM HANDBOOK: Further Mathematics**

**CONCEPT**
Further Mathematics covers advanced analytical methods, structures, matrices, vectors, complex numbers, mechanics, and formal calculus.

*   **Permutations:** Sequential arrangements of items: **nPr = n! / (n - r)!**
*   **Combinations:** Selection of items without regard to order: **nCr = n! / (r! * (n - r)!)**
*   **Matrices:** For a 2x2 matrix A with elements [[a, b], [c, d]], the determinant is **ad - bc**.
*   **Calculus:** Differentiation d/dx(x^n) = n * x^(n - 1). Integration of x^n dx = x^(n + 1) / (n + 1) + C.

**EASY ANALOGY**
Combinations vs Permutations: If you dial a passcode on a safe, the sequence matters (Permutation: 1-2-3 is not 3-2-1). If you choose three toppings for your pizza, the order does not matter (Combination: sausage and mushroom is the same as mushroom and sausage).

**STEP-BY-STEP CALCULATION**
Determine the number of ways to select a committee of 3 prefects from a pool of 6 students:
1. Order does not matter, so we use Combinations: 6C3.
2. State the formula: 6C3 = 6! / (3! * (6 - 3)!)
3. Expand terms: (6 * 5 * 4 * 3!) / (3! * (3 * 2 * 1)) = 120 / 6 = 20 ways.

**PRACTICE REINFORCEMENT**
**Question:** Find the determinant of matrix M = [[4, 2], [1, 3]].
*Solution:* det(M) = (4 * 3) - (2 * 1) = 12 - 2 = 10.
            """.trimIndent()
        }

        // 4. Physics
        if (cleanSubject.contains("physics") || cleanConcept.contains("force") || cleanConcept.contains("newton") ||
            cleanConcept.contains("motion") || cleanConcept.contains("gravity") || cleanConcept.contains("speed") ||
            cleanConcept.contains("projectile")) {
            // Concept keywords are ORed with the subject, so an earlier block's keyword overrides
            // the chosen subject. Example: concept "force" under subject Chemistry returns this
            // Physics text.
            return """
🚀 **OFFLINE CURRICULUM HANDBOOK: Physics (WAEC/JAMB Standard)**

**CONCEPT**
Isaac Newton's laws of motion define classical mechanics relating force, mass, and motion.

*   **First Law (Inertia):** A body remains at rest or constant velocity unless acted upon by a net unbalanced force.
*   **Second Law (Acceleration):** Force equals the product of mass times acceleration: **F = ma**.
*   **Third Law (Action-Reaction):** For every action, there is an equal and opposite reaction.
*   **Projectiles:** Parabolic motion under gravity (g). Inflight formulas: Maximum Height **H = (u^2 * sin^2(theta)) / (2g)**, Horizontal Range **R = (u^2 * sin(2 * theta)) / g**.

**EASY ANALOGY**
Imagine sitting on a skateboard. You won't move until you kick the ground (1st Law). When you kick harder, you accelerate faster (2nd Law). If you skate straight into a concrete wall, you are thrown backwards because the wall pushes back on you (3rd Law).

**STEP-BY-STEP CALCULATION**
Find the force required to accelerate a 5 kg object at a rate of 4 m/s²:
1. Identify variables: mass m = 5 kg, acceleration a = 4 m/s².
2. Apply formula: F = m * a
3. Compute: F = 5 kg * 4 m/s² = 20 Newtons (N).

**PRACTICE REINFORCEMENT**
**Question:** What is the weight of a 10 kg mass on Earth's surface where g is approx. 10 m/s²?
*Solution:* W = m * g = 10 * 10 = 100 Newtons.
            """.trimIndent()
        }

        // 5. Chemistry
        if (cleanSubject.contains("chemistry") || cleanConcept.contains("atom") || cleanConcept.contains("element") ||
            cleanConcept.contains("periodic") || cleanConcept.contains("electron") || cleanConcept.contains("molecule") ||
            cleanConcept.contains("bond") || cleanConcept.contains("acid") || cleanConcept.contains("alkane")) {
            // Keywords match as substrings, so "acids", "bonding" or "elements" also select this
            // block.
            return """
🧪 **OFFLINE CURRICULUM HANDBOOK: Chemistry (WAEC/JAMB Standard)**

**CONCEPT**
Matter is composed of structural units called atoms which contain protons (+), neutrons (0), and orbital electrons (-).

*   **Valence Electrons:** Electrons in the outermost shell that participate in chemical bonding.
*   **Ionic Bonding:** Attraction between metals (donating electrons) and non-metals (accepting electrons), e.g., NaCl.
*   **Covalent Bonding:** Sharing of valence electron pairs between non-metal atoms, e.g., H2O (Water).
*   **Hydrocarbons:** Alkanes (saturated, C_n H_(2n+2)), Alkenes (unsaturated, C_n H_(2n)), Alkynes (unsaturated, C_n H_(2n-2)).

**EASY ANALOGY**
Chemical bonds are like a group project. Ionic bonds are like one person giving away their textbook because they don't need it. Covalent bonds are like two people sharing one textbook because they both need it to pass.

**STEP-BY-STEP CALCULATION**
Find the molar mass of Calcium Carbonate (CaCO3):
1. Look up atomic masses: Ca = 40, C = 12, O = 16.
2. Count atoms: 1 Ca, 1 C, 3 O.
3. Calculate: 40 + 12 + (16 * 3) = 100 g/mol.

**PRACTICE REINFORCEMENT**
**Question:** What is the formula of the fifth alkane member (Pentane)?
*Solution:* For Alkanes, C_n H_(2n+2). Since n = 5, we have C5H12.
            """.trimIndent()
        }

        // 6. Biology
        if (cleanSubject.contains("biology") || cleanConcept.contains("photo") || cleanConcept.contains("plant") ||
            cleanConcept.contains("cell") || cleanConcept.contains("respiration") || cleanConcept.contains("mitochondria") ||
            cleanConcept.contains("kidney") || cleanConcept.contains("genetics")) {
            // "photo" and "cell" match as word parts, so words such as "photograph" or "cells"
            // lead here when no earlier block matched.
            return """
🌿 **OFFLINE CURRICULUM HANDBOOK: Biology (WAEC/JAMB Standard)**

**CONCEPT**
Living systems depend on bio-chemical cycles and structural organelle operations.

*   **Photosynthesis:** Occurs in plant chloroplasts using chlorophyll to capture sunlight:
    **6CO2 + 6H2O + Sunlight -> C6H12O6 (Glucose) + 6O2**.
*   **Mendelian Genetics:** Passing alleles. Monohybrid cross Tt x Tt generates a 3:1 Tall to Short phenotypic ratio.
*   **Respiration:** Sugar breakdown inside mitochondria to yield ATP energy:
    C6H12O6 + 6O2 -> 6CO2 + 6H2O + 38 ATP.

**EASY ANALOGY**
The Mitochondrion is like a local generator in a Nigerian building. It takes fuel (glucose sugar from food) and converts it into electrical power (ATP) to turn on the lights in the school.

**STEP-BY-STEP EXPLANATION**
Describe the route of blood through the human heart:
1. Deoxygenated blood returns from the body via the vena cava into the Right Atrium.
2. It passes into the Right Ventricle and is pumped to the lungs via the pulmonary artery for oxygen exchange.
3. Oxygenated blood returns via the pulmonary vein to the Left Atrium, then Left Ventricle, which pumps it to the body through the Aorta.

**PRACTICE REINFORCEMENT**
**Question:** Which pigment absorbs light during photosynthesis?
*Solution:* **Chlorophyll**, stored inside the green chloroplasts.
            """.trimIndent()
        }

        // 7. Geography
        if (cleanSubject.contains("geography") || cleanConcept.contains("rock") || cleanConcept.contains("tectonic") ||
            cleanConcept.contains("climate") || cleanConcept.contains("latitude") || cleanConcept.contains("longitude")) {
            // Reached only when no earlier block matched. For example, "rock" under subject
            // Physics still returns the Physics block.
            return """
🌍 **OFFLINE CURRICULUM HANDBOOK: Geography (WAEC/JAMB Standard)**

**CONCEPT**
Geography integrates earth sciences, geology, and spatial analysis of climatic and physical formations.

*   **Rocks:** Igneous (from cooling magma, e.g., granite), Sedimentary (layered accumulation, e.g., limestone), Metamorphic (heated/compressed, e.g., marble).
*   **Local Time Calculation:** Earth rotates 360 degrees in 24 hours, so 15 degrees of longitude differences correspond to exactly 1 hour of time change. (West is earlier, East is later).
*   **Latitude Distances:** A single degree (1°) of latitude represents roughly 111 kilometers (km) on Earth's surface.

**EASY ANALOGY**
The Earth's crust is like a hard-boiled egg with a cracked shell. The shell pieces (tectonic plates) slowly float over the soft, hot egg white inside (asthenosphere), colliding to push up mountains.

**STEP-BY-STEP CALCULATION**
If the Greenwich Mean Time (GMT) is 12:00 noon (at 0 degrees longitude), what is the local time in Maiduguri, Nigeria (longitude 15 degrees East)?
1. Longitude difference = 15 - 0 = 15 degrees.
2. Since 15 degrees = 1 hour, there is a 1-hour difference.
3. Maiduguri is East (later than GMT): 12:00 PM + 1 hour = 1:00 PM.

**PRACTICE REINFORCEMENT**
**Question:** What instrument is used to measure atmospheric pressure?
*Solution:* **The Barometer**. (Hygrometer is for humidity, Rain Gauge is for rainfall).
            """.trimIndent()
        }

        // 8. Mathematics (General)
        if (cleanSubject.contains("mathematics") || cleanSubject.contains("math") || cleanConcept.contains("equation") ||
            cleanConcept.contains("algebra") || cleanConcept.contains("geometry") || cleanConcept.contains("trig") ||
            cleanConcept.contains("pythagoras")) {
            // "equation" matches in any subject that reaches this point. Example: "chemical
            // equation" under an English subject returns the Mathematics block, because none of
            // the Chemistry keywords occurs in that text.
            return """
📐 **OFFLINE CURRICULUM HANDBOOK: Mathematics (Core Secondary Outline)**

**CONCEPT**
Mathematics constructs core algebraic, geometric, trigonometric, and arithmetic foundations.

*   **Quadratic Formula:** Resolves ax^2 + bx + c = 0 as x = (-b +/- sqrt(b^2 - 4ac)) / (2a).
*   **Pythagoras Theorem:** In a right-angled triangle: **a^2 + b^2 = c^2**.
*   **Trigonometry:** Sine (sin(theta) = opp/hyp), Cosine (cos(theta) = adj/hyp), Tangent (tan(theta) = opp/adj).
*   **Venn Diagram cardinality:** n(A union B) = n(A) + n(B) - n(A intersection B).

**EASY ANALOGY**
Working out an algebraic equation is like unraveling a gift wrapped in multiple layers of paper. To find the prize (the variable x), you must carefully unwrap each layer one by one from the outside in (using inverse operations).

**STEP-BY-STEP CALCULATION**
Find the length of the hypotenuse of a right-angled triangle with sides of 3 cm and 4 cm:
1. State Pythagoras' Theorem: c^2 = a^2 + b^2.
2. Substitute values: c^2 = 3^2 + 4^2.
3. Compute: c^2 = 9 + 16 = 25.
4. Take square root: c = sqrt(25) = 5 cm.

**PRACTICE REINFORCEMENT**
**Question:** Solve for y in 4y - 7 = 13.
*Solution:* Add 7 to both sides: 4y = 20. Divide by 4: y = 5.
            """.trimIndent()
        }

        // 9. Economics
        if (cleanSubject.contains("economics") || cleanSubject.contains("economic") || cleanConcept.contains("money") ||
            cleanConcept.contains("inflation") || cleanConcept.contains("market") || cleanConcept.contains("demand") ||
            cleanConcept.contains("supply")) {
            // Both "economics" and "economic" are tested on the subject. Concept words such as
            // "market" or "supply" select this block from any subject that gets this far.
            return """
📊 **OFFLINE CURRICULUM HANDBOOK: Economics (WAEC/JAMB Standard)**

**CONCEPT**
Economics studies resourceful wealth generation, market supply-demand interactions, and macro policies.

*   **Law of Demand:** Quantity demanded increases as price decreases (and vice versa), ceteris paribus.
*   **Law of Supply:** Quantity supplied increases as price increases, ceteris paribus.
*   **Inflation:** Systematic rise in general prices, causing a drop in purchasing value.
*   **National Income:** GDP represents total market value of goods produced within a country's borders.

**EASY ANALOGY**
Imagine a crowded local market on a weekend. If everyone suddenly wants to buy yam (high demand) but there are only a few tubers left (low supply), the price of yam skyrockets as buyers bid against each other.

**STEP-BY-STEP CALCULATION**
Find the equilibrium price given Qd = 40 - 2P and Qs = 10 + 3P:
1. Set Qd = Qs for equilibrium: 40 - 2P = 10 + 3P.
2. Rearrange terms: 40 - 10 = 3P + 2P => 30 = 5P.
3. Find Price: P = 6.
4. Substitute price to check quantity: Q = 40 - 2(6) = 28 units.

**PRACTICE REINFORCEMENT**
**Question:** What does a price ceiling (set below equilibrium price) cause in a market?
*Solution:* **A market shortage**, as demand increases but suppliers lose incentive to produce.
            """.trimIndent()
        }

        // 10. Agricultural Science
        if (cleanSubject.contains("agricultural") || cleanSubject.contains("agriculture") || cleanSubject.contains("agric") ||
            cleanConcept.contains("soil") || cleanConcept.contains("crop") || cleanConcept.contains("farm")) {
            // The three subject spellings cover the full and short forms of the subject name.
            // Concept words "soil", "crop" and "farm" match as parts of longer words too.
            return """
🌾 **OFFLINE CURRICULUM HANDBOOK: Agricultural Science (WAEC Syllabus)**

**CONCEPT**
Agriculture governs food, fiber, livestock cultivation, and soil management systems.

*   **Soil Profiles:** Vertical cross-section of soil showing horizons (O, A, B, C, R). Sandy soil lacks moisture retention; Clay soil waterlogs; Loam is the agricultural gold standard.
*   **Propagations:** Sexual (via seeds) and Asexual (via budding, grafting, layering, cutting).
*   **Ruminants:** Animals with four-chambered stomachs (Rumen, Reticulum, Omasum, Abomasum) specialized in fermenting cellulose fibers (e.g., cattle, goats).

**EASY ANALOGY**
Ruminant stomachs act like a biogas recycling plant. They swallow raw grass into the first chamber, let micro-organisms ferment the tough fibers, vomit it back up to chew it as cud, and then swallow it for final digestion!

**STEP-BY-STEP OUTLINE**
Explain the benefits of Crop Rotation:
1. Prevents nutrient exhaustion by alternating shallow-rooted and deep-rooted crop types.
2. Controls insect pests by breaking their life cycles when their host food changes.
3. Nourishes soil naturally by incorporating leguminous crops to fix atmospheric nitrogen.

**PRACTICE REINFORCEMENT**
**Question:** Which stomach chamber is the "true stomach" in ruminants where chemical breakdown occurs?
*Solution:* **The Abomasum**. (Preceded by Rumen, Reticulum, and Omasum).
            """.trimIndent()
        }

        // 11. Commerce
        if (cleanSubject.contains("commerce") || cleanConcept.contains("trade") || cleanConcept.contains("wholesaler") ||
            cleanConcept.contains("partnership") || cleanConcept.contains("plc")) {
            // "plc" and "trade" match anywhere in the concept, so any concept containing them
            // lands here once earlier blocks have failed.
            return """
🏢 **OFFLINE CURRICULUM HANDBOOK: Commerce (WAEC/JAMB Commercial)**

**CONCEPT**
Commerce encompasses trade activities, distribution channels, and business auxiliaries.

*   **Trade Divisions:** Home Trade (Wholesale, Retail) and Foreign Trade (Import, Export, Entrepot).
*   **Business Forms:** Sole Proprietorship (1 owner, unlimited liability), Partnership (2-20, shared risk), Public Limited Company (Shares sold to public, limited liability).
*   **Auxiliaries to Trade:** Banking, Transportation, Warehousing, Insurance, Advertising, Communication.

**EASY ANALOGY**
Insurable interest is like a legal rule. You can buy insurance for your own car because you suffer financially if it crashes. But you cannot buy insurance for your neighbor's car, because you would have a sneaky incentive to hope they crash!

**STEP-BY-STEP OUTLINE**
List the auxiliary support services that enable international trade:
1. **Marine Insurance:** Safeguards goods against loss at sea.
2. **Warehousing:** Stores bulk items under Customs control until duties are paid.
3. **Foreign Exchange Banking:** Converts Naira into client currencies for smooth payment transfers.

**PRACTICE REINFORCEMENT**
**Question:** What trade auxiliary is responsible for protecting businesses against unforeseen financial losses?
*Solution:* **Insurance** (acting on principles of Indemnity and Good Faith).
            """.trimIndent()
        }

        // 12. Financial Accounting
        if (cleanSubject.contains("accounting") || cleanSubject.contains("financial accounting") ||
            cleanConcept.contains("ledger") || cleanConcept.contains("balance sheet") ||
            cleanConcept.contains("debit") || cleanConcept.contains("trial balance")) {
            // "balance sheet" and "trial balance" are multi-word keywords and must appear with
            // exactly one space between the words.
            return """
🗂️ **OFFLINE CURRICULUM HANDBOOK: Financial Accounting (WAEC/JAMB Standard)**

**CONCEPT**
Accounting records and models company financial transactions systematically.

*   **Double Entry rule:** Every transaction must debit the receiver and credit the giver. (**Debit Destination, Credit Source**).
*   **Accounting Equation:** **Assets = Liabilities + Owner's Equity**.
*   **Trading, Profit & Loss Account:** Captures Gross Profit (Sales - Cost of Goods Sold) and Net Profit (Gross Profit - Expenses).
*   **Trial Balance:** Verifies the arithmetic matching of debit and credit ledgers.

**EASY ANALOGY**
Double entry is like passing salt. If the dining table "Cash Box" gives away money (Credit), the "Office Rent" shelf must absorb it (Debit). The overall amount of resource remains perfectly balanced!

**STEP-BY-STEP TRANSACTION ENTRY**
Record a cash sale worth 15,000 Naira to a customer:
1. Identify ledger accounts: Cash Account and Sales Account.
2. Cash is an asset receiving funds (incoming value) -> Debit Cash Account with 15,000 Naira.
3. Sales represents revenue generated (source of value) -> Credit Sales Account with 15,000 Naira.

**PRACTICE REINFORCEMENT**
**Question:** What does a Trial Balance verify?
*Solution:* It proves the **arithmetical accuracy** of entries; it does not catch missing original entries or misplaced debits of correct value.
            """.trimIndent()
        }

        // 13. English Language
        if (cleanSubject.contains("english language") || cleanSubject.contains("english") ||
            cleanConcept.contains("concord") || cleanConcept.contains("pronoun") || cleanConcept.contains("verb")) {
            // "verb" matches as a substring, so "adverb" also selects this block.
            return """
✍️ **OFFLINE CURRICULUM HANDBOOK: English Language (General Nigeria Standard)**

**CONCEPT**
Grammar governance requires strict command over parts of speech, concord agreement, vocabulary registers, and oral phonetics.

*   **Concord (Subject-Verb Agreement):**
    *   *Rule of Proximity:* For *neither...nor* or *either...or*, the verb matches the closest subject: "Neither the players nor the **coach (singular) is** ready."
    *   *Accompaniment:* Phrases like *as well as, along with, together with* do not change a singular subject: "The Principal, along with his teachers, **is (singular)** present."
*   **Phonetics:** Discerning between monophthongs, diphthongs, and consonant sounds.

**EASY ANALOGY**
Subject-verb concord is like dancing partners matching movements. If the host lead dancer takes a singular step, the partner (verb) must match with a singular twist. Prepositional phrases are only background dancers—ignore them!

**STEP-BY-STEP ANALYSIS**
Identify the correct verb in: *"A collection of precious stamps (was / were) stolen."*
1. Find the true subject: "A collection" (collective noun representing a single unit).
2. Prepositional modifier "of precious stamps" is plural, but doesn't dictate the verb.
3. Match singular subject with singular verb: *"A collection ... **was** stolen."*

**PRACTICE REINFORCEMENT**
**Question:** Complete the concord equation: *"Each of the students ... given a textbook."*
*Solution:* "Each" is an indefinite singular pronoun, requiring a singular verb: **was** or **has been**.
            """.trimIndent()
        }

        // 14. Literature-in-English
        if (cleanSubject.contains("literature") || cleanConcept.contains("simile") || cleanConcept.contains("metaphor") ||
            cleanConcept.contains("poem") || cleanConcept.contains("literary")) {
            // Reached only after every earlier block has failed. "poem" also matches "poems".
            return """
🎭 **OFFLINE CURRICULUM HANDBOOK: Literature-in-English (WAEC/JAMB Stream)**

**CONCEPT**
Literature categorizes aesthetic creative expressions into Prose, Drama, and Poetry.

*   **Literary Devices:**
    *   *Simile:* Explicit comparison using 'like' or 'as' (e.g., "His glare was as cold as ice").
    *   *Metaphor:* Direct substitution comparison without connectors (e.g., "Your words are a razor blade").
    *   *Personification:* Assigning human traits to inanimate concepts (e.g., "The flame danced").
    *   *Alliteration:* Repetition of initial consonant sounds: "Slippery snake slid silently."
*   **Dramatic Irony:** When the audience understands key plot points that active characters do not know.

**EASY ANALOGY**
A Metaphor is like wearing a full lion mask. You don't say you are *acting like* a lion (simile)—you step up and assert: "I **am** a lion" to capture its primal strength directly!

**STEP-BY-STEP EXPLANATION**
Explain the dramatic literary utility of a Foreshadowing device:
1. The author plants subtle indicators, words, or environmental changes early in the narrative.
2. These hints prepare readers subconsciously for upcoming tragedies or plot climaxes.
3. The device increases suspense and gives resolutions a believable sense of inevitability.

**PRACTICE REINFORCEMENT**
**Question:** What literary device occurs if a speaker states the opposite of their true feelings?
*Solution:* **Verbal Irony** (often delivered with a sarcastic tone).
            """.trimIndent()
        }

        // 15. Government
        if (cleanSubject.contains("government") || cleanConcept.contains("constitution") || cleanConcept.contains("unitary") ||
            cleanConcept.contains("federal") || cleanConcept.contains("yoruba") || cleanConcept.contains("igbo")) {
            // Concept words naming regions or systems, such as "federal", select this block even
            // when the subject is something else.
            return """
🏛️ **OFFLINE CURRICULUM HANDBOOK: Government (WAEC/JAMB Arts)**

**CONCEPT**
Government maps out constitutional frameworks, arms of power, and historical pre-colonial administrative systems.

*   **Structures of State:** Executive (enforces laws), Legislature (formulates laws), Judiciary (interprets laws).
*   **Pre-Colonial Nigeria:**
    *   *Hausa-Fulani:* Centralized system. Emir holds absolute administrative, religious, and judicial executive roles under Sharia court.
    *   *Yoruba (Oyo Empire):* Constitutional monarchy. Checked by kingmakers (Oyomesi) and spiritual monitors (Ogboni cult).
    *   *Igbo:* Decentralized, participatory democracy driven by age-grades, titleholders (Ozo), and family elders.

**EASY ANALOGY**
The rule of law is like a referee in a football match. The referee does not care if you are a superstar veteran or a rookie substitute; the same rules and yellow cards apply to everyone on the pitch to keep the game fair.

**STEP-BY-STEP RECALL STUDY**
What is the difference between a Federal and a Unitary system?
1. **Federal:** Dual sovereignty. Powers are partitioned constitutional guidelines between central and state/local levels (e.g., Nigeria, USA).
2. **Unitary:** Single national source. All legislative and executive directives emanate from one central national capital (e.g., United Kingdom).

**PRACTICE REINFORCEMENT**
**Question:** Which ancient democratic assembly system governed legal codes and local disputes in traditional Igbo communities?
*Solution:* **Decentralized village assemblies (Ama-ala)** with age-grades and Ozo title holders.
            """.trimIndent()
        }

        // 16. Nigerian History
        if (cleanSubject.contains("history") || cleanConcept.contains("colonial") || cleanConcept.contains("amalgamation") ||
            cleanConcept.contains("lugard") || cleanConcept.contains("independence") || cleanConcept.contains("civil war")) {
            // "civil war" needs that exact spacing. "independence" and "colonial" also match
            // inside longer words, such as "precolonial".
            return """
📜 **OFFLINE CURRICULUM HANDBOOK: Nigerian History (General Stream)**

**CONCEPT**
History charts historical developments, colonial amalgamations, resistance, and post-colonial politics.

*   **Ancient Civilizations:** Nok Culture (famous for terra-cotta art), Benin Kingdom (bronze casting masterpieces), Oyo Empire, Sokoto Caliphate.
*   **Colonial Amalgamation:** Lord Frederick Lugard unified the Northern and Southern Protectorates in **1914** to establish colonial Nigeria.
*   **Nationalist Movements:** Herbert Macaulay (father of Nigerian nationalism), Nnamdi Azikiwe, Obafemi Awolowo, and Sir Ahmadu Bello led standard independence tracks.
*   **Independence:** Decreed on **October 1, 1960**, establishing the First Republic.

**EASY ANALOGY**
History is like checking a rearview mirror while driving. You cannot navigate a vehicle safely into the future without regularly glancing back to see what lies behind your path.

**STEP-BY-STEP CHRONOLOGY**
Milestones in Nigeria's transitions:
1. 1914: Amalgamation of Northern and Southern Protectorates.
2. 1960: Independence from Great Britain on October 1st.
3. 1963: Attainment of Republic status (breaking direct ties with the British Crown).
4. 1999: Birth of the Fourth Republic, restoring civilian democratic government.

**PRACTICE REINFORCEMENT**
**Question:** Who was Nigeria's first ceremonial President when the country transitioned into a Republic in 1963?
*Solution:* **Dr. Nnamdi Azikiwe** (with Sir Abubakar Tafawa Balewa serving as Prime Minister).
            """.trimIndent()
        }

        // 17. Christian Religious Studies
        if (cleanSubject.contains("christian") || cleanSubject.contains("crs") || cleanConcept.contains("creation") ||
            cleanConcept.contains("bible") || cleanConcept.contains("abraham") || cleanConcept.contains("moses") ||
            cleanConcept.contains("covenant")) {
            // This is the last keyword block. A concept that misses every test falls through to
            // the generic text, which interpolates the raw concept and subject.
            return """
✝️ **OFFLINE CURRICULUM HANDBOOK: Christian Religious Studies (WAEC/JAMB Arts)**

**CONCEPT**
Examining theological scripture narratives, systemic covenants, and early church community practices.

*   **Covenants:** Sacred bonds. Abrahamic covenant (Genesis 12) promised descendants, land, and spiritual blessings based on active faith.
*   **Elijah’s Mt. Carmel Triumph:** Prophet Elijah proved single devotion by summoning divine fire, conquering false Baal priests (1 Kings 18).
*   **Sermon on the Mount:** Jesus's core moral framework (Matthew 5): the Beatitudes, moral purity, and being the "salt of the earth" and "light of the world".

**EASY ANALOGY**
Faith is like stepping onto an airplane. You do not fully understand how the mechanical engines work, but you sit down and trust the pilot to lift you above the clouds to your destination.

**STEP-BY-STEP STUDY GUIDE**
Reflect on Jesus's temptation in the wilderness:
1. Jesus fasts for 40 days and nights in the desert, facing hunger.
2. Satan tests Him in three parts: physical survival (turning stones to bread), authority (worshiping him for secular empires), and pride (jumping from the temple).
3. Jesus defeats each challenge by referencing scripture from Deuteronomy: *"Man shall not live by bread alone..."*

**PRACTICE REINFORCEMENT**
**Question:** How many disciples did Jesus commission to preach the Gospel across Galilee?
*Solution:* **Twelve Apostles** (later commissioning seventy others in Luke 10).
            """.trimIndent()
        }

        // 18. General Study Subject & Default fallback
        return """
                📖 **OFFLINE CURRICULUM HANDBOOK: General Studies & Subject Overview**
                
                **CONCEPT**
                Studying **$concept** under **$subject** equips you with structured definitions, formulas, and analytical skills.
                
                *   **High-Impact Active Learning:** Passive highlighting has only a 10% retention rate. Direct active recall testing using interactive quizzes and custom flashcards increases memory by up to 150%.
                *   **Workspace Interconnectedness:** Saving custom cards and reviewing results locally helps you monitor week-on-week study achievements.
                
                **EASY ANALOGY**
                Studying is like pumping water from a deep village borehole. The first few pumps bring up nothing but dry air (initial reading). But if you keep pumping consistently (solving quizzes and flipping cards), a steady stream of clean water flows!
                
                **STEP-BY-STEP STRATEGY FOR ACADEMIC EXCELLENCE**
                1. Read syllabus handouts and make summary cards in your personal notes workspace.
                2. Run randomized mock quizzes offline to verify your score thresholds.
                3. Force synchronize database records when an online network connection is active to cloud-back key quiz attempts.
                
                **PRACTICE REINFORCEMENT**
                **Question:** What study habit increases long-term memory retrieval speeds most?
                *Solution:* **Active Recall and Spaced Repetition**, implemented securely offline in SphereLearn!
            """.trimIndent()
    }

    // ─────────────────────────────────────────────────────────────
    // CURATED OFFLINE DATA POOLS
    // ─────────────────────────────────────────────────────────────

    private fun getOfflineStudyNotes(topic: String, subject: String): String {
        // Only three topic families have dedicated notes. Everything else gets a generic guide
        // that inserts the original topic and subject text, not the lowercased copies.
        val cleanTopic = topic.lowercase().trim()
        val cleanSubject = subject.lowercase().trim()

        // 1. Geography
        if (cleanTopic.contains("plate") || cleanTopic.contains("tectonics") || cleanTopic.contains("earthquake") || cleanSubject.contains("geography")) {
            // Besides the topic words, any subject containing "geography" gets this
            // plate-tectonics guide, whatever the topic.
            return """
# 🌍 Standard Study Guide: Plate Tectonics & Seismic Systems

## 1. Introduction & Composition of Earth
The Earth's structural shell is divided into layers: the outer dry crust (Lithosphere), the semi-fluid hot mantle (Asthenosphere), the liquid core, and the dense nickel-iron core. Plate Tectonics is the theory that Earth's outer Lithospheric crust is fractured into large rigid segments (tectonic plates) that drift over the plastic asthenosphere below.

---

## 2. Core Boundary Movements
Tectonic movements occur at margins where plates meet:
*   **Divergent Boundaries (Constructive):** Plates diverge from each other. Rising magma fills the gap, cooling to form new oceanic crust. Example: Mid-Atlantic Ridge, East African Great Rift Valley.
*   **Convergent Boundaries (Destructive):** Plates push toward each other. 
    *   *Subduction Zone:* A heavier oceanic plate slides below a continental plate, melting into the deep mantle and forming volcanic arches or trenches.
    *   *Continent-Collision:* Two thick continental plates crush together, pushing up colossal mountain systems (e.g., Himalayas).
*   **Transform Boundaries (Conservative):** Plates slide horizontally past one another, generating high friction tension. Sudden slippage releases vast energy shocks as earthquakes. Example: San Andreas Fault.

---

## 3. Structural Causes of Movement
1.  **Mantle Convection:** Liquid magma heated by Earth's core rises, cools under the crust, sinks back down, forming continuous conveyor-belt loops.
2.  **Slab Pull:** Subducted dense, cold oceanic sheets sink under gravity, dragging the remaining plate with them.
3.  **Ridge Push:** High elevation rifts push tectonic flanks downhill away from ridge axes.

---

## 4. Key Takeaway Summary Table

| Boundary Type | Motion Vector | Primary Landform Assets | Seismic Threat |
| :--- | :--- | :--- | :--- |
| **Divergent** | Moving Apart | Oceanic Rifts, Volcanos | Low-Medium |
| **Convergent** | Pressing Together | Trench, Mountains, Volcanos | Extremely High |
| **Transform** | Lateral Grinding | Fault Scarp Lines | Extremely High |

---

## 5. Self-Evaluation Checklist
*   *Which boundaries destroy old crust layer elements?* Convergent subduction boundaries.
*   *What convection zone generates continental rifts?* High thermal convection mantle zones.
            """.trimIndent()
        }

        // 2. History
        if (cleanTopic.contains("french") || cleanTopic.contains("revolution") || Regex("\\bwar\\b").containsMatchIn(cleanTopic) || cleanSubject.contains("history")) {
            // The word-boundary regex makes "war" count only as a whole word, so "award" or
            // "toward" do not select this guide. Any topic containing "revolution" returns these
            // French Revolution notes.
            return """
# 📜 Standard Study Guide: The French Revolution (1789 - 1799)

## 1. The Causes of the Radical Reordering
Prior to 1789, France operated under an absolute royal system called the Ancien Régime. Society was structurally partitioned into three rigid estates:
*   **First Estate (Clergy):** Owned 10% of land; exempted from taxes.
*   **Second Estate (Nobles):** Held chief state positions; exempted from taxes.
*   **Third Estate (Commoners):** Included merchants, farmers, laborers (98% of people). They carried the entire tax burden of the state.

*   **Financial Ruin:** Severe national debt accumulated from involvement in foreign conflicts (including funding the American Revolution) and royal expenditures.
*   **Famine:** Consecutive crop failures in 1788 inflated flour prices, making bread unaffordable for laborers.

---

## 2. Critical Chronology of Key Events
*   **May 1789:** Estates-General is summoned to resolve tax issues, but the Third Estate is locked out and forms the national assembly.
*   **July 14, 1789:** A Parisian crowd storms the Bastille fortress (royal prison/weapons cache) to secure gunpowder, marking the collapse of absolute royal dominance.
*   **August 1789:** Assembly adopts the *Declaration of the Rights of Man & Citizen*, asserting liberty, safety, and resistance to oppression.
*   **1793 - 1794:** Robespierre's Committee of Public Safety initiates the Reign of Terror, executing King Louis XVI and Queen Marie Antoinette.
*   **1799:** Military leader Napoleon Bonaparte stages a coup d'état, establishing dictatorship.

---

## 3. Historic Long-term Consequences
1.  Dismantled feudal privileges, titles, and tax exemptions across France.
2.  Redistributed Catholic Church wealth and landholdings.
3.  Pioneered secular democracy and unified nationalist sentiments across Europe.

---

## 4. Key Takeaways to Memorize
*   *Core Motto:* Liberty, Equality, Fraternity (Liberté, Égalité, Fraternité).
*   *Trigger Event:* National assembly creation and storming of the Bastille.
*   *Ultimate End:* Rise of Napoleon's Empire.
            """.trimIndent()
        }

        // 3. Science/Physics
        if (cleanTopic.contains("quantum") || cleanTopic.contains("gravity") || cleanTopic.contains("force") || cleanSubject.contains("physics") || cleanSubject.contains("science")) {
            // A subject containing "science" also selects this block. Example: any topic under
            // "Basic Science" gets the force and motion guide unless an earlier test matched
            // first.
            return """
# ⚡ Standard Study Guide: Force, Motion & Newton's Laws

## 1. Physical Force Definition
A force represents a push or pull vector acting upon a body when interacting with another item. Force is measured in Newtons (N) and possesses both magnitude and direction.

---

## 2. The Three Fundamental Laws

### I. Law of Inertia (Newton's 1st)
Every body maintains its static state of rest or constant linear velocity in a straight path unless compelled to adapt that state by a net unbalanced external force. Inertia directly correlates with mass.

### II. Law of Acceleration (Newton's 2nd)
The acceleration of an object is directly proportional to the net force acting upon it and inversely proportional to its mass.
*Formula:* **F = ma** (Force = mass x acceleration)

### III. Law of Action-Reaction (Newton's 3rd)
Whenever one body exerts a force on a second body, the second body simultaneously exerts a force equal in magnitude and opposite in direction on the first body.

---

## 3. Friction & Gravitational Vectors
*   **Friction Force:** An opposing vector force acting parallel to contact boundaries to resist sliding.
*   **Gravity Force (Weight):** The downward orbital pull exerted by planetary mass on an object, calculated as: **W = mg** where g is approximately 9.8 m/s² on Earth's surface.

---

## 4. Formula Cheat Sheet

| Objective | Base Formula | Units Measure |
| :--- | :--- | :--- |
| **Net Force** | F = m * a | Newtons (N = kg*m/s²) |
| **Weight Pull** | W = m * g | Newtons (N) |
| **Linear Speed** | v = d / t | Meters per second (m/s) |
| **Momentum** | p = m * v | Kilogram-meters per second (kg*m/s) |

---

## 5. Review Practice Drill
*Question:* A mass of 4 kg is accelerated at 5 m/s². What net force is required?
*Answer:* F = 4 kg * 5 m/s² = 20 Newtons.
            """.trimIndent()
        }

        // Default: Generic study notes
        return """
                # 📚 Standard Study Guide: General Syllabus Focus ($topic)
                
                ## 1. Definition and Boundaries of $topic
                Studying **$topic** under the **$subject** academic curriculum provides essential concepts and structural frameworks to analyze practical problems.
                
                *   **Fundamental Principles:** Understanding $topic requires setting clear definitions of the active parameters, isolating formulas, and reviewing historical context.
                *   **Importance:** Mastery of these concepts supports critical evaluation in secondary examinations and forms foundations for higher academic research.
                
                ---
                
                ## 2. Key Conceptual Stages
                1.  **Define Primary Parameters:** Clearly separate and outline the main characteristics, definitions, and factors that define $topic.
                2.  **Evaluate Dynamics:** Analyze how different variables influence outcomes within the subject spectrum.
                3.  **Active Recall Application:** Avoid passive review. Instead, formulate flashcards and practice quizzes to solidify your factual recall paths.
                
                ---
                
                ## 3. Core Principles Summary
                *   **Recall Retention:** Regular practice with interactive tests increases memory speed and exam scores by over 1.5x.
                *   **Concept Integration:** Linking new definitions with your local workspace notes helps you easily master complex multi-part questions.
                *   **Offline Accessibility:** All notes, card trials, and scores are recorded locally, ensuring seamless study sessions anywhere, anytime.
                
                ---
                
                ## 4. Flashcard Review Core Terms
                *   *Key Term:* Structural Foundation of $topic.
                *   *Key Concept:* Integration of theory with regular practice exercises.
                *   *Essential Strategy:* Self-evaluating under styled exam questions.
            """.trimIndent()
    }

    /**
     * Always returns the same five questions, with the subject inserted into two question texts.
     */
    private fun getOfflineQuiz(subject: String, isWaecJambMode: Boolean): List<QuizQuestion> {
        // The label appears only in the first question's explanation, so the exam flag changes
        // nothing else in the list.
        val examLabel = if (isWaecJambMode) "WAEC/NECO/JAMB" else "offline practice"
        // Each question lists its answer as a letter that names one of its four filled options.
        return listOf(
            QuizQuestion(
                subject = subject,
                topic = "Core Concepts",
                questionText = "Which study method most directly strengthens long-term recall in $subject?",
                optionA = "Active recall and spaced repetition",
                optionB = "Reading the same page once",
                optionC = "Avoiding practice questions",
                optionD = "Memorizing without understanding",
                correctAnswer = "A",
                explanation = "Active recall requires retrieving information, while spaced repetition revisits it over increasing intervals. This is the recommended $examLabel practice approach."
            ),
            QuizQuestion(
                subject = subject,
                topic = "Core Concepts",
                questionText = "What should you do first when solving a new $subject problem?",
                optionA = "Choose an option immediately",
                optionB = "Identify the given information and the goal",
                optionC = "Skip the question",
                optionD = "Copy an unrelated answer",
                correctAnswer = "B",
                explanation = "Listing the known information and the required result clarifies which concept, formula, or reasoning process is needed."
            ),
            QuizQuestion(
                subject = subject,
                topic = "Core Concepts",
                questionText = "Why are worked examples useful during offline study?",
                optionA = "They remove the need for practice",
                optionB = "They show how concepts are applied step by step",
                optionC = "They guarantee every answer is correct",
                optionD = "They replace understanding",
                correctAnswer = "B",
                explanation = "A worked example connects a principle to a sequence of decisions and calculations, which helps you transfer the method to new questions."
            ),
            QuizQuestion(
                subject = subject,
                topic = "Core Concepts",
                questionText = "What is the best response after checking an incorrect answer?",
                optionA = "Ignore the error",
                optionB = "Review the reasoning and correct the misconception",
                optionC = "Delete the question",
                optionD = "Guess again without review",
                correctAnswer = "B",
                explanation = "Error review turns a wrong answer into feedback. Identify the step that failed, correct it, and retry a similar question."
            ),
            QuizQuestion(
                subject = subject,
                topic = "Core Concepts",
                questionText = "Which resource is available when SphereLearn is in Offline AI-only mode?",
                optionA = "The resident LiteRT-LM model and local study data",
                optionB = "A remote Gemini API request",
                optionC = "A cloud-only response queue",
                optionD = "An online-only search service",
                correctAnswer = "A",
                explanation = "Offline AI-only mode uses the imported LiteRT-LM model and locally stored notes, questions, flashcards, and textbook material."
            )
        )
    }

    /**
     * Three topic families have dedicated cards, tried in order. Anything else gets the default
     * list. Every list holds five cards built with the local helper, so each card has isCustom =
     * false.
     */
    private fun getOfflineFlashcards(topic: String, subject: String): List<Flashcard> {
        // Matching uses lowercased copies, while the cards keep the original subject and, in the
        // default list, the original topic.
        val cleanTopic = topic.lowercase().trim()
        val cleanSubject = subject.lowercase().trim()

        // Biology
        if (cleanTopic.contains("photo") || cleanSubject.contains("biolog")) {
            // "biolog" is a stem, so subjects such as "Biology" and "Biological Science" both
            // match. Topics containing "photo" match in any subject.
            return listOf(
                Flashcard(subject = subject, term = "Photosynthesis", definition = "The chemical process plants use to convert light energy into glucose chemical fuel.", isFromTextbook = true),
                Flashcard(subject = subject, term = "Chlorophyll", definition = "The green pigment in chloroplast thylakoids that absorbs light photons for photolysis.", isFromTextbook = true),
                Flashcard(subject = subject, term = "Mitochondrion", definition = "The cell organelle where glucose is oxidized through respiration to generate ATP energy.", isFromTextbook = true),
                Flashcard(subject = subject, term = "Mitosis", definition = "Somatic cell division resulting in two genetically identical diploid cells for growth.", isFromTextbook = true),
                Flashcard(subject = subject, term = "Nephron", definition = "The tiny structural filtering unit of the kidney that clears waste molecules from blood.", isFromTextbook = true)
            )
        }

        // Physics
        if (cleanTopic.contains("force") || cleanTopic.contains("newton") || cleanSubject.contains("physic")) {
            // Checked after Biology, so a "photo" topic under a Physics subject still gets the
            // Biology cards.
            return listOf(
                Flashcard(subject = subject, term = "Newton (N)", definition = "The SI unit of force, representing the force needed to accelerate 1 kg at 1 m/s².", isFromTextbook = true),
                Flashcard(subject = subject, term = "Inertia", definition = "An object's resistance to any change in its velocity or state of rest (mass dependent).", isFromTextbook = true),
                Flashcard(subject = subject, term = "F = ma", definition = "Mathematical formula for Newton's 2nd Law (Force equals mass multiplied by acceleration).", isFromTextbook = true),
                Flashcard(subject = subject, term = "Friction", definition = "The force acting parallel to solid surfaces in relative motion, opposing the direction of slide.", isFromTextbook = true),
                Flashcard(subject = subject, term = "Action-Reaction", definition = "Newton's 3rd Law specifying forces occur in equal and opposite pairwise directions.", isFromTextbook = true)
            )
        }

        // Chemistry
        if (cleanTopic.contains("atom") || cleanTopic.contains("bond") || cleanSubject.contains("chem")) {
            // "chem" matches any subject containing that stem, such as "Chemistry" or
            // "Biochemistry", once the Biology and Physics tests have failed.
            return listOf(
                Flashcard(subject = subject, term = "Proton", definition = "A positively charged nucleon determining atomic number and mass calculations.", isFromTextbook = true),
                Flashcard(subject = subject, term = "Valence Electron", definition = "An electron residing in the outermost elemental shell, directing chemical reactive bonds.", isFromTextbook = true),
                Flashcard(subject = subject, term = "Covalent Bond", definition = "A link resulting from shared valence electron pairs between participating non-metals.", isFromTextbook = true),
                Flashcard(subject = subject, term = "Ionic Bond", definition = "Electrostatic force binding highly opposite charge ions (typically metal and non-metal).", isFromTextbook = true),
                Flashcard(subject = subject, term = "Boyle's Law", definition = "Physical gas law stating pressure and volume are inversely proportional at constant temperature.", isFromTextbook = true)
            )
        }

        // Default flashcards
        return listOf(
            Flashcard(subject = subject, term = "Active Recall", definition = "Testing your memory retrieval directly, which increases factual tracking speed by up to 150%.", isFromTextbook = true),
            Flashcard(subject = subject, term = "Study Set: $topic", definition = "The customized syllabus topic currently active inside your local study database.", isFromTextbook = true),
            Flashcard(subject = subject, term = "Lithosphere", definition = "The outermost rigid segment of Earth's planet structure holding the crust and top mantle.", isFromTextbook = true),
            Flashcard(subject = subject, term = "Inflation", definition = "The rate at which general product cost indices rise, reducing real monetary purchasing power.", isFromTextbook = true),
            Flashcard(subject = subject, term = "Pythagoras Theorem", definition = "Mathematical diagonal relation: the square of side a plus side b equals hypotenuse c squared.", isFromTextbook = true)
        )
    }
}
