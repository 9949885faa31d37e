package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.SupabaseAuth
import com.example.data.model.QuizQuestion
import com.example.data.model.UserRole
import com.example.data.repository.StudyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds the role gate, the cloud sync flags and the question lists the UI observes. Question
 * changes are written locally first and then mirrored to Supabase when it is configured.
 */
class StudyViewModel(
    application: Application,
    private val repository: StudyRepository
) : AndroidViewModel(application) {

    // Role-based security tracker: Starts as student by default
    private val _currentUserRole = MutableStateFlow(UserRole.STUDENT)
    val currentUserRole: StateFlow<UserRole> = _currentUserRole

    // Authorization/Security Error message stream to display alerts
    private val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError

    // Cloud sync status trackers
    private val _supabaseConfigured = MutableStateFlow(com.example.data.api.SupabaseAuth.isConfigured())
    val supabaseConfigured: StateFlow<Boolean> = _supabaseConfigured

    private val _isSupabaseSyncing = MutableStateFlow(false)
    val isSupabaseSyncing: StateFlow<Boolean> = _isSupabaseSyncing

    private val _supabaseSyncError = MutableStateFlow<String?>(null)
    val supabaseSyncError: StateFlow<String?> = _supabaseSyncError

    // State flows for custom and all questions
    private val _customQuestions = MutableStateFlow<List<QuizQuestion>>(emptyList())
    val customQuestions: StateFlow<List<QuizQuestion>> = _customQuestions

    private val _allQuestionsList = MutableStateFlow<List<QuizQuestion>>(emptyList())
    val allQuestionsList: StateFlow<List<QuizQuestion>> = _allQuestionsList

    // Built-in sample physics textbook content, encoded as UTF-8
    private val physicsTextbookDefaultBytes: ByteArray
        get() = "Chapter 1: Principles of Quantum Physics and Mechanics\n\nSection 1.1: Wave-Particle Duality and Photon Energies\nIn classical mechanics, waves and particles are distinct entities. A particle is localized, possessing mass and momentum, whereas waves are spread out, exhibiting diffraction and interference. However, quantum physics bridges these concepts.\n\nThe energy \$E\$ of a light quantum (photon) is directly proportional to its electromagnetic wave frequency \$\\nu\$ as defined by Planck's equation:\n\$\$E = h \\nu\$\$\nwhere \$h\$ is Planck's constant (\$6.626 \\times 10^{-34} \\text{ J}\\cdot\\text{s}\$).\n\nSection 1.2: De Broglie Matter Waves\nIn 1924, Louis de Broglie hypothesized that if light waves behave like particles, then material particles (like electrons) must also display wave-like characteristics. The wavelength of a material particle is related to its momentum \$p\$ by the equation:\n\$\$\\lambda = \\frac{h}{p}\$\$\n\nTo compare subatomic particles, view the physical constants table:\n| Particle | Mass (kg) | Charge (C) | Rest Energy |\n|---|---|---|---|\n| Electron | 9.11e-31 | -1.60e-19 | 0.511 MeV |\n| Proton | 1.67e-27 | +1.60e-19 | 938.27 MeV |\n| Neutron | 1.67e-27 | 0.00 | 939.57 MeV |\n\nThese characteristics determine the wave behavior of atomic structures under external potentials.\n\nChapter 2: Thermodynamics and Statistical Mechanics\n\nSection 2.1: Laws of Entropy and Heat Flow\nThe second law of thermodynamics states that the total entropy of an isolated system always increases over time. Entropy \$S\$ measures the state of molecular disorder.\n\nIn statistical mechanics, Boltzmann's entropy formula relates entropy to the number of microscopic configurations \$W\$:\n\$\$S = k_B \\ln(W)\$\$\nwhere \$k_B\$ is Boltzmann's constant (\$1.380 \\times 10^{-23} \\text{ J/K}\$)."
            .toByteArray(Charsets.UTF_8)

    fun refreshSupabaseConfigState() {
        _supabaseConfigured.value = com.example.data.api.SupabaseAuth.isConfigured()
    }

    fun syncQuestionsWithSupabase() {
        // When Supabase is not configured, this returns before the syncing flag or error are
        // touched, so neither one is reset.
        if (!com.example.data.api.SupabaseAuth.isConfigured()) {
            _supabaseConfigured.value = false
            return
        }
        // The flags are set on the caller's thread before the launch, so the UI shows syncing at
        // once rather than after the IO coroutine starts.
        _supabaseConfigured.value = true
        _isSupabaseSyncing.value = true
        _supabaseSyncError.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val rawList = com.example.data.api.SupabaseAuth.fetchQuizQuestions()
                if (rawList != null) {
                    // A row that throws while being built is logged and dropped, and the rest
                    // still sync. Missing or mistyped fields get defaults: id 0, subject "Custom",
                    // answer "A", exam "WAEC", year 2026. Numeric fields accept any Number, so an
                    // exam_year of 2019.0 becomes 2019.
                    val questionsList = rawList.mapNotNull { map ->
                        try {
                            QuizQuestion(
                                id = (map["id"] as? Number)?.toInt() ?: 0,
                                subject = map["subject"] as? String ?: "Custom",
                                topic = map["topic"] as? String ?: "",
                                question = map["question_text"] as? String ?: "",
                                optionA = map["option_a"] as? String ?: "",
                                optionB = map["option_b"] as? String ?: "",
                                optionC = map["option_c"] as? String ?: "",
                                optionD = map["option_d"] as? String ?: "",
                                correctAnswer = map["correct_answer"] as? String ?: "A",
                                explanation = map["explanation"] as? String ?: "",
                                examType = map["exam_type"] as? String ?: "WAEC",
                                examYear = (map["exam_year"] as? Number)?.toInt() ?: 2026,
                                imageAsset = map["image_asset"] as? String
                            )
                        } catch (e: Exception) {
                            Log.e("StudyViewModel", "Error parsing remote question map: ${e.message}", e)
                            null
                        }
                    }
                    // An empty result skips the save, so local questions are kept. It still counts
                    // as a success, and the error is cleared.
                    if (questionsList.isNotEmpty()) {
                        repository.saveQuizQuestions(questionsList)
                    }
                    _supabaseSyncError.value = null
                    Log.d("StudyViewModel", "Successfully synchronized ${questionsList.size} questions from Supabase.")
                } else {
                    // A null list means the fetch failed. A table with no rows returns an empty
                    // list instead.
                    _supabaseSyncError.value = "Failed to fetch from Supabase. Verify 'quiz_questions' table is created."
                }
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Supabase sync error: ${e.message}", e)
                _supabaseSyncError.value = "Error: ${e.localizedMessage}"
            } finally {
                // This always runs, even after an error, so the syncing flag can't stay stuck and
                // both lists are reloaded from the repository.
                _isSupabaseSyncing.value = false
                // Refresh lists to reflect new database state
                loadAllQuestions()
                refreshCustomQuestions()
            }
        }
    }

    /**
     * The role is checked before any work starts. A rejected call sets authError and never reaches
     * the repository or Supabase.
     */
    fun saveContributedQuestion(question: QuizQuestion) {
        // SECURITY GATE: Enforce Moderator or Admin permissions
        if (!_currentUserRole.value.canManageQuestions) {
            Log.w("StudyViewModel", "Security Protection: Unauthorized Q&A creation attempt by role ${_currentUserRole.value}")
            _authError.value = "Access Denied: Creating questions requires Admin or Moderator privileges."
            return
        }

        // The local save comes first, so the question is kept even if the Supabase push fails. A
        // push that returns false only sets supabaseSyncError.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 1. Save locally
                repository.saveQuizQuestion(question)

                // 2. Save to Supabase if configured
                if (com.example.data.api.SupabaseAuth.isConfigured()) {
                    _isSupabaseSyncing.value = true
                    val success = com.example.data.api.SupabaseAuth.contributeQuizQuestion(question)
                    if (success) {
                        _supabaseSyncError.value = null
                        Log.d("StudyViewModel", "Successfully pushed contributed question to Supabase.")
                    } else {
                        _supabaseSyncError.value = "Saved locally, but failed to push to Supabase. Make sure table 'quiz_questions' is created."
                    }
                }
            } catch (e: Exception) {
                // Here the exception is only logged. Neither authError nor supabaseSyncError
                // changes, so a failed local save shows nothing to the user.
                Log.e("StudyViewModel", "Error saving contributed question: ${e.message}", e)
            } finally {
                _isSupabaseSyncing.value = false
                refreshCustomQuestions()
                loadAllQuestions()
            }
        }
    }

    fun refreshCustomQuestions() {
        // Each call starts its own coroutine. When calls overlap, whichever finishes last sets the
        // list.
        viewModelScope.launch {
            try {
                // "Custom" is also the subject given to remote rows that have none, so those rows
                // show up here.
                val questions = repository.getQuestionsForSubject("Custom")
                _customQuestions.value = questions
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error refreshing custom questions: ${e.message}", e)
            }
        }
    }

    fun loadAllQuestions() {
        viewModelScope.launch {
            try {
                val allQuestions = repository.getAllQuestionsRaw()
                _allQuestionsList.value = allQuestions
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error loading all raw questions: ${e.message}", e)
            }
        }
    }

    /**
     * The same role gate as saving applies here. A rejected delete sets authError and returns
     * before any data changes.
     */
    fun deleteQuizQuestion(id: Int) {
        // SECURITY GATE: Enforce Moderator or Admin permissions
        if (!_currentUserRole.value.canManageQuestions) {
            Log.w("StudyViewModel", "Security Protection: Unauthorized Q&A deletion attempt by role ${_currentUserRole.value}")
            _authError.value = "Access Denied: Deleting questions requires Admin or Moderator privileges."
            return
        }

        // The local delete runs before the remote one. A failed remote delete leaves the row on
        // Supabase, and the next sync saves it back locally.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 1. Delete locally
                repository.deleteQuizQuestion(id)

                // 2. Delete from Supabase if configured
                if (com.example.data.api.SupabaseAuth.isConfigured()) {
                    _isSupabaseSyncing.value = true
                    val success = com.example.data.api.SupabaseAuth.deleteQuizQuestion(id)
                    if (success) {
                        _supabaseSyncError.value = null
                        Log.d("StudyViewModel", "Successfully deleted question ID $id from Supabase.")
                    } else {
                        _supabaseSyncError.value = "Deleted locally, but failed to delete from Supabase."
                    }
                }
            } catch (e: Exception) {
                Log.e("StudyViewModel", "Error deleting quiz question: ${e.message}", e)
            } finally {
                _isSupabaseSyncing.value = false
                refreshCustomQuestions()
                loadAllQuestions()
            }
        }
    }

}
