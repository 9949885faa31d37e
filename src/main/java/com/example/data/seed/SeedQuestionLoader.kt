/*
 * Turns the bundled seed asset into QuizQuestion objects in one of two ways. The first reads the
 * whole JSON array into memory and parses it. The second streams the array one entry at a time and
 * keeps only one subject, exam type and year. Both paths pass every entry through toQuizQuestion,
 * which applies defaults and drops incomplete entries. The streaming path first rebuilds each
 * entry as a flat JSONObject with readObject, so the same checks apply to it.
 */
package com.example.data.seed

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import com.example.data.model.QuizQuestion
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SeedQuestionLoader {
    private const val ASSET_NAME = "question_bank_seed.json"

    @Throws(IOException::class, JSONException::class)
    fun load(context: Context): List<QuizQuestion> {
        // The whole asset is read into one string before parsing, and use closes the reader even
        // if reading throws.
        val jsonText = context.assets.open(ASSET_NAME).bufferedReader(Charsets.UTF_8).use { reader ->
            reader.readText()
        }
        return parse(jsonText)
    }

    // Streams the seed asset and keeps only questions matching the given subject, exam type and year.
    @Throws(IOException::class, JSONException::class)
    fun loadForSelection(
        context: Context,
        subject: String,
        examType: String,
        examYear: Int
    ): List<QuizQuestion> {
        // The selection is trimmed and case-folded the same way as each entry's fields, so "
        // Physics" matches "physics" and "waec" matches "WAEC".
        val normalizedSubject = subject.trim().lowercase()
        val normalizedExamType = examType.trim().uppercase()
        val matches = mutableListOf<QuizQuestion>()

        context.assets.open(ASSET_NAME).use { inputStream ->
            JsonReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                reader.beginArray()
                while (reader.hasNext()) {
                    val item = readObject(reader)
                    // These defaults apply only when the key is absent or null, so an entry
                    // without a subject matches only a "General Study" selection.
                    val itemSubject = item.optString("subject", "General Study").trim().lowercase()
                    val itemExamType = item.optString("examType", "WAEC").trim().uppercase()
                    // optInt parses the number text that readObject stored, and an entry with no
                    // year counts as 2026.
                    val itemYear = item.optInt("examYear", 2026)

                    if (
                        itemSubject == normalizedSubject &&
                        itemExamType == normalizedExamType &&
                        itemYear == examYear
                    ) {
                        // A matching entry that fails validation is silently left out.
                        toQuizQuestion(item)?.let(matches::add)
                    }
                }
                reader.endArray()
            }
        }

        return matches
    }

    @Throws(JSONException::class)
    fun parse(text: String): List<QuizQuestion> {
        // A JSONException is thrown if the text is not an array, and getJSONObject throws on any
        // element that is not an object, which aborts the whole parse.
        val array = JSONArray(text)
        val questions = mutableListOf<QuizQuestion>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            toQuizQuestion(item)?.let(questions::add)
        }
        return questions
    }

    // Reads one flat object; nulls are dropped and nested values are skipped.
    @Throws(IOException::class, JSONException::class)
    private fun readObject(reader: JsonReader): JSONObject {
        val item = JSONObject()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // Arrays and nested objects are skipped, so only top-level scalar fields reach
            // toQuizQuestion.
            when (reader.peek()) {
                // The null must still be consumed to advance the reader, and leaving the key out
                // lets opt calls fall back to their defaults.
                JsonToken.NULL -> reader.nextNull()
                JsonToken.STRING -> item.put(name, reader.nextString())
                // Numbers are kept as their text, which optInt and optString read as the full
                // parse does, so a fractional or large value does not abort the load.
                JsonToken.NUMBER -> item.put(name, reader.nextString())
                JsonToken.BOOLEAN -> item.put(name, reader.nextBoolean())
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return item
    }

    // Returns null for entries that are not a complete MCQ or theory question.
    private fun toQuizQuestion(item: JSONObject): QuizQuestion? {
        val questionText = item.optString("questionText").trim()
        val optionA = item.optString("optionA").trim()
        val optionB = item.optString("optionB").trim()
        val optionC = item.optString("optionC").trim()
        val optionD = item.optString("optionD").trim()
        // The answer is uppercased, so "b" is accepted as "B".
        val correctAnswer = item.optString("correctAnswer").trim().uppercase()
        val explanation = item.optString("explanation").trim()
        // A missing or blank type becomes MCQ, and "theory" becomes "THEORY".
        val questionType = item.optString("questionType", "MCQ").ifBlank { "MCQ" }.uppercase()
        // A missing or blank guide falls back to the explanation, so a theory entry passes with
        // just an 80-character explanation.
        val markingGuide = item.optString("markingGuide", explanation).ifBlank { explanation }

        val isValidMcq = questionType == "MCQ" &&
            listOf(optionA, optionB, optionC, optionD).all { it.isNotBlank() } &&
            correctAnswer in setOf("A", "B", "C", "D")
        val isValidTheory = questionType == "THEORY" && markingGuide.length >= 80

        // Both types need a question and an explanation of at least 80 characters.
        if (questionText.isBlank() || explanation.length < 80 || (!isValidMcq && !isValidTheory)) return null

        // maxScore is raised to 1 if it is zero or negative, and a blank imageAsset becomes null.
        return QuizQuestion(
            subject = item.optString("subject", "General Study").ifBlank { "General Study" }.trim(),
            topic = item.optString("topic", "General").ifBlank { "General" }.trim(),
            questionText = questionText,
            optionA = optionA,
            optionB = optionB,
            optionC = optionC,
            optionD = optionD,
            correctAnswer = correctAnswer,
            explanation = explanation,
            questionType = questionType,
            markingGuide = markingGuide,
            maxScore = item.optInt("maxScore", 1).coerceAtLeast(1),
            examType = item.optString("examType", "WAEC").ifBlank { "WAEC" }.trim().uppercase(),
            examYear = item.optInt("examYear", 2026),
            imageAsset = item.optString("imageAsset", "").trim().ifBlank { null }
        )
    }
}
