/*
 * Gives the rest of the app one entry point to the local study database, passing each call to
 * StudyDao with its arguments unchanged and returning the DAO's result as is. Live views come
 * either as Flow properties, built once when the repository is created, or as methods that return
 * a Flow. One-shot reads and all writes are suspend functions, so they must run inside a
 * coroutine. The repository holds nothing but the DAO references and the Flows taken from them, so
 * any filtering, ordering or conflict handling comes from the DAO queries.
 */
package com.example.data.repository

import com.example.data.database.SearchDao
import com.example.data.database.StudyDao
import com.example.data.model.ChatMessage
import com.example.data.model.Conversation
import com.example.data.model.Flashcard
import com.example.data.model.IndexedDbRecord
import com.example.data.model.LocalFlashcardProgress
import com.example.data.model.LocalLearningProgress
import com.example.data.model.LocalQuestionAttempt
import com.example.data.model.MathMethod
import com.example.data.model.MethodMastery
import com.example.data.model.PendingProgressMutation
import com.example.data.model.PendingQuestion
import com.example.data.model.QuizAttempt
import com.example.data.model.QuizQuestion
import com.example.data.model.QuizQuestionSummary
import com.example.data.model.StudyNote
import com.example.data.model.UserMemory

import kotlinx.coroutines.flow.Flow

/**
 * searchDao is public while studyDao is private, so callers can reach SearchDao directly through
 * this object.
 */
class StudyRepository(private val studyDao: StudyDao, val searchDao: SearchDao) {
    /**
     * Each of these seven properties calls its DAO getter once, when the repository is built, so
     * every reader shares the same Flow instance instead of asking the DAO again.
     */
    val allNotes: Flow<List<StudyNote>> = studyDao.getAllNotes()
    val allFlashcards: Flow<List<Flashcard>> = studyDao.getAllFlashcards()
    val allQuizQuestions: Flow<List<QuizQuestionSummary>> = studyDao.getAllQuizQuestions()
    val allPendingQuestions: Flow<List<PendingQuestion>> = studyDao.getAllPendingQuestions()
    val allAttempts: Flow<List<QuizAttempt>> = studyDao.getAllQuizAttempts()
    val allIndexedDbRecords: Flow<List<IndexedDbRecord>> = studyDao.getAllIndexedDbRecords()
    val allMathMethods: Flow<List<MathMethod>> = studyDao.getAllMathMethods()

    /**
     * The subject string is passed through unchanged, so the matching rules, such as case or
     * partial matches, belong to the DAO query.
     */
    fun getNotes(subject: String): Flow<List<StudyNote>> = studyDao.getNotesBySubject(subject)
    /**
     * Returns the DAO's Long from the insert unchanged, while the bulk saveNotes returns nothing.
     */
    suspend fun saveNote(note: StudyNote): Long = studyDao.insertNote(note)
    suspend fun saveNotes(notes: List<StudyNote>) { studyDao.insertNotes(notes) }
    /**
     * Which notes count as synced is decided by the DAO query, not here.
     */
    suspend fun clearSyncedStudyNotes() { studyDao.clearSyncedStudyNotes() }
    suspend fun deleteNote(id: Int) { studyDao.deleteNoteById(id) }

    fun getFlashcards(subject: String): Flow<List<Flashcard>> = studyDao.getFlashcardsBySubject(subject)
    suspend fun saveFlashcard(card: Flashcard) { studyDao.insertFlashcard(card) }
    suspend fun saveFlashcards(cards: List<Flashcard>) { studyDao.insertFlashcards(cards) }
    suspend fun clearSyncedFlashcards() { studyDao.clearSyncedFlashcards() }
    suspend fun updateFlashcard(card: Flashcard) { studyDao.updateFlashcard(card) }
    suspend fun deleteFlashcard(id: Int) { studyDao.deleteFlashcardById(id) }

    /**
     * Unlike getNotes and getFlashcards, question reads are one-shot suspend calls that return a
     * list, so callers get a snapshot and must read again to see later writes.
     */
    suspend fun getQuestionsForSubject(subject: String): List<QuizQuestion> = studyDao.getQuestionsForSubject(subject)
    /**
     * All three filters are forwarded together, and examYear is not range-checked here, so zero or
     * negative values reach the query as given.
     */
    suspend fun getQuestionsForSubjectBoardAndYear(subject: String, examType: String, examYear: Int): List<QuizQuestion> =
        studyDao.getQuestionsForSubjectBoardAndYear(subject, examType, examYear)
    suspend fun searchQuizQuestions(query: String): List<QuizQuestion> = studyDao.searchQuizQuestions(query)
    suspend fun getAllQuestionsRaw(): List<QuizQuestion> = studyDao.getAllQuestionsRaw()
    suspend fun saveQuizQuestion(question: QuizQuestion) { studyDao.insertQuizQuestion(question) }
    suspend fun updateQuizQuestion(question: QuizQuestion) { studyDao.updateQuizQuestion(question) }
    suspend fun deleteQuizQuestion(id: Int) { studyDao.deleteQuizQuestionById(id) }
    /**
     * Returns the DAO's list of Long results for the insert, and an empty input list is forwarded
     * as is.
     */
    suspend fun saveQuizQuestions(questions: List<QuizQuestion>): List<Long> = studyDao.insertQuizQuestions(questions)
    suspend fun clearAllQuizQuestions() { studyDao.clearAllQuizQuestions() }
    /**
     * Takes the same three filters as getQuestionsForSubjectBoardAndYear, so a caller can drop one
     * exam set before saving a new one with saveQuizQuestions.
     */
    suspend fun deleteQuestionsForSubjectBoardAndYear(subject: String, examType: String, examYear: Int) {
        studyDao.deleteQuestionsForSubjectBoardAndYear(subject, examType, examYear)
    }

    suspend fun savePendingQuestion(pending: PendingQuestion) { studyDao.insertPendingQuestion(pending) }
    suspend fun updatePendingQuestion(pending: PendingQuestion) { studyDao.updatePendingQuestion(pending) }
    suspend fun deletePendingQuestion(id: Int) { studyDao.deletePendingQuestionById(id) }
    suspend fun clearAllPendingQuestions() { studyDao.clearAllPendingQuestions() }

    suspend fun saveAttempt(attempt: QuizAttempt) { studyDao.insertQuizAttempt(attempt) }
    suspend fun deleteAttempt(id: Int) { studyDao.deleteQuizAttemptById(id) }

    fun getRecordsByStore(storeName: String): Flow<List<IndexedDbRecord>> = studyDao.getRecordsByStore(storeName)
    /**
     * Returns null when the DAO finds no record for this store and key pair.
     */
    suspend fun getRecord(storeName: String, key: String): IndexedDbRecord? = studyDao.getRecord(storeName, key)
    suspend fun saveRecord(record: IndexedDbRecord) { studyDao.insertRecord(record) }
    /**
     * Takes a single compositeKey string, unlike getRecord and deleteRecord, which take storeName
     * and key separately, so the caller must build the key in the form the DAO matches on.
     */
    suspend fun markRecordSynced(compositeKey: String) { studyDao.markRecordSynced(compositeKey) }
    suspend fun deleteRecord(storeName: String, key: String) { studyDao.deleteRecord(storeName, key) }
    suspend fun clearRecordStore(storeName: String) { studyDao.clearStore(storeName) }
    suspend fun getPendingSyncRecords(): List<IndexedDbRecord> = studyDao.getPendingSyncRecords()
    suspend fun getPendingSyncRecordsForStore(storeName: String): List<IndexedDbRecord> =
        studyDao.getPendingSyncRecordsForStore(storeName)

    suspend fun saveMathMethods(methods: List<MathMethod>) { studyDao.insertMathMethods(methods) }
    suspend fun saveMathMethod(method: MathMethod) { studyDao.insertMathMethod(method) }
    /**
     * Math method ids are strings, unlike the Int ids used to delete notes, flashcards, questions
     * and attempts.
     */
    suspend fun deleteMathMethod(id: String) { studyDao.deleteMathMethodById(id) }
    suspend fun searchMathMethods(query: String): List<MathMethod> = studyDao.searchMathMethods(query)

    fun getUserMethodMastery(userId: String): Flow<List<MethodMastery>> = studyDao.getUserMethodMastery(userId)
    suspend fun saveMethodMastery(mastery: MethodMastery) { studyDao.insertMethodMastery(mastery) }

    /**
     * Each conversation and chat call forwards userId to the DAO, and the chat calls also forward
     * sessionId.
     */
    suspend fun getConversations(userId: String): List<Conversation> =
        studyDao.getConversations(userId)

    suspend fun getActiveConversation(userId: String): Conversation? =
        studyDao.getActiveConversation(userId)

    suspend fun saveConversation(conversation: Conversation) {
        studyDao.upsertConversation(conversation)
    }

    suspend fun deactivateUserConversations(userId: String) {
        studyDao.deactivateUserConversations(userId)
    }

    /**
     * Forwards title and updatedAt as given, so the caller supplies the timestamp and nothing here
     * reads a clock.
     */
    suspend fun touchConversation(userId: String, conversationId: String, title: String, updatedAt: Long) {
        studyDao.touchConversation(userId, conversationId, title, updatedAt)
    }

    /**
     * Returns a Flow for live display, whereas getRecentChatHistory returns a one-shot list.
     */
    fun getChatHistory(userId: String, sessionId: String): Flow<List<ChatMessage>> =
        studyDao.getChatHistory(userId, sessionId)

    /**
     * limit is not checked here, so zero or negative values go straight to the DAO.
     */
    suspend fun getRecentChatHistory(userId: String, sessionId: String, limit: Int): List<ChatMessage> =
        studyDao.getRecentChatHistory(userId, sessionId, limit)

    /**
     * With the default limit, searchChatHistory(u, s, "algebra") passes limit 6 to the DAO.
     */
    suspend fun searchChatHistory(userId: String, sessionId: String, query: String, limit: Int = 6): List<ChatMessage> =
        studyDao.searchChatHistory(userId, sessionId, query, limit)

    suspend fun saveChatMessage(message: ChatMessage) { studyDao.insertChatMessage(message) }
    suspend fun clearChatHistory(userId: String, sessionId: String) {
        studyDao.clearChatHistory(userId, sessionId)
    }

    suspend fun clearAllChatHistory(userId: String) {
        studyDao.clearAllChatHistory(userId)
    }

    /**
     * When callers omit the limit, getUserMemories(u) forwards 24.
     */
    suspend fun getUserMemories(userId: String, limit: Int = 24): List<UserMemory> =
        studyDao.getUserMemories(userId, limit)

    suspend fun saveUserMemory(memory: UserMemory) {
        studyDao.insertUserMemory(memory)
    }

    /**
     * Both the memory id and userId are required and forwarded together.
     */
    suspend fun deleteUserMemory(id: String, userId: String) {
        studyDao.deleteUserMemory(id, userId)
    }

    suspend fun clearUserMemories(userId: String) {
        studyDao.clearUserMemories(userId)
    }

    suspend fun getLearningProgress(userId: String): List<LocalLearningProgress> =
        studyDao.getLearningProgress(userId)

    /**
     * Returns null when no row exists for this user, subject and topic, and upsertLearningProgress
     * writes one row back.
     */
    suspend fun getLearningProgressRow(userId: String, subjectId: String, topicId: String): LocalLearningProgress? =
        studyDao.getLearningProgressRow(userId, subjectId, topicId)

    suspend fun upsertLearningProgress(progress: LocalLearningProgress) {
        studyDao.upsertLearningProgress(progress)
    }

    suspend fun clearLearningProgress(userId: String) {
        studyDao.clearLearningProgress(userId)
    }

    /**
     * Returns the DAO's Long from the insert unchanged, as saveNote does.
     */
    suspend fun insertQuestionAttempt(attempt: LocalQuestionAttempt): Long =
        studyDao.insertQuestionAttempt(attempt)

    suspend fun getQuestionAttempts(userId: String): List<LocalQuestionAttempt> =
        studyDao.getQuestionAttempts(userId)

    suspend fun clearQuestionAttempts(userId: String) {
        studyDao.clearQuestionAttempts(userId)
    }

    suspend fun upsertFlashcardProgress(progress: LocalFlashcardProgress) {
        studyDao.upsertFlashcardProgress(progress)
    }

    suspend fun getFlashcardProgress(userId: String): List<LocalFlashcardProgress> =
        studyDao.getFlashcardProgress(userId)

    suspend fun clearFlashcardProgress(userId: String) {
        studyDao.clearFlashcardProgress(userId)
    }

    /**
     * Progress mutations form a per-user queue: enqueue adds a row, getReadyProgressMutations
     * reads a batch, and a row read back can then be removed with deleteProgressMutation or
     * rescheduled with deferProgressMutation.
     */
    suspend fun enqueueProgressMutation(mutation: PendingProgressMutation) {
        studyDao.enqueueProgressMutation(mutation)
    }

    /**
     * The caller supplies now, and the DAO judges readiness against that value. With the default,
     * getReadyProgressMutations(u, t) forwards limit 50.
     */
    suspend fun getReadyProgressMutations(userId: String, now: Long, limit: Int = 50): List<PendingProgressMutation> =
        studyDao.getReadyProgressMutations(userId, now, limit)

    suspend fun getAllProgressMutations(userId: String): List<PendingProgressMutation> =
        studyDao.getAllProgressMutations(userId)

    suspend fun deleteProgressMutation(mutationId: String) {
        studyDao.deleteProgressMutation(mutationId)
    }

    /**
     * The new attempts count and nextAttemptAt are computed by the caller and stored as given, and
     * lastError may be null.
     */
    suspend fun deferProgressMutation(mutationId: String, attempts: Int, nextAttemptAt: Long, lastError: String?) {
        studyDao.deferProgressMutation(mutationId, attempts, nextAttemptAt, lastError)
    }

    /**
     * Takes only a userId, like the other per-user clear methods here, so it affects one user's
     * queue rather than every user's.
     */
    suspend fun clearProgressMutations(userId: String) {
        studyDao.clearProgressMutations(userId)
    }
}
