package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.UserMemory
import com.example.data.repository.StudyRepository
import com.example.util.LearnerMemoryExtractor
import com.example.util.SafeCalculator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: StudyRepository = (application as com.example.GiaSuAIApplication).container.repository

    // Upper bound on the number of facts kept per memory owner.
    private val maxRememberedFacts: Int = MemorySources.MAX_REMEMBERED_FACTS

    // Feature: Student-specific memory facts extracted from natural chat.
    private val _relevantMemories = MutableStateFlow<List<UserMemory>>(emptyList())

    private val _authUserId = MutableStateFlow<String?>(null)

    /**
     * A null or blank auth id falls back to "local_guest", so every signed-out session shares one
     * memory owner.
     */
    private fun memoryOwnerId(): String =
        _authUserId.value?.takeIf { it.isNotBlank() } ?: "local_guest"

    private fun loadRelevantMemories() {
        // The owner is read before launching, so the load targets whoever was signed in when it
        // was requested.
        val ownerId = memoryOwnerId()
        viewModelScope.launch(Dispatchers.IO) {
            // A failed read shows an empty list instead of propagating. Up to 100 rows are
            // fetched, then cut to the cap.
            _relevantMemories.value = runCatching {
                repository.getUserMemories(ownerId, 100)
            }.getOrElse { emptyList() }
                .take(maxRememberedFacts)
        }
    }

    private fun rememberRelevantFact(message: String) {
        // A null extraction means nothing is stored, and no coroutine is started.
        val extracted = LearnerMemoryExtractor.extract(message) ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val ownerId = memoryOwnerId()
            // If the read fails, current is empty, so the duplicate check and eviction are skipped
            // and the save still runs.
            val current = runCatching {
                repository.getUserMemories(ownerId, 100)
            }.getOrElse { emptyList() }
            if (current.any { it.fact.equals(extracted.fact, ignoreCase = true) }) return@launch

            // Memory policy: keep memory useful and bounded by evicting the
            // oldest remembered fact once the owner's cap is reached.
            if (current.size >= maxRememberedFacts) {
                current.minByOrNull { it.lastUsedAt }?.let { oldest ->
                    repository.deleteUserMemory(oldest.id, ownerId)
                }
            }

            repository.saveUserMemory(
                UserMemory(
                    ownerId = ownerId,
                    category = extracted.category,
                    fact = extracted.fact.take(180),
                    keywords = extracted.keywords
                )
            )
            // Re-reading at the cap keeps observers in step with what was stored.
            _relevantMemories.value = repository.getUserMemories(
                ownerId,
                maxRememberedFacts
            )
        }
    }

    private fun rememberCalculationAudit(calculation: SafeCalculator.CalculationResult) {
        val fact = "CALCULATION: ${calculation.expression} = ${calculation.formatted}"
        viewModelScope.launch(Dispatchers.IO) {
            val ownerId = memoryOwnerId()
            val current = runCatching {
                repository.getUserMemories(
                    ownerId,
                    100
                )
            }.getOrElse { emptyList() }

            // The fact text holds both the expression and the result, so only an identical
            // calculation counts as a duplicate.
            if (current.any { it.fact.equals(fact, ignoreCase = true) }) return@launch

            if (current.size >= maxRememberedFacts) {
                current.minByOrNull { it.lastUsedAt }?.let { oldest ->
                    repository.deleteUserMemory(oldest.id, ownerId)
                }
            }

            // Unlike rememberRelevantFact, this does not refresh _relevantMemories.
            repository.saveUserMemory(
                UserMemory(
                    ownerId = ownerId,
                    category = "calculation",
                    fact = fact.take(180),
                    keywords = "calculation ${calculation.expression}"
                )
            )
        }
    }

    companion object {
    }
}
