package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.QuizQuestion
import com.example.data.model.UserRole
import com.example.data.repository.StudyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = StudyRepository(application)

    private val _authError = MutableStateFlow<String?>(null)
    private val _currentUserRole = MutableStateFlow(UserRole.STUDENT)

    // Quiz library state
    private val _quizQuestions = MutableStateFlow<List<QuizQuestion>>(emptyList())

    // Question file parsing progress state
    private val _isParsingQuestions = MutableStateFlow(false)
    private val _parsingQuestionsProgress = MutableStateFlow(0f)
    private val _parsingQuestionsError = MutableStateFlow<String?>(null)

    // Full list of quiz questions
    private val _allQuestionsList = MutableStateFlow<List<QuizQuestion>>(emptyList())

    companion object {
        val INITIAL_ADMIN_EMAILS = setOf<String>()
    }

    fun updateQuizQuestion(question: QuizQuestion) {
        // The role is checked before launching, so a denied call starts no background work and
        // only reports through _authError.
        if (!_currentUserRole.value.canManageQuestions) {
            Log.w("StudyViewModel", "Security Protection: Unauthorized Q&A modification attempt by role ${_currentUserRole.value}")
            _authError.value = "Access Denied: Editing questions requires Admin or Moderator privileges."
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            updateQuizQuestionInBackground(question, this@StudyViewModel)
        }
    }

    fun clearParsingQuestionsError() {
        _parsingQuestionsError.value = null
    }

    fun clearAllQuestions() {
        val role = _currentUserRole.value
        if (!role.canManageQuestions) {
            _authError.value = "Access Denied: Only admins can clear questions."
            return
        }

        // Repository and list failures are only logged here. _authError is set only by the role
        // check above.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.clearAllQuizQuestions()
                // Local lists are emptied only after the repository clear returns. A thrown
                // exception leaves them as they were.
                _allQuestionsList.value = emptyList()
                _quizQuestions.value = emptyList()
                loadAllQuestions() // Refresh
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error clearing quiz questions: ${e.message}", e)
            }
        }
    }

    fun saveMathMethod(method: com.example.data.model.MathMethod) {
        if (!_currentUserRole.value.canManageQuestions) {
            _authError.value = "Access Denied: Only admins can edit math library content."
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.saveMathMethod(method)
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error saving math method: ${e.message}", e)
            }
        }
    }

    fun deleteMathMethod(id: String) {
        if (!_currentUserRole.value.canManageQuestions) {
            _authError.value = "Access Denied: Only admins can delete math library content."
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.deleteMathMethod(id)
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error deleting math method: ${e.message}", e)
            }
        }
    }

    fun parsePastQuestionsFile(fileName: String, fileBytes: ByteArray) {
        val lowerName = fileName.lowercase()
        // The extension check is case-insensitive, so "Q.JSON" passes. The lowercased name is what
        // the background parser receives.
        if (!lowerName.endsWith(".json") && !lowerName.endsWith(".txt")) {
            _parsingQuestionsError.value = "Invalid file format! Only .json and .txt files are allowed for import."
            _isParsingQuestions.value = false
            return
        }

        // Parsing state is raised and any earlier error cleared before the launch, so the UI shows
        // progress even before the IO work starts.
        _isParsingQuestions.value = true
        _parsingQuestionsProgress.value = 0.20f
        _parsingQuestionsError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            parsePastQuestionsFileInBackground(fileBytes, lowerName, this@StudyViewModel, fileName)
        }
    }

    private fun parseOptionsFromString(optionsStr: String): Array<String> {
        val options = arrayOf("", "", "", "")
        // Each match captures text after a letter marker (A-D followed by ")", "." or whitespace),
        // lazily up to the next marker or the end. "A) 2 B) 4 C) 6 D) 8" yields 2, 4, 6 and 8.
        val regex = """(?:[A-Da-d][\).\s]+)(.*?)(?=(?:[A-Da-d][\).\s]+)|$)""".toRegex()
        val matches = regex.findAll(optionsStr).map { it.groupValues[1].trim() }.toList()
        
        // Only the first four matches are kept. Fewer than four count as a failed match, so the
        // fallback below is tried.
        if (matches.size >= 4) {
            options[0] = matches[0]
            options[1] = matches[1]
            options[2] = matches[2]
            options[3] = matches[3]
        } else {
            // Fall back to one option per line, stripping a leading "A)", "b." etc.
            val lines = optionsStr.split("\n", ";", "\t").map { it.trim().replace(Regex("^[A-Da-d][\\).\\s]+"), "") }.filter { it.isNotBlank() }
            if (lines.size >= 4) {
                options[0] = lines[0]
                options[1] = lines[1]
                options[2] = lines[2]
                options[3] = lines[3]
            } else {
                // Under four pieces, the whole raw string goes into the first option and the other
                // three stay empty.
                options[0] = optionsStr
            }
        }
        return options
    }

    // Splits plain text into question blocks and reads options, answer and solution lines of each block
    @Throws(JSONException::class)
    private fun convertTxtToJsonArray(text: String): JSONArray {
        val jsonArray = JSONArray()
        // Block boundaries are line-start headers such as "Question 3:", "Q3" or "12.". Text
        // before the first header becomes a block of its own.
        val blocks = text.split(Regex("(?m)^(?:Question\\s*\\d*|Q\\d*|\\d+\\.)[:\\s]*"))
            .map { it.trim() }
            .filter { it.isNotBlank() }

        for (block in blocks) {
            val lines = block.lines().map { it.trim() }.filter { it.isNotBlank() }
            if (lines.isEmpty()) continue

            var optA = ""
            var optB = ""
            var optC = ""
            var optD = ""
            // A block with no answer line is stored with "A" as its answer.
            var ans = "A"
            var sol = ""
            val qLines = mutableListOf<String>()

            for (line in lines) {
                val lower = line.lowercase()
                when {
                    lower.startsWith("a)") || lower.startsWith("a.") || lower.startsWith("option a:") ->
                        optA = line.substringAfter(":").substringAfter(")").substringAfter(".").trim()
                    lower.startsWith("b)") || lower.startsWith("b.") || lower.startsWith("option b:") ->
                        optB = line.substringAfter(":").substringAfter(")").substringAfter(".").trim()
                    lower.startsWith("c)") || lower.startsWith("c.") || lower.startsWith("option c:") ->
                        optC = line.substringAfter(":").substringAfter(")").substringAfter(".").trim()
                    lower.startsWith("d)") || lower.startsWith("d.") || lower.startsWith("option d:") ->
                        optD = line.substringAfter(":").substringAfter(")").substringAfter(".").trim()
                    lower.startsWith("answer:") || lower.startsWith("ans:") || lower.startsWith("correct:") -> {
                        val parsed = line.substringAfter(":").trim().uppercase()
                        if (parsed.isNotEmpty()) {
                            // Only the first character is kept, uppercased, so "Ans: b) 4" stores
                            // "B".
                            ans = parsed.take(1)
                        }
                    }
                    lower.startsWith("solution:") || lower.startsWith("explanation:") ->
                        sol = line.substringAfter(":").trim()
                    // Unlabelled lines count as question text only until option A or B has been
                    // read. Later unlabelled lines extend the solution once one exists, and are
                    // otherwise dropped.
                    optA.isBlank() && optB.isBlank() -> qLines.add(line)
                    sol.isNotBlank() -> sol = "$sol $line"
                }
            }

            val qText = qLines.joinToString(" ")
            // Blocks without question text, such as a stray answer key, produce no entry.
            if (qText.isNotBlank()) {
                val obj = JSONObject()
                obj.put("question", qText)
                obj.put("optionA", optA)
                obj.put("optionB", optB)
                obj.put("optionC", optC)
                obj.put("optionD", optD)
                obj.put("answer", ans)
                obj.put("solution", sol)
                jsonArray.put(obj)
            }
        }
        return jsonArray
    }

    fun importCustomJsonQuestions(
        jsonText: String,
        targetSubject: String,
        targetExamType: String,
        targetExamYear: Int,
        targetTopic: String,
        onSuccess: (Int) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            importCustomJsonQuestionsInBackground(jsonText, this@StudyViewModel, targetSubject, targetTopic, targetExamType, targetExamYear, onError, onSuccess)
        }
    }
}
