package com.example.ui

import org.json.JSONArray
import org.json.JSONObject

suspend fun StudyViewModel.importCustomJsonQuestions(
    jsonText: String,
    targetSubject: String,
    targetTopic: String,
    targetExamType: String,
    targetExamYear: Int,
    onError: (String) -> Unit,
    onSuccess: (Int) -> Unit
) {
    try {
        var cleanJson = jsonText.trim()
        if (cleanJson.startsWith("```json")) {
            // "```json" is tested before "```" because "```json" also starts with "```", and the
            // shorter test would leave "json" in front of the payload. For example,
            // "```json\n[...]\n```" becomes "[...]".
            cleanJson = cleanJson.substringAfter("```json").substringBeforeLast("```").trim()
        } else if (cleanJson.startsWith("```")) {
            cleanJson = cleanJson.substringAfter("```").substringBeforeLast("```").trim()
        }
        
        if (cleanJson.isBlank()) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                onError("JSON file/text is empty.")
            }
            return
        }

        val questionsList = mutableListOf<com.example.data.model.QuizQuestion>()
        
        // Accept a JSON array, a single JSON object, or plain text
        val arr = if (cleanJson.startsWith("[")) {
            JSONArray(cleanJson)
        } else if (cleanJson.startsWith("{")) {
            val singleObj = JSONObject(cleanJson)
            JSONArray().apply { put(singleObj) }
        } else {
            // Not JSON, convert the plain text into a JSON array
            convertTxtToJsonArray(cleanJson)
        }

        for (i in 0 until arr.length()) {
            // Entries that are not objects, such as numbers or nested arrays, are skipped without
            // an error.
            val obj = arr.optJSONObject(i) ?: continue
            
            // Handle extraction flexibly (supports question, questionText, options object, optionA keys, etc.)
            val questionText = obj.optString("question", obj.optString("questionText", "")).trim()
            if (questionText.isBlank()) continue

            // Extract options A, B, C, and D flexibly:
            val optionA: String
            val optionB: String
            val optionC: String
            val optionD: String

            val opts = obj.opt("options")
            if (opts is JSONArray) {
                optionA = opts.optString(0, "")
                optionB = opts.optString(1, "")
                optionC = opts.optString(2, "")
                optionD = opts.optString(3, "")
            } else if (opts is JSONObject) {
                // The uppercase key wins when both "A" and "a" are present.
                optionA = opts.optString("A", opts.optString("a", ""))
                optionB = opts.optString("B", opts.optString("b", ""))
                optionC = opts.optString("C", opts.optString("c", ""))
                optionD = opts.optString("D", opts.optString("d", ""))
            } else if (opts is String && opts.isNotBlank()) {
                // Indexes 0 to 3 are read, so the result needs at least four entries; otherwise
                // this throws and the outer catch reports the whole import as failed.
                val parsedOpts = parseOptionsFromString(opts)
                optionA = parsedOpts[0]
                optionB = parsedOpts[1]
                optionC = parsedOpts[2]
                optionD = parsedOpts[3]
            } else {
                optionA = obj.optString("optionA", obj.optString("a", ""))
                optionB = obj.optString("optionB", obj.optString("b", ""))
                optionC = obj.optString("optionC", obj.optString("c", ""))
                optionD = obj.optString("optionD", obj.optString("d", ""))
            }

            // Normalize the answer to a single letter A-D, defaulting to "A"
            val rawAns = obj.optString("answer", obj.optString("correctAnswer", "A")).trim().uppercase()
            var normAns = rawAns
            // Only the first letter is kept, so "B) Paris" becomes "B" and "CORRECT" becomes "C".
            if (normAns.length > 1 && (normAns.startsWith("A") || normAns.startsWith("B") || normAns.startsWith("C") || normAns.startsWith("D"))) {
                normAns = normAns.take(1)
            }
            // Any other value, including an empty one, is stored as "A".
            if (normAns !in setOf("A", "B", "C", "D")) {
                normAns = "A"
            }

            val explanation = obj.optString("solution", obj.optString("explanation", "")).trim()
            val imgAsset = obj.optString("imageAsset", "").trim().ifBlank { null }
            
            // ifBlank also covers a key that is present but empty, which optString alone would
            // return as "".
            val subject = obj.optString("subject", targetSubject).ifBlank { targetSubject }
            val topic = obj.optString("topic", targetTopic).ifBlank { targetTopic }
            val examType = obj.optString("examType", targetExamType).ifBlank { targetExamType }
            // A missing or non-numeric examYear falls back to targetExamYear.
            val examYear = obj.optInt("examYear", targetExamYear)

            questionsList.add(
                com.example.data.model.QuizQuestion(
                    subject = subject,
                    topic = topic,
                    questionText = questionText,
                    optionA = optionA,
                    optionB = optionB,
                    optionC = optionC,
                    optionD = optionD,
                    correctAnswer = normAns,
                    explanation = explanation,
                    examType = examType,
                    examYear = examYear,
                    imageAsset = imgAsset
                )
            )
        }

        // If every entry was skipped, nothing is saved.
        if (questionsList.isEmpty()) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                onError("No valid questions found in the text/JSON file.")
            }
            return
        }

        // 1. Save locally
        repository.saveQuizQuestions(questionsList)

        // 2. Push to Supabase as well; failures per question are only logged
        if (com.example.data.api.SupabaseAuth.isConfigured()) {
            // The remote push runs only after the local save, and a remote failure never rolls
            // that save back.
            for (q in questionsList) {
                val remoteMap = mapOf(
                    "subject" to q.subject,
                    "topic" to q.topic,
                    "question_text" to q.questionText,
                    "option_a" to q.optionA,
                    "option_b" to q.optionB,
                    "option_c" to q.optionC,
                    "option_d" to q.optionD,
                    "correct_answer" to q.correctAnswer,
                    "explanation" to q.explanation,
                    "image_asset" to (q.imageAsset ?: ""),
                    "exam_type" to q.examType,
                    "exam_year" to q.examYear
                )
                // Each question gets its own try, so one rejected insert neither stops the rest
                // nor fails the import.
                try {
                    com.example.data.api.SupabaseAuth.insertQuizQuestionRemote(remoteMap)
                } catch (e: Exception) {
                    android.util.Log.e("StudyViewModel", "Error pushing imported question to Supabase: ${e.message}")
                }
            }
        }

        // 3. Reload the question bank in StudyViewModel
        loadAllQuestions()
        refreshCustomQuestions()

        // The reported count is what was parsed and saved locally, even if some remote inserts
        // failed.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            onSuccess(questionsList.size)
        }
    } catch (e: Exception) {
        android.util.Log.e("StudyViewModel", "Error importing custom JSON questions: ${e.message}", e)
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            onError("Failed to parse and import JSON. Point format or structure is broken: ${e.message}")
        }
    }
}
