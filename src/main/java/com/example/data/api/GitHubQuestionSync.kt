/*
 * Downloads quiz questions from a GitHub repository and stores them through StudyRepository.
 * syncQuestions lists the repository contents with the GitHub contents API and keeps CSV files
 * whose names split on underscores into board, subject and year. For each kept file it fetches the
 * raw text with fetchRawContent and turns the rows into QuizQuestion objects with
 * parseCsvQuestions and parseCsvLine. When a file yields questions, the stored rows for that
 * subject, board and year are deleted before the new ones are saved. The shared OkHttpClient makes
 * blocking calls, so the work runs on the IO dispatcher, and a thrown exception becomes a failed
 * Result.
 */
package com.example.data.api

import android.content.Context
import android.util.Log
import com.example.data.model.QuizQuestion
import com.example.data.repository.StudyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

object GitHubQuestionSync {
    private const val TAG = "GitHubQuestionSync"
    private const val GITHUB_REPO_URL = "https://api.github.com/repos/example-owner/Questions/contents"
    private const val RAW_URL_BASE = "https://raw.githubusercontent.com/example-owner/Questions/main/"
    
    private val client = OkHttpClient()

    /**
     * Returns the number of questions saved across all files. A file with a malformed name, a
     * failed download or no usable rows is skipped and adds nothing to the total. Files saved
     * before a later exception stay saved, even though the Result is a failure.
     */
    suspend fun syncQuestions(context: Context, repository: StudyRepository): Result<Int> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Starting sync from $GITHUB_REPO_URL")
            val request = Request.Builder()
                .url(GITHUB_REPO_URL)
                .header("Accept", "application/vnd.github.v3+json")
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext Result.failure(Exception("Failed to list files: ${response.code} ${response.message}"))
            }

            val responseBody = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response from GitHub API"))
            val filesArray = JSONArray(responseBody)
            
            var totalSynced = 0

            for (i in 0 until filesArray.length()) {
                val fileObj = filesArray.getJSONObject(i)
                val fileName = fileObj.getString("name")
                
                if (!fileName.lowercase().endsWith(".csv")) continue
                
                // Parse filename: CEE_Chemistry_2024.csv -> CEE, Chemistry, 2024
                val parts = fileName.removeSuffix(".csv").removeSuffix(".CSV").split("_")
                // Parts after the third are ignored, so CEE_Chemistry_2024_v2.csv still gives
                // board CEE, subject Chemistry and year 2024.
                if (parts.size < 3) continue
                
                val boardId = parts[0].uppercase()
                // Hyphens become spaces, so Organic-Chemistry is stored as "Organic Chemistry".
                // The same string is used as the delete key.
                val subjectRaw = parts[1].replace("-", " ").trim()
                // A year that is not a number skips the whole file.
                val year = parts[2].toIntOrNull() ?: continue

                Log.d(TAG, "Syncing $boardId $subjectRaw $year from $fileName")
                
                // Fetch raw CSV content
                val rawUrl = RAW_URL_BASE + fileName
                val contentData = fetchRawContent(rawUrl) ?: continue
                
                // Parse questions from CSV
                val questions = parseCsvQuestions(contentData, subjectRaw, boardId, year)
                // When a file parses to no questions, the questions already stored for that
                // subject, board and year are left in place.
                if (questions.isNotEmpty()) {
                    // Replace existing questions for this subject/board/year
                    repository.deleteQuestionsForSubjectBoardAndYear(subjectRaw, boardId, year)
                    repository.saveQuizQuestions(questions)
                    totalSynced += questions.size
                    Log.d(TAG, "Successfully synced ${questions.size} questions for $subjectRaw ($year)")
                }
            }

            Result.success(totalSynced)
        } catch (e: Exception) {
            Log.e(TAG, "Sync failed", e)
            Result.failure(e)
        }
    }

    /**
     * Returns null both on a non-success status and on any exception, so the caller can skip the
     * file with a single elvis check.
     */
    private fun fetchRawContent(url: String): String? {
        return try {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                response.body?.string()
            } else {
                response.close()
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch raw content from $url", e)
            null
        }
    }

    /**
     * Treats the first line as a header. A row is dropped when it has fewer than seven columns or
     * when its question text or option A is blank. examType receives the board id.
     */
    private fun parseCsvQuestions(csvData: String, subject: String, examType: String, examYear: Int): List<QuizQuestion> {
        val lines = csvData.lines()
        if (lines.size < 2) return emptyList()
        
        val questions = mutableListOf<QuizQuestion>()
        
        // Skip header
        for (i in 1 until lines.size) {
            val line = lines[i]
            if (line.isBlank()) continue
            
            val cols = parseCsvLine(line)
            if (cols.size < 7) continue
            
            val topicSubtopic = cols.getOrNull(0)?.trim() ?: ""
            val questionText = cols.getOrNull(1)?.trim() ?: ""
            val optionA = cols.getOrNull(2)?.trim() ?: ""
            val optionB = cols.getOrNull(3)?.trim() ?: ""
            val optionC = cols.getOrNull(4)?.trim() ?: ""
            val optionD = cols.getOrNull(5)?.trim() ?: ""
            // The answer is trimmed and upper-cased, so " b " becomes "B". It is not checked
            // against the four options.
            val correctOption = cols.getOrNull(6)?.trim()?.uppercase() ?: "A"
            // Columns 7 and 8 (the noble-gas and lightning-quiz tags) have no QuizQuestion column
            // and are not read.
            
            if (questionText.isNotBlank() && optionA.isNotBlank()) {
                // A blank topic column is stored as "General".
                val topic = topicSubtopic.ifBlank { "General" }
                
                questions.add(
                    QuizQuestion(
                        subject = subject,
                        topic = topic,
                        questionText = questionText,
                        optionA = optionA,
                        optionB = optionB,
                        optionC = optionC,
                        optionD = optionD,
                        correctAnswer = correctOption,
                        examType = examType,
                        examYear = examYear
                    )
                )
            }
        }
        return questions
    }

    /**
     * Splits one CSV row on commas that are outside double quotes. The quote characters are not
     * kept, and a doubled quote inside a quoted field becomes one literal quote. For example,
     * a,"b,""c""",d gives the fields a, then b,"c", then d.
     */
    private fun parseCsvLine(line: String): List<String> {
        val result = mutableListOf<String>()
        var inQuotes = false
        var currentString = StringBuilder()
        
        var i = 0
        while (i < line.length) {
            val char = line[i]
            if (char == '"') {
                if (inQuotes && i + 1 < line.length && line[i + 1] == '"') {
                    currentString.append('"')
                    i++
                } else {
                    inQuotes = !inQuotes
                }
            } else if (char == ',' && !inQuotes) {
                result.add(currentString.toString())
                currentString = StringBuilder()
            } else {
                currentString.append(char)
            }
            i++
        }
        // The last field is always added, so an empty line gives one empty field and a trailing
        // comma gives a trailing empty field.
        result.add(currentString.toString())
        return result
    }
}
