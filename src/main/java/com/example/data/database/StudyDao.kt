/*
 * Declares the SQL for the app's local Room tables: a keyed record store with per-record sync
 * status, math methods, quiz questions and attempts, notes, flashcards, learning progress with a
 * retry queue, and chat history, memories and conversations. Methods returning Flow emit again
 * whenever their table changes, while suspend methods run once and return. Most inserts use
 * REPLACE, so writing a row whose primary key already exists overwrites it. Queued progress
 * mutations are read with getReadyProgressMutations, then either deleted on success or deferred
 * with a later nextAttemptAt.
 */
package com.example.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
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
 * Room generates the implementation of this interface at build time and checks each query against
 * the entity tables.
 */
@Dao
interface StudyDao {

    // ====================================================================
    // IndexedDB Emulation Store
    // ====================================================================
    @Query("SELECT * FROM indexed_db_records WHERE storeName = :storeName ORDER BY timestamp DESC")
    fun getRecordsByStore(storeName: String): Flow<List<IndexedDbRecord>>

    /**
     * Matches on both store and key, and returns null when no row matches.
     */
    @Query("SELECT * FROM indexed_db_records WHERE storeName = :storeName AND recordKey = :key LIMIT 1")
    suspend fun getRecord(storeName: String, key: String): IndexedDbRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecord(record: IndexedDbRecord)

    /**
     * Does nothing when no row matches, so deleting twice is harmless.
     */
    @Query("DELETE FROM indexed_db_records WHERE storeName = :storeName AND recordKey = :key")
    suspend fun deleteRecord(storeName: String, key: String)

    /**
     * Selects the records still marked "pending", from every store.
     */
    @Query("SELECT * FROM indexed_db_records WHERE syncStatus = 'pending'")
    suspend fun getPendingSyncRecords(): List<IndexedDbRecord>

    /**
     * Covers every store, newest first, and emits a fresh list after any change to the table.
     */
    @Query("SELECT * FROM indexed_db_records ORDER BY timestamp DESC")
    fun getAllIndexedDbRecords(): Flow<List<IndexedDbRecord>>

    /**
     * Removes pending rows of the store as well, so any unsynced changes in it are lost.
     */
    @Query("DELETE FROM indexed_db_records WHERE storeName = :storeName")
    suspend fun clearStore(storeName: String)

    /**
     * Empties every store at once, whatever its sync status.
     */
    @Query("DELETE FROM indexed_db_records")
    suspend fun clearAllIndexedDbRecords()

    /**
     * compositeKey is the record's primary key, storeName, then a colon, then recordKey. For
     * example, store "notes" and key "42" give "notes:42".
     */
    @Query("UPDATE indexed_db_records SET syncStatus = 'synced' WHERE compositeKey = :compositeKey")
    suspend fun markRecordSynced(compositeKey: String)

    /**
     * Has no ORDER BY, so the order of the returned rows is not defined.
     */
    @Query("SELECT * FROM indexed_db_records WHERE storeName = :storeName AND syncStatus = 'pending'")
    suspend fun getPendingSyncRecordsForStore(storeName: String): List<IndexedDbRecord>


    // ====================================================================
    // Math Methods / Hacks Database
    // ====================================================================
    @Query("SELECT * FROM math_methods")
    fun getAllMathMethods(): Flow<List<MathMethod>>

    /**
     * With LIMIT 1 and no ORDER BY, if several rows share a slug, which one is returned is not
     * defined.
     */
    @Query("SELECT * FROM math_methods WHERE topicSlug = :slug LIMIT 1")
    suspend fun getMathMethodBySlug(slug: String): MathMethod?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMathMethods(methods: List<MathMethod>)

    /**
     * A method with an existing primary key replaces the stored one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMathMethod(method: MathMethod)

    /**
     * Does nothing when the id is absent.
     */
    @Query("DELETE FROM math_methods WHERE id = :id")
    suspend fun deleteMathMethodById(id: String)
    
    /**
     * The query is wrapped in % on both sides, so it matches anywhere in any of the three columns,
     * and SQLite's LIKE ignores case for ASCII letters; for example "sin" matches a topicName of
     * "Using Sine Rule". A % or _ inside the query also acts as a wildcard.
     */
    @Query("SELECT * FROM math_methods WHERE topicName LIKE '%' || :query || '%' OR methodsJson LIKE '%' || :query || '%' OR keywordIndex LIKE '%' || :query || '%'")
    suspend fun searchMathMethods(query: String): List<MathMethod>


    // ====================================================================
    // Quiz Question Engine Records
    // ====================================================================
    @Query("SELECT * FROM quiz_questions")
    fun getAllQuizQuestions(): Flow<List<QuizQuestionSummary>>

    /**
     * Returns full QuizQuestion rows, whereas the Flow above maps the same table onto the
     * QuizQuestionSummary type.
     */
    @Query("SELECT * FROM quiz_questions WHERE subject = :subject")
    suspend fun getQuestionsForSubject(subject: String): List<QuizQuestion>

    /**
     * All three filters must match exactly; examYear is compared as an integer.
     */
    @Query("SELECT * FROM quiz_questions WHERE subject = :subject AND examType = :examType AND examYear = :examYear")
    suspend fun getQuestionsForSubjectBoardAndYear(subject: String, examType: String, examYear: Int): List<QuizQuestion>

    /**
     * Reads every question once as full rows, without observing later changes.
     */
    @Query("SELECT * FROM quiz_questions")
    suspend fun getAllQuestionsRaw(): List<QuizQuestion>

    /**
     * Returns one row id per question, in input order; a row that conflicts is replaced by the new
     * one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuizQuestions(questions: List<QuizQuestion>): List<Long>

    /**
     * Replaces any stored question with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuizQuestion(question: QuizQuestion)

    /**
     * Matches the stored row by primary key and changes nothing if no such row exists, unlike the
     * REPLACE inserts.
     */
    @Update
    suspend fun updateQuizQuestion(question: QuizQuestion)

    /**
     * Does nothing when the id is absent.
     */
    @Query("DELETE FROM quiz_questions WHERE id = :id")
    suspend fun deleteQuizQuestionById(id: Int)

    /**
     * Uses the same exact three-way match as getQuestionsForSubjectBoardAndYear, so it removes
     * exactly the rows that query returns.
     */
    @Query("DELETE FROM quiz_questions WHERE subject = :subject AND examType = :examType AND examYear = :examYear")
    suspend fun deleteQuestionsForSubjectBoardAndYear(subject: String, examType: String, examYear: Int)

    /**
     * Empties the question table; attempts are kept in their own table and are left untouched.
     */
    @Query("DELETE FROM quiz_questions")
    suspend fun clearAllQuizQuestions()

    /**
     * Same substring rules as searchMathMethods, applied to question and explanation text.
     */
    @Query("SELECT * FROM quiz_questions WHERE questionText LIKE '%' || :query || '%' OR explanation LIKE '%' || :query || '%'")
    suspend fun searchQuizQuestions(query: String): List<QuizQuestion>


    // ====================================================================
    // Quiz Attempts History
    // ====================================================================
    @Query("SELECT * FROM quiz_attempts ORDER BY timestamp DESC")
    fun getAllQuizAttempts(): Flow<List<QuizAttempt>>

    /**
     * An attempt with an existing primary key replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuizAttempt(attempt: QuizAttempt)

    /**
     * Does nothing when the id is absent.
     */
    @Query("DELETE FROM quiz_attempts WHERE id = :id")
    suspend fun deleteQuizAttemptById(id: Int)

    /**
     * Removes the whole attempt history for every user.
     */
    @Query("DELETE FROM quiz_attempts")
    suspend fun clearAllQuizAttempts()


    // ====================================================================
    // Method Mastery Tracking
    // ====================================================================
    @Query("SELECT * FROM method_mastery WHERE userId = :userId")
    fun getUserMethodMastery(userId: String): Flow<List<MethodMastery>>

    /**
     * A mastery row with the same primary key overwrites the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMethodMastery(mastery: MethodMastery)

    /**
     * Removes mastery rows for this user only.
     */
    @Query("DELETE FROM method_mastery WHERE userId = :userId")
    suspend fun clearUserMethodMastery(userId: String)


    // ====================================================================
    // Study Notes
    // ====================================================================
    @Query("SELECT * FROM study_notes ORDER BY timestamp DESC")
    fun getAllNotes(): Flow<List<StudyNote>>

    /**
     * Newest notes first, re-emitted when the notes table changes.
     */
    @Query("SELECT * FROM study_notes WHERE subject = :subject ORDER BY timestamp DESC")
    fun getNotesBySubject(subject: String): Flow<List<StudyNote>>

    /**
     * Returns the row id of the written note.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNote(note: StudyNote): Long

    /**
     * Notes with existing primary keys replace the stored ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNotes(notes: List<StudyNote>)

    /**
     * isCustom is stored as an integer, so 1 selects the user-created notes and leaves rows with 0
     * in place.
     */
    @Query("DELETE FROM study_notes WHERE isCustom = 1")
    suspend fun clearCustomStudyNotes()

    /**
     * The counterpart of clearCustomStudyNotes: removes rows with isCustom 0 and keeps custom
     * ones.
     */
    @Query("DELETE FROM study_notes WHERE isCustom = 0")
    suspend fun clearSyncedStudyNotes()

    /**
     * Does nothing when the id is absent.
     */
    @Query("DELETE FROM study_notes WHERE id = :id")
    suspend fun deleteNoteById(id: Int)


    // ====================================================================
    // Flashcards
    // ====================================================================
    @Query("SELECT * FROM flashcards")
    fun getAllFlashcards(): Flow<List<Flashcard>>

    /**
     * Emits the subject's cards again whenever the flashcard table changes.
     */
    @Query("SELECT * FROM flashcards WHERE subject = :subject")
    fun getFlashcardsBySubject(subject: String): Flow<List<Flashcard>>

    /**
     * Cards with existing primary keys replace the stored ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFlashcards(cards: List<Flashcard>)

    /**
     * Replaces a stored card with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFlashcard(flashcard: Flashcard)

    /**
     * Changes nothing when no row has this card's primary key.
     */
    @Update
    suspend fun updateFlashcard(flashcard: Flashcard)

    /**
     * Removes cards with isCustom 1 and keeps those with 0.
     */
    @Query("DELETE FROM flashcards WHERE isCustom = 1")
    suspend fun clearCustomFlashcards()

    /**
     * Removes cards with isCustom 0 and keeps custom ones.
     */
    @Query("DELETE FROM flashcards WHERE isCustom = 0")
    suspend fun clearSyncedFlashcards()

    /**
     * Does nothing when the id is absent.
     */
    @Query("DELETE FROM flashcards WHERE id = :id")
    suspend fun deleteFlashcardById(id: Int)


    // ====================================================================
    // Pending Questions
    // ====================================================================
    @Query("SELECT * FROM pending_questions ORDER BY submittedAt DESC")
    fun getAllPendingQuestions(): Flow<List<PendingQuestion>>

    /**
     * A pending question with an existing primary key replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPendingQuestion(pending: PendingQuestion)

    /**
     * Matched by primary key; a missing row is left missing.
     */
    @Update
    suspend fun updatePendingQuestion(pending: PendingQuestion)

    /**
     * Does nothing when the id is absent.
     */
    @Query("DELETE FROM pending_questions WHERE id = :id")
    suspend fun deletePendingQuestionById(id: Int)

    /**
     * Empties the table for all users.
     */
    @Query("DELETE FROM pending_questions")
    suspend fun clearAllPendingQuestions()

    // ====================================================================
    // Local Learning Progress
    // ====================================================================
    @Query("SELECT * FROM learning_progress WHERE userId = :userId")
    suspend fun getLearningProgress(userId: String): List<LocalLearningProgress>

    /**
     * Returns null when the user has no row for that subject and topic.
     */
    @Query("SELECT * FROM learning_progress WHERE userId = :userId AND subjectId = :subjectId AND topicId = :topicId LIMIT 1")
    suspend fun getLearningProgressRow(userId: String, subjectId: String, topicId: String): LocalLearningProgress?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLearningProgress(progress: LocalLearningProgress)

    /**
     * Removes this user's progress rows only.
     */
    @Query("DELETE FROM learning_progress WHERE userId = :userId")
    suspend fun clearLearningProgress(userId: String)

    /**
     * Newest attempts first.
     */
    @Query("SELECT * FROM question_attempts WHERE userId = :userId ORDER BY attemptedAt DESC")
    suspend fun getQuestionAttempts(userId: String): List<LocalQuestionAttempt>

    /**
     * Returns the row id of the written attempt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuestionAttempt(attempt: LocalQuestionAttempt): Long

    /**
     * Removes this user's attempts only.
     */
    @Query("DELETE FROM question_attempts WHERE userId = :userId")
    suspend fun clearQuestionAttempts(userId: String)

    /**
     * Returns every flashcard progress row for the user, in no set order.
     */
    @Query("SELECT * FROM flashcard_progress WHERE userId = :userId")
    suspend fun getFlashcardProgress(userId: String): List<LocalFlashcardProgress>

    /**
     * REPLACE lets the same call both create and update a progress row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFlashcardProgress(progress: LocalFlashcardProgress)

    /**
     * Removes this user's flashcard progress only.
     */
    @Query("DELETE FROM flashcard_progress WHERE userId = :userId")
    suspend fun clearFlashcardProgress(userId: String)

    /**
     * Returns the whole queue oldest first, including mutations whose retry time has not yet come.
     */
    @Query("SELECT * FROM progress_sync_queue WHERE userId = :userId ORDER BY createdAt ASC")
    suspend fun getAllProgressMutations(userId: String): List<PendingProgressMutation>

    /**
     * Only rows due at or before now are returned, oldest first, up to limit; with now 1000, rows
     * due at 900 and 1000 are returned and one due at 1100 is skipped.
     */
    @Query("SELECT * FROM progress_sync_queue WHERE userId = :userId AND nextAttemptAt <= :now ORDER BY createdAt ASC LIMIT :limit")
    suspend fun getReadyProgressMutations(userId: String, now: Long, limit: Int): List<PendingProgressMutation>

    /**
     * A mutation whose primary key is already queued replaces the queued one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueueProgressMutation(mutation: PendingProgressMutation)

    /**
     * Removes the mutation from the queue.
     */
    @Query("DELETE FROM progress_sync_queue WHERE mutationId = :mutationId")
    suspend fun deleteProgressMutation(mutationId: String)

    /**
     * Overwrites the three columns with the caller's values and keeps the row queued, so
     * getReadyProgressMutations skips it until now reaches nextAttemptAt; passing a null lastError
     * clears the stored error.
     */
    @Query("UPDATE progress_sync_queue SET attempts = :attempts, nextAttemptAt = :nextAttemptAt, lastError = :lastError WHERE mutationId = :mutationId")
    suspend fun deferProgressMutation(mutationId: String, attempts: Int, nextAttemptAt: Long, lastError: String?)

    /**
     * Drops every queued mutation for the user, sent or not.
     */
    @Query("DELETE FROM progress_sync_queue WHERE userId = :userId")
    suspend fun clearProgressMutations(userId: String)

    // ====================================================================
    // Chat Memory & History Queries
    // ====================================================================
    @Query("SELECT * FROM chat_messages WHERE userId = :userId AND sessionId = :sessionId ORDER BY timestamp ASC")
    fun getChatHistory(userId: String, sessionId: String): Flow<List<ChatMessage>>

    /**
     * Returns the last limit messages newest first; with 50 stored and limit 20, the latest 20
     * come back in reverse time order.
     */
    @Query("SELECT * FROM chat_messages WHERE userId = :userId AND sessionId = :sessionId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecentChatHistory(userId: String, sessionId: String, limit: Int): List<ChatMessage>

    /**
     * Substring match on text within one session; without ORDER BY, which rows fill the limit is
     * not defined.
     */
    @Query("SELECT * FROM chat_messages WHERE userId = :userId AND sessionId = :sessionId AND text LIKE '%' || :query || '%' LIMIT :limit")
    suspend fun searchChatHistory(userId: String, sessionId: String, query: String, limit: Int): List<ChatMessage>

    /**
     * Overwrites only when the same id is passed again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChatMessage(message: ChatMessage)

    /**
     * Removes the messages of one session only.
     */
    @Query("DELETE FROM chat_messages WHERE userId = :userId AND sessionId = :sessionId")
    suspend fun clearChatHistory(userId: String, sessionId: String)

    /**
     * Removes the user's messages across all sessions.
     */
    @Query("DELETE FROM chat_messages WHERE userId = :userId")
    suspend fun clearAllChatHistory(userId: String)

    /**
     * A memory with an existing primary key replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUserMemory(memory: UserMemory)

    /**
     * Newest memories first, at most limit rows.
     */
    @Query("SELECT * FROM user_memories WHERE userId = :userId ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getUserMemories(userId: String, limit: Int): List<UserMemory>

    /**
     * Removes every memory of this user.
     */
    @Query("DELETE FROM user_memories WHERE userId = :userId")
    suspend fun clearUserMemories(userId: String)

    /**
     * The id must belong to this user; otherwise nothing is deleted.
     */
    @Query("DELETE FROM user_memories WHERE id = :id AND userId = :userId")
    suspend fun deleteUserMemory(id: String, userId: String)

    /**
     * When several of the user's conversations are active, the most recently updated one is
     * returned.
     */
    @Query("SELECT * FROM conversations WHERE userId = :userId AND isActive = 1 ORDER BY updatedAt DESC LIMIT 1")
    suspend fun getActiveConversation(userId: String): Conversation?

    @Query("SELECT * FROM conversations WHERE userId = :userId ORDER BY updatedAt DESC")
    suspend fun getConversations(userId: String): List<Conversation>

    /**
     * A conversation with an existing id replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConversation(conversation: Conversation)

    /**
     * Setting updatedAt moves the conversation to the front of getConversations; a conversation of
     * another user is not changed.
     */
    @Query("UPDATE conversations SET updatedAt = :updatedAt, title = :title WHERE userId = :userId AND id = :conversationId")
    suspend fun touchConversation(userId: String, conversationId: String, title: String, updatedAt: Long)

    /**
     * Marks all of the user's conversations inactive; upserting a new active one afterwards leaves
     * it the only active one.
     */
    @Query("UPDATE conversations SET isActive = 0 WHERE userId = :userId")
    suspend fun deactivateUserConversations(userId: String)
}
