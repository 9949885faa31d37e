/*
 * Implements StudyDao against one RoomDatabase using prepared SQLiteStatements. Writes go through
 * per-entity insert adapters, whose INSERT OR REPLACE statements bind each field to a numbered ?
 * slot, or through three update adapters and plain UPDATE and DELETE queries. Reads prepare a
 * SELECT, bind arguments from index 1, step through the rows, and turn each row into an entity
 * with a converter that finds columns by name. One-shot calls run in performSuspending: writes
 * inside a transaction, reads on a read-only connection without one. List reads that are observed
 * return Flows from createFlow, which re-run when their table changes. Every statement is closed
 * in a finally block, so a failing step or converter does not leave it open.
 */
package com.example.data.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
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
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class StudyDao_Impl(
  __db: RoomDatabase,
) : StudyDao {
  /**
   * The single database every adapter, query and flow in this class runs against.
   */
  private val __db: RoomDatabase

  /**
   * One insert adapter per entity. Each pairs an INSERT OR REPLACE statement with a bind function
   * whose positions follow that statement's column list exactly.
   */
  private val __insertAdapterOfChatMessage: EntityInsertAdapter<ChatMessage>
  private val __insertAdapterOfConversation: EntityInsertAdapter<Conversation>
  private val __insertAdapterOfFlashcard: EntityInsertAdapter<Flashcard>
  private val __insertAdapterOfIndexedDbRecord: EntityInsertAdapter<IndexedDbRecord>
  private val __insertAdapterOfLocalFlashcardProgress: EntityInsertAdapter<LocalFlashcardProgress>
  private val __insertAdapterOfLocalLearningProgress: EntityInsertAdapter<LocalLearningProgress>
  private val __insertAdapterOfLocalQuestionAttempt: EntityInsertAdapter<LocalQuestionAttempt>
  private val __insertAdapterOfMathMethod: EntityInsertAdapter<MathMethod>
  private val __insertAdapterOfMethodMastery: EntityInsertAdapter<MethodMastery>
  private val __insertAdapterOfPendingProgressMutation: EntityInsertAdapter<PendingProgressMutation>
  private val __insertAdapterOfPendingQuestion: EntityInsertAdapter<PendingQuestion>
  private val __insertAdapterOfQuizAttempt: EntityInsertAdapter<QuizAttempt>
  private val __insertAdapterOfQuizQuestion: EntityInsertAdapter<QuizQuestion>
  private val __insertAdapterOfStudyNote: EntityInsertAdapter<StudyNote>
  private val __insertAdapterOfUserMemory: EntityInsertAdapter<UserMemory>

  /**
   * Update adapters exist only for Flashcard, PendingQuestion and QuizQuestion. The other entities
   * change only by replace-on-insert or by the targeted UPDATE queries further down.
   */
  private val __updateAdapterOfFlashcard: EntityDeleteOrUpdateAdapter<Flashcard>
  private val __updateAdapterOfPendingQuestion: EntityDeleteOrUpdateAdapter<PendingQuestion>
  private val __updateAdapterOfQuizQuestion: EntityDeleteOrUpdateAdapter<QuizQuestion>
  /**
   * Every adapter is built once here and holds only SQL text and binding logic, no connection. The
   * methods below hand a connection to each adapter call, so the adapters can be shared across
   * calls.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfChatMessage = object : EntityInsertAdapter<ChatMessage>() {
      // INSERT OR REPLACE deletes a row that conflicts on a key and writes the new one whole.
      // Re-inserting a message with an existing key therefore overwrites all seven columns instead
      // of merging changes.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_messages` (`sender`,`text`,`timestamp`,`sessionId`,`userId`,`messageIndex`,`id`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChatMessage) {
        // Positions 1 to 7 follow the column list above, which puts id last. Moving a column in
        // the SQL without moving its bind line would store values in the wrong columns without any
        // error.
        statement.bindText(1, entity.sender)
        statement.bindText(2, entity.text)
        statement.bindLong(3, entity.timestamp)
        statement.bindText(4, entity.sessionId)
        statement.bindText(5, entity.userId)
        statement.bindLong(6, entity.messageIndex)
        statement.bindText(7, entity.id)
      }
    }
    this.__insertAdapterOfConversation = object : EntityInsertAdapter<Conversation>() {
      // upsertConversation relies on this replace. Writing a conversation with an existing key
      // replaces title, timestamps and the active flag together.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `conversations` (`id`,`userId`,`title`,`createdAt`,`updatedAt`,`isActive`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Conversation) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.userId)
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.updatedAt)
        // Booleans are stored as 1 or 0. The converter reads any nonzero value back as true.
        statement.bindLong(6, if (entity.isActive) 1L else 0L)
      }
    }
    this.__insertAdapterOfFlashcard = object : EntityInsertAdapter<Flashcard>() {
      // nullif turns an id of 0 into NULL, so an entity built with id 0 is stored as a new row
      // under a database-assigned id. A nonzero id, for example 7, replaces the row already stored
      // under 7.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `flashcards` (`id`,`subject`,`term`,`definition`,`isLearned`,`isCustom`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Flashcard) {
        // id is always bound, even when it is 0; the nullif in the SQL decides whether it is used.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.subject)
        statement.bindText(3, entity.term)
        statement.bindText(4, entity.definition)
        statement.bindLong(5, if (entity.isLearned) 1L else 0L)
        statement.bindLong(6, if (entity.isCustom) 1L else 0L)
      }
    }
    this.__insertAdapterOfIndexedDbRecord = object : EntityInsertAdapter<IndexedDbRecord>() {
      // The jsonValue text is stored verbatim. Nothing here parses or checks it, so readers get
      // back exactly the string that was written.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `indexed_db_records` (`compositeKey`,`storeName`,`recordKey`,`jsonValue`,`timestamp`,`syncStatus`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: IndexedDbRecord) {
        statement.bindText(1, entity.compositeKey)
        statement.bindText(2, entity.storeName)
        statement.bindText(3, entity.recordKey)
        statement.bindText(4, entity.jsonValue)
        statement.bindLong(5, entity.timestamp)
        // syncStatus is stored as given. The pending-sync queries below pick up only rows whose
        // status is exactly 'pending', and markRecordSynced writes 'synced'.
        statement.bindText(6, entity.syncStatus)
      }
    }
    this.__insertAdapterOfLocalFlashcardProgress = object : EntityInsertAdapter<LocalFlashcardProgress>() {
      // Ten columns and ten placeholders. The two nullable timestamps, dueAt and deletedAt, sit at
      // positions 7 and 8.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `flashcard_progress` (`userId`,`cardId`,`subjectId`,`topicId`,`interval`,`ease`,`dueAt`,`deletedAt`,`version`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalFlashcardProgress) {
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.cardId)
        statement.bindText(3, entity.subjectId)
        statement.bindText(4, entity.topicId)
        statement.bindLong(5, entity.interval.toLong())
        statement.bindDouble(6, entity.ease)
        // A null dueAt is bound as SQL NULL, not 0, so the converter's isNull check can tell "no
        // due time" apart from a due time of 0 ms.
        val _tmpDueAt: Long? = entity.dueAt
        if (_tmpDueAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDueAt)
        }
        // A set deletedAt is stored like any other value and keeps the row in the table. Nothing
        // in this class filters such rows out of reads.
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDeletedAt)
        }
        // version and updatedAt are written exactly as the entity holds them. Nothing here
        // increments or compares them; that is left to the caller.
        statement.bindLong(9, entity.version)
        statement.bindLong(10, entity.updatedAt)
      }
    }
    this.__insertAdapterOfLocalLearningProgress = object : EntityInsertAdapter<LocalLearningProgress>() {
      // A replace on this table overwrites all counters at once, so an upsert has to carry the
      // full current totals, not the increments since the last write.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `learning_progress` (`userId`,`subjectId`,`topicId`,`questionsCompleted`,`questionsCorrect`,`xpEarned`,`streak`,`lastActivity`,`version`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalLearningProgress) {
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.subjectId)
        statement.bindText(3, entity.topicId)
        // Int counters widen to Long without loss here. On the way back, toInt keeps only the low
        // 32 bits, so a stored 4294967297 would read as 1.
        statement.bindLong(4, entity.questionsCompleted.toLong())
        statement.bindLong(5, entity.questionsCorrect.toLong())
        statement.bindLong(6, entity.xpEarned.toLong())
        statement.bindLong(7, entity.streak.toLong())
        statement.bindLong(8, entity.lastActivity)
        statement.bindLong(9, entity.version)
        statement.bindLong(10, entity.updatedAt)
      }
    }
    this.__insertAdapterOfLocalQuestionAttempt = object : EntityInsertAdapter<LocalQuestionAttempt>() {
      // answerCiphertext is stored as the text it arrives as. This class neither produces nor
      // reads its contents.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `question_attempts` (`id`,`userId`,`questionId`,`subjectId`,`topicId`,`answerCiphertext`,`correct`,`attemptedAt`,`version`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalQuestionAttempt) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.userId)
        statement.bindText(3, entity.questionId)
        statement.bindText(4, entity.subjectId)
        statement.bindText(5, entity.topicId)
        statement.bindText(6, entity.answerCiphertext)
        // correct is stored as 1 or 0 and read back as true for any nonzero value.
        statement.bindLong(7, if (entity.correct) 1L else 0L)
        statement.bindLong(8, entity.attemptedAt)
        statement.bindLong(9, entity.version)
        statement.bindLong(10, entity.updatedAt)
      }
    }
    this.__insertAdapterOfMathMethod = object : EntityInsertAdapter<MathMethod>() {
      // Twenty-one columns with twenty-one placeholders. The bind function below must keep the
      // same order from id at 1 to relatedQuestionIds at 21.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `math_methods` (`id`,`topicSlug`,`topicName`,`ssLevel`,`waecCode`,`necoCode`,`jambCode`,`difficulty`,`frequencyRank`,`methodsJson`,`prerequisitesJson`,`examHacksJson`,`creditRisk`,`estimatedTimeMin`,`marksWeight`,`status`,`createdAt`,`reviewedBy`,`verifiedAgainstScheme`,`keywordIndex`,`relatedQuestionIds`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MathMethod) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.topicSlug)
        statement.bindText(3, entity.topicName)
        statement.bindLong(4, entity.ssLevel.toLong())
        // The three optional exam codes each become SQL NULL at their own position, 5, 6 or 7,
        // when absent.
        val _tmpWaecCode: String? = entity.waecCode
        if (_tmpWaecCode == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpWaecCode)
        }
        val _tmpNecoCode: String? = entity.necoCode
        if (_tmpNecoCode == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNecoCode)
        }
        val _tmpJambCode: String? = entity.jambCode
        if (_tmpJambCode == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpJambCode)
        }
        statement.bindLong(8, entity.difficulty.toLong())
        statement.bindLong(9, entity.frequencyRank.toLong())
        // The *Json columns and keywordIndex are stored as plain text. searchMathMethods matches
        // inside methodsJson and keywordIndex as strings, not as parsed JSON.
        statement.bindText(10, entity.methodsJson)
        statement.bindText(11, entity.prerequisitesJson)
        statement.bindText(12, entity.examHacksJson)
        statement.bindText(13, entity.creditRisk)
        statement.bindLong(14, entity.estimatedTimeMin.toLong())
        statement.bindLong(15, entity.marksWeight.toLong())
        statement.bindText(16, entity.status)
        statement.bindLong(17, entity.createdAt)
        statement.bindText(18, entity.reviewedBy)
        statement.bindText(19, entity.verifiedAgainstScheme)
        statement.bindText(20, entity.keywordIndex)
        statement.bindText(21, entity.relatedQuestionIds)
      }
    }
    this.__insertAdapterOfMethodMastery = object : EntityInsertAdapter<MethodMastery>() {
      // successRate and confidenceLevel are doubles and go in through bindDouble. attempts and
      // lastAttempted are whole numbers bound as Long.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `method_mastery` (`userId`,`methodId`,`attempts`,`successRate`,`lastAttempted`,`confidenceLevel`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MethodMastery) {
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.methodId)
        statement.bindLong(3, entity.attempts.toLong())
        statement.bindDouble(4, entity.successRate)
        statement.bindLong(5, entity.lastAttempted)
        statement.bindDouble(6, entity.confidenceLevel)
      }
    }
    this.__insertAdapterOfPendingProgressMutation = object : EntityInsertAdapter<PendingProgressMutation>() {
      // Holds queued progress changes. The scheduling fields attempts, nextAttemptAt and lastError
      // are written here in full and later changed only by deferProgressMutation.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `progress_sync_queue` (`mutationId`,`userId`,`resourceType`,`resourceId`,`operation`,`payloadCiphertext`,`baseVersion`,`localVersion`,`createdAt`,`attempts`,`nextAttemptAt`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingProgressMutation) {
        statement.bindText(1, entity.mutationId)
        statement.bindText(2, entity.userId)
        statement.bindText(3, entity.resourceType)
        statement.bindText(4, entity.resourceId)
        statement.bindText(5, entity.operation)
        // The payload is stored as the text given. The queue reads rely only on userId,
        // nextAttemptAt and createdAt, never on the payload.
        statement.bindText(6, entity.payloadCiphertext)
        statement.bindLong(7, entity.baseVersion)
        statement.bindLong(8, entity.localVersion)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.attempts.toLong())
        // getReadyProgressMutations compares nextAttemptAt with its now argument, so a mutation
        // enqueued with a future value is held back until then.
        statement.bindLong(11, entity.nextAttemptAt)
        // A null lastError is stored as SQL NULL, and the converter gives it back as null, not as
        // empty text.
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLastError)
        }
      }
    }
    this.__insertAdapterOfPendingQuestion = object : EntityInsertAdapter<PendingQuestion>() {
      // The same nullif on id as flashcards. A submission built with id 0 gets a fresh
      // database-assigned id instead of replacing row 0.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_questions` (`id`,`subject`,`topic`,`questionText`,`optionA`,`optionB`,`optionC`,`optionD`,`correctAnswer`,`explanation`,`submittedByEmail`,`submittedByRole`,`submittedAt`,`status`,`examType`,`examYear`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingQuestion) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.subject)
        statement.bindText(3, entity.topic)
        statement.bindText(4, entity.questionText)
        statement.bindText(5, entity.optionA)
        statement.bindText(6, entity.optionB)
        statement.bindText(7, entity.optionC)
        statement.bindText(8, entity.optionD)
        statement.bindText(9, entity.correctAnswer)
        statement.bindText(10, entity.explanation)
        statement.bindText(11, entity.submittedByEmail)
        statement.bindText(12, entity.submittedByRole)
        statement.bindLong(13, entity.submittedAt)
        statement.bindText(14, entity.status)
        statement.bindText(15, entity.examType)
        // examYear is an Int widened to Long; getQuestionsForSubjectBoardAndYear compares it by
        // exact equality.
        statement.bindLong(16, entity.examYear.toLong())
      }
    }
    this.__insertAdapterOfQuizAttempt = object : EntityInsertAdapter<QuizAttempt>() {
      // With id 0 a new attempt row is added; with an existing id that attempt is replaced whole.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `quiz_attempts` (`id`,`subject`,`topic`,`score`,`totalQuestions`,`timestamp`,`userEmail`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: QuizAttempt) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.subject)
        statement.bindText(3, entity.topic)
        statement.bindLong(4, entity.score.toLong())
        statement.bindLong(5, entity.totalQuestions.toLong())
        statement.bindLong(6, entity.timestamp)
        statement.bindText(7, entity.userEmail)
      }
    }
    this.__insertAdapterOfQuizQuestion = object : EntityInsertAdapter<QuizQuestion>() {
      // Seventeen columns. imageAsset is the only nullable one and sits last, at position 17.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `quiz_questions` (`id`,`subject`,`topic`,`questionText`,`optionA`,`optionB`,`optionC`,`optionD`,`correctAnswer`,`explanation`,`questionType`,`markingGuide`,`maxScore`,`examType`,`examYear`,`createdAt`,`imageAsset`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: QuizQuestion) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.subject)
        statement.bindText(3, entity.topic)
        statement.bindText(4, entity.questionText)
        statement.bindText(5, entity.optionA)
        statement.bindText(6, entity.optionB)
        statement.bindText(7, entity.optionC)
        statement.bindText(8, entity.optionD)
        statement.bindText(9, entity.correctAnswer)
        statement.bindText(10, entity.explanation)
        statement.bindText(11, entity.questionType)
        statement.bindText(12, entity.markingGuide)
        statement.bindLong(13, entity.maxScore.toLong())
        statement.bindText(14, entity.examType)
        statement.bindLong(15, entity.examYear.toLong())
        // createdAt is stored as text for quiz questions, unlike the Long millisecond timestamps
        // used in the other tables.
        statement.bindText(16, entity.createdAt)
        val _tmpImageAsset: String? = entity.imageAsset
        if (_tmpImageAsset == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpImageAsset)
        }
      }
    }
    this.__insertAdapterOfStudyNote = object : EntityInsertAdapter<StudyNote>() {
      // Notes with id 0 get a new id, which insertNote hands back. isCustom is stored as 1 or 0 so
      // the two clear queries below can split notes on it.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `study_notes` (`id`,`subject`,`title`,`content`,`timestamp`,`isCustom`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StudyNote) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.subject)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.content)
        statement.bindLong(5, entity.timestamp)
        statement.bindLong(6, if (entity.isCustom) 1L else 0L)
      }
    }
    this.__insertAdapterOfUserMemory = object : EntityInsertAdapter<UserMemory>() {
      // id is text and is bound as given, with no nullif. Inserting a memory with an id already
      // present replaces that memory.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_memories` (`id`,`userId`,`category`,`fact`,`keywords`,`createdAt`,`lastUsedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserMemory) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.userId)
        statement.bindText(3, entity.category)
        statement.bindText(4, entity.fact)
        statement.bindText(5, entity.keywords)
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.lastUsedAt)
      }
    }
    this.__updateAdapterOfFlashcard = object : EntityDeleteOrUpdateAdapter<Flashcard>() {
      // UPDATE OR ABORT rewrites every column of the row whose id matches. A constraint error
      // aborts the statement and undoes its changes. When no row has that id, nothing changes and
      // nothing is inserted.
      protected override fun createQuery(): String = "UPDATE OR ABORT `flashcards` SET `id` = ?,`subject` = ?,`term` = ?,`definition` = ?,`isLearned` = ?,`isCustom` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Flashcard) {
        // id is bound at 1 for SET and again at 7 for WHERE with the same value, so the key itself
        // never changes through this adapter.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.subject)
        statement.bindText(3, entity.term)
        statement.bindText(4, entity.definition)
        statement.bindLong(5, if (entity.isLearned) 1L else 0L)
        statement.bindLong(6, if (entity.isCustom) 1L else 0L)
        statement.bindLong(7, entity.id.toLong())
      }
    }
    this.__updateAdapterOfPendingQuestion = object : EntityDeleteOrUpdateAdapter<PendingQuestion>() {
      // Seventeen parameters: sixteen SET columns followed by the WHERE id. Every column is
      // written, so fields left at defaults in the entity overwrite stored values.
      protected override fun createQuery(): String = "UPDATE OR ABORT `pending_questions` SET `id` = ?,`subject` = ?,`topic` = ?,`questionText` = ?,`optionA` = ?,`optionB` = ?,`optionC` = ?,`optionD` = ?,`correctAnswer` = ?,`explanation` = ?,`submittedByEmail` = ?,`submittedByRole` = ?,`submittedAt` = ?,`status` = ?,`examType` = ?,`examYear` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PendingQuestion) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.subject)
        statement.bindText(3, entity.topic)
        statement.bindText(4, entity.questionText)
        statement.bindText(5, entity.optionA)
        statement.bindText(6, entity.optionB)
        statement.bindText(7, entity.optionC)
        statement.bindText(8, entity.optionD)
        statement.bindText(9, entity.correctAnswer)
        statement.bindText(10, entity.explanation)
        statement.bindText(11, entity.submittedByEmail)
        statement.bindText(12, entity.submittedByRole)
        statement.bindLong(13, entity.submittedAt)
        statement.bindText(14, entity.status)
        statement.bindText(15, entity.examType)
        statement.bindLong(16, entity.examYear.toLong())
        // The WHERE id at position 17 repeats the SET id at position 1; both come from the same
        // field.
        statement.bindLong(17, entity.id.toLong())
      }
    }
    this.__updateAdapterOfQuizQuestion = object : EntityDeleteOrUpdateAdapter<QuizQuestion>() {
      // Eighteen parameters. id appears at 1 and again at 18, with imageAsset just before the
      // WHERE clause.
      protected override fun createQuery(): String = "UPDATE OR ABORT `quiz_questions` SET `id` = ?,`subject` = ?,`topic` = ?,`questionText` = ?,`optionA` = ?,`optionB` = ?,`optionC` = ?,`optionD` = ?,`correctAnswer` = ?,`explanation` = ?,`questionType` = ?,`markingGuide` = ?,`maxScore` = ?,`examType` = ?,`examYear` = ?,`createdAt` = ?,`imageAsset` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: QuizQuestion) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.subject)
        statement.bindText(3, entity.topic)
        statement.bindText(4, entity.questionText)
        statement.bindText(5, entity.optionA)
        statement.bindText(6, entity.optionB)
        statement.bindText(7, entity.optionC)
        statement.bindText(8, entity.optionD)
        statement.bindText(9, entity.correctAnswer)
        statement.bindText(10, entity.explanation)
        statement.bindText(11, entity.questionType)
        statement.bindText(12, entity.markingGuide)
        statement.bindLong(13, entity.maxScore.toLong())
        statement.bindText(14, entity.examType)
        statement.bindLong(15, entity.examYear.toLong())
        statement.bindText(16, entity.createdAt)
        // Because every column is written, an update whose imageAsset is null clears any asset
        // stored for that question.
        val _tmpImageAsset: String? = entity.imageAsset
        if (_tmpImageAsset == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpImageAsset)
        }
        statement.bindLong(18, entity.id.toLong())
      }
    }
  }

  /**
   * Returns one store's records as a Flow, newest timestamp first.
   */
  public override fun getRecordsByStore(storeName: String): Flow<List<IndexedDbRecord>> {
    val _sql: String = "SELECT * FROM indexed_db_records WHERE storeName = ? ORDER BY timestamp DESC"
    // createFlow watches the whole indexed_db_records table. A write to any store re-runs this
    // query and emits a fresh list, even when this store's rows did not change.
    return createFlow(__db, false, arrayOf("indexed_db_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite parameters are numbered from 1, so the first ? takes index 1.
        _stmt.bindText(_argIndex, storeName)
        val _result: MutableList<IndexedDbRecord> = mutableListOf()
        while (_stmt.step()) {
          // Each stepped row is converted while the statement is still positioned on it. The list
          // is complete when step returns false.
          _result.add(__entityStatementConverter_comExampleDataModelIndexedDbRecord(_stmt))
        }
        _result
      } finally {
        // Closed in finally, so an exception from step or from the converter still releases the
        // statement.
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecord(storeName: String, key: String): IndexedDbRecord? {
    val _sql: String = "SELECT * FROM indexed_db_records WHERE storeName = ? AND recordKey = ? LIMIT 1"
    // performSuspending(db, true, false) runs the block on a read-only connection without a
    // transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, storeName)
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        // step returning false means no row matched and gives null. With LIMIT 1 and no ORDER BY,
        // SQLite does not define which row is returned if several share the same store and key.
        val _result: IndexedDbRecord?
        if (_stmt.step()) {
          _result = __entityStatementConverter_comExampleDataModelIndexedDbRecord(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * performSuspending(db, false, true) runs on a writable connection inside a transaction, which
   * is rolled back if the block throws.
   */
  public override suspend fun insertRecord(record: IndexedDbRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfIndexedDbRecord.insert(_connection, record)
  }

  /**
   * Removes every row matching both store and key. A key that does not exist is not an error; the
   * statement just changes nothing.
   */
  public override suspend fun deleteRecord(storeName: String, key: String): Unit {
    val _sql: String = "DELETE FROM indexed_db_records WHERE storeName = ? AND recordKey = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, storeName)
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPendingSyncRecords(): List<IndexedDbRecord> {
    // Spans all stores and has no ORDER BY, so callers get pending records in whatever order
    // SQLite returns them.
    val _sql: String = "SELECT * FROM indexed_db_records WHERE syncStatus = 'pending'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<IndexedDbRecord> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelIndexedDbRecord(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every record in every store, newest timestamp first, re-emitted whenever the table changes.
   */
  public override fun getAllIndexedDbRecords(): Flow<List<IndexedDbRecord>> {
    val _sql: String = "SELECT * FROM indexed_db_records ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("indexed_db_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<IndexedDbRecord> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelIndexedDbRecord(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one store's records whatever their sync status, pending ones included.
   */
  public override suspend fun clearStore(storeName: String): Unit {
    val _sql: String = "DELETE FROM indexed_db_records WHERE storeName = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, storeName)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the table for all stores at once. Observers of getRecordsByStore and
   * getAllIndexedDbRecords then receive empty lists.
   */
  public override suspend fun clearAllIndexedDbRecords(): Unit {
    val _sql: String = "DELETE FROM indexed_db_records"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyed by compositeKey, not by store and key. Afterwards the row leaves both pending queries
   * until insertRecord rewrites it with a pending status.
   */
  public override suspend fun markRecordSynced(compositeKey: String): Unit {
    val _sql: String = "UPDATE indexed_db_records SET syncStatus = 'synced' WHERE compositeKey = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, compositeKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like getPendingSyncRecords but limited to one store; also unordered.
   */
  public override suspend fun getPendingSyncRecordsForStore(storeName: String): List<IndexedDbRecord> {
    val _sql: String = "SELECT * FROM indexed_db_records WHERE storeName = ? AND syncStatus = 'pending'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, storeName)
        val _result: MutableList<IndexedDbRecord> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelIndexedDbRecord(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No ORDER BY, so the order of methods in each emitted list is whatever SQLite yields.
   */
  public override fun getAllMathMethods(): Flow<List<MathMethod>> {
    val _sql: String = "SELECT * FROM math_methods"
    return createFlow(__db, false, arrayOf("math_methods")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<MathMethod> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelMathMethod(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The first row whose topicSlug matches exactly, or null. LIMIT 1 without ORDER BY picks
   * arbitrarily if slugs repeat.
   */
  public override suspend fun getMathMethodBySlug(slug: String): MathMethod? {
    val _sql: String = "SELECT * FROM math_methods WHERE topicSlug = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slug)
        val _result: MathMethod?
        if (_stmt.step()) {
          _result = __entityStatementConverter_comExampleDataModelMathMethod(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The whole list is inserted in one transaction. If any row throws, none of the list is kept.
   */
  public override suspend fun insertMathMethods(methods: List<MathMethod>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMathMethod.insert(_connection, methods)
  }

  /**
   * A single method is written with the same replace-on-conflict as the batch insert.
   */
  public override suspend fun insertMathMethod(method: MathMethod): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMathMethod.insert(_connection, method)
  }

  /**
   * Matches id as text exactly; an id not present changes nothing.
   */
  public override suspend fun deleteMathMethodById(id: String): Unit {
    val _sql: String = "DELETE FROM math_methods WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchMathMethods(query: String): List<MathMethod> {
    // Each pattern wraps the query in %, giving a substring match in any of the three columns. For
    // example, "quad" matches a topicName "Quadratic Equations", since SQLite's LIKE ignores ASCII
    // case by default. An empty query matches every row whose columns are non-null. % and _ inside
    // the query act as wildcards because nothing escapes them.
    val _sql: String = "SELECT * FROM math_methods WHERE topicName LIKE '%' || ? || '%' OR methodsJson LIKE '%' || ? || '%' OR keywordIndex LIKE '%' || ? || '%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same query string is bound three times, because each ? in the SQL is a separate
        // parameter.
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        val _result: MutableList<MathMethod> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelMathMethod(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects every column but builds only the lighter QuizQuestionSummary. The Flow re-emits
   * whenever quiz_questions changes.
   */
  public override fun getAllQuizQuestions(): Flow<List<QuizQuestionSummary>> {
    val _sql: String = "SELECT * FROM quiz_questions"
    return createFlow(__db, false, arrayOf("quiz_questions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<QuizQuestionSummary> = mutableListOf()
        while (_stmt.step()) {
          // The summary converter reads five columns and ignores the rest of each row.
          _result.add(__entityStatementConverter_comExampleDataModelQuizQuestionSummary(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An exact, unordered match on subject, read once rather than observed.
   */
  public override suspend fun getQuestionsForSubject(subject: String): List<QuizQuestion> {
    val _sql: String = "SELECT * FROM quiz_questions WHERE subject = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, subject)
        val _result: MutableList<QuizQuestion> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelQuizQuestion(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All three filters are exact equalities, so a question matches only when subject, examType text
   * and examYear all agree.
   */
  public override suspend fun getQuestionsForSubjectBoardAndYear(subject: String, examType: String, examYear: Int): List<QuizQuestion> {
    val _sql: String = "SELECT * FROM quiz_questions WHERE subject = ? AND examType = ? AND examYear = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, subject)
        _argIndex = 2
        _stmt.bindText(_argIndex, examType)
        _argIndex = 3
        // examYear is bound as a Long to compare with the stored integer column.
        _stmt.bindLong(_argIndex, examYear.toLong())
        val _result: MutableList<QuizQuestion> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelQuizQuestion(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read of every full question. Unlike getAllQuizQuestions it does not follow later
   * changes.
   */
  public override suspend fun getAllQuestionsRaw(): List<QuizQuestion> {
    val _sql: String = "SELECT * FROM quiz_questions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<QuizQuestion> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelQuizQuestion(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Inserted in one transaction, returning one row id per input in the same order. A question with
   * id 0 gets its new id in the matching slot.
   */
  public override suspend fun insertQuizQuestions(questions: List<QuizQuestion>): List<Long> = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuizQuestion.insertAndReturnIdsList(_connection, questions)
  }

  public override suspend fun insertQuizQuestion(question: QuizQuestion): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuizQuestion.insert(_connection, question)
  }

  /**
   * Goes through the update adapter, so a question whose id is not stored is neither changed nor
   * inserted. The changed-row count is dropped because the method returns Unit.
   */
  public override suspend fun updateQuizQuestion(question: QuizQuestion): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfQuizQuestion.handle(_connection, question)
  }

  /**
   * A missing id changes nothing and raises no error.
   */
  public override suspend fun deleteQuizQuestionById(id: Int): Unit {
    val _sql: String = "DELETE FROM quiz_questions WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses exactly the same three-way filter as getQuestionsForSubjectBoardAndYear, so it deletes
   * precisely the set that query returns.
   */
  public override suspend fun deleteQuestionsForSubjectBoardAndYear(subject: String, examType: String, examYear: Int): Unit {
    val _sql: String = "DELETE FROM quiz_questions WHERE subject = ? AND examType = ? AND examYear = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, subject)
        _argIndex = 2
        _stmt.bindText(_argIndex, examType)
        _argIndex = 3
        _stmt.bindLong(_argIndex, examYear.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every stored question. Observers of getAllQuizQuestions then get an empty list.
   */
  public override suspend fun clearAllQuizQuestions(): Unit {
    val _sql: String = "DELETE FROM quiz_questions"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchQuizQuestions(query: String): List<QuizQuestion> {
    // Substring match in questionText or explanation, with the same LIKE rules as
    // searchMathMethods: ASCII case ignored, % and _ acting as wildcards, and an empty query
    // matching all rows.
    val _sql: String = "SELECT * FROM quiz_questions WHERE questionText LIKE '%' || ? || '%' OR explanation LIKE '%' || ? || '%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        val _result: MutableList<QuizQuestion> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelQuizQuestion(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest attempt first, re-emitted on any change to quiz_attempts.
   */
  public override fun getAllQuizAttempts(): Flow<List<QuizAttempt>> {
    val _sql: String = "SELECT * FROM quiz_attempts ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("quiz_attempts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<QuizAttempt> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelQuizAttempt(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An attempt with id 0 is added as a new row; a nonzero id replaces that attempt.
   */
  public override suspend fun insertQuizAttempt(attempt: QuizAttempt): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuizAttempt.insert(_connection, attempt)
  }

  /**
   * A missing id changes nothing.
   */
  public override suspend fun deleteQuizAttemptById(id: Int): Unit {
    val _sql: String = "DELETE FROM quiz_attempts WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAllQuizAttempts(): Unit {
    val _sql: String = "DELETE FROM quiz_attempts"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Re-runs on any write to method_mastery, including writes for other users. Each run filters to
   * the given userId again, so the list can be emitted unchanged.
   */
  public override fun getUserMethodMastery(userId: String): Flow<List<MethodMastery>> {
    val _sql: String = "SELECT * FROM method_mastery WHERE userId = ?"
    return createFlow(__db, false, arrayOf("method_mastery")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _result: MutableList<MethodMastery> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelMethodMastery(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replace-on-conflict, so writing a mastery record that matches a stored key replaces its
   * attempts, rates and time all at once.
   */
  public override suspend fun insertMethodMastery(mastery: MethodMastery): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMethodMastery.insert(_connection, mastery)
  }

  /**
   * Removes only this user's mastery rows.
   */
  public override suspend fun clearUserMethodMastery(userId: String): Unit {
    val _sql: String = "DELETE FROM method_mastery WHERE userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All notes, newest timestamp first, re-emitted on any change to study_notes.
   */
  public override fun getAllNotes(): Flow<List<StudyNote>> {
    val _sql: String = "SELECT * FROM study_notes ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("study_notes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<StudyNote> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelStudyNote(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Filters by exact subject but still watches the whole table.
   */
  public override fun getNotesBySubject(subject: String): Flow<List<StudyNote>> {
    val _sql: String = "SELECT * FROM study_notes WHERE subject = ? ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("study_notes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, subject)
        val _result: MutableList<StudyNote> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelStudyNote(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row id of the insert. For a note built with id 0 this is the newly assigned id.
   */
  public override suspend fun insertNote(note: StudyNote): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStudyNote.insertAndReturnId(_connection, note)
  }

  /**
   * The batch goes in one transaction, so a throwing row keeps none of the list.
   */
  public override suspend fun insertNotes(notes: List<StudyNote>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStudyNote.insert(_connection, notes)
  }

  /**
   * Deletes notes stored with isCustom 1. Together with clearSyncedStudyNotes (isCustom 0) the two
   * cover every note written through this class, since booleans are stored only as 1 or 0.
   */
  public override suspend fun clearCustomStudyNotes(): Unit {
    val _sql: String = "DELETE FROM study_notes WHERE isCustom = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes notes stored with isCustom 0 and leaves custom notes in place.
   */
  public override suspend fun clearSyncedStudyNotes(): Unit {
    val _sql: String = "DELETE FROM study_notes WHERE isCustom = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A missing id changes nothing.
   */
  public override suspend fun deleteNoteById(id: Int): Unit {
    val _sql: String = "DELETE FROM study_notes WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All flashcards with no ORDER BY, re-emitted on any change to flashcards.
   */
  public override fun getAllFlashcards(): Flow<List<Flashcard>> {
    val _sql: String = "SELECT * FROM flashcards"
    return createFlow(__db, false, arrayOf("flashcards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Flashcard> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelFlashcard(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Exact match on subject; watches the whole table.
   */
  public override fun getFlashcardsBySubject(subject: String): Flow<List<Flashcard>> {
    val _sql: String = "SELECT * FROM flashcards WHERE subject = ?"
    return createFlow(__db, false, arrayOf("flashcards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, subject)
        val _result: MutableList<Flashcard> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelFlashcard(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One transaction for the list. Cards with id 0 get new ids, and the others replace their stored
   * rows.
   */
  public override suspend fun insertFlashcards(cards: List<Flashcard>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFlashcard.insert(_connection, cards)
  }

  public override suspend fun insertFlashcard(flashcard: Flashcard): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFlashcard.insert(_connection, flashcard)
  }

  /**
   * Rewrites every column of the card with the same id. An id not present changes nothing and
   * inserts nothing.
   */
  public override suspend fun updateFlashcard(flashcard: Flashcard): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfFlashcard.handle(_connection, flashcard)
  }

  /**
   * Deletes cards stored with isCustom 1.
   */
  public override suspend fun clearCustomFlashcards(): Unit {
    val _sql: String = "DELETE FROM flashcards WHERE isCustom = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes cards stored with isCustom 0; custom cards are kept.
   */
  public override suspend fun clearSyncedFlashcards(): Unit {
    val _sql: String = "DELETE FROM flashcards WHERE isCustom = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A missing id changes nothing.
   */
  public override suspend fun deleteFlashcardById(id: Int): Unit {
    val _sql: String = "DELETE FROM flashcards WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest submission first by submittedAt, re-emitted on any change to pending_questions.
   */
  public override fun getAllPendingQuestions(): Flow<List<PendingQuestion>> {
    val _sql: String = "SELECT * FROM pending_questions ORDER BY submittedAt DESC"
    return createFlow(__db, false, arrayOf("pending_questions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<PendingQuestion> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelPendingQuestion(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A submission with id 0 is added under a new id.
   */
  public override suspend fun insertPendingQuestion(pending: PendingQuestion): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingQuestion.insert(_connection, pending)
  }

  /**
   * Writes all sixteen columns of the submission with the same id, status included; an unknown id
   * changes nothing.
   */
  public override suspend fun updatePendingQuestion(pending: PendingQuestion): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPendingQuestion.handle(_connection, pending)
  }

  /**
   * A missing id changes nothing.
   */
  public override suspend fun deletePendingQuestionById(id: Int): Unit {
    val _sql: String = "DELETE FROM pending_questions WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every pending submission, whatever its status.
   */
  public override suspend fun clearAllPendingQuestions(): Unit {
    val _sql: String = "DELETE FROM pending_questions"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every progress row for the user, unordered, read once.
   */
  public override suspend fun getLearningProgress(userId: String): List<LocalLearningProgress> {
    val _sql: String = "SELECT * FROM learning_progress WHERE userId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _result: MutableList<LocalLearningProgress> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelLocalLearningProgress(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up the single row for the user, subject and topic triple, or null when none is stored
   * yet.
   */
  public override suspend fun getLearningProgressRow(userId: String, subjectId: String, topicId: String): LocalLearningProgress? {
    val _sql: String = "SELECT * FROM learning_progress WHERE userId = ? AND subjectId = ? AND topicId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, subjectId)
        _argIndex = 3
        _stmt.bindText(_argIndex, topicId)
        val _result: LocalLearningProgress?
        if (_stmt.step()) {
          _result = __entityStatementConverter_comExampleDataModelLocalLearningProgress(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stored with INSERT OR REPLACE, so writing the same user, subject and topic again replaces the
   * earlier row.
   */
  public override suspend fun upsertLearningProgress(progress: LocalLearningProgress): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalLearningProgress.insert(_connection, progress)
  }

  /**
   * Removes only this user's learning-progress rows.
   */
  public override suspend fun clearLearningProgress(userId: String): Unit {
    val _sql: String = "DELETE FROM learning_progress WHERE userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest attempt first by attemptedAt.
   */
  public override suspend fun getQuestionAttempts(userId: String): List<LocalQuestionAttempt> {
    val _sql: String = "SELECT * FROM question_attempts WHERE userId = ? ORDER BY attemptedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _result: MutableList<LocalQuestionAttempt> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelLocalQuestionAttempt(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns SQLite's row id for the insert, which is a number and not the entity's text id.
   */
  public override suspend fun insertQuestionAttempt(attempt: LocalQuestionAttempt): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalQuestionAttempt.insertAndReturnId(_connection, attempt)
  }

  /**
   * Removes only this user's attempts.
   */
  public override suspend fun clearQuestionAttempts(userId: String): Unit {
    val _sql: String = "DELETE FROM question_attempts WHERE userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Includes rows whose deletedAt is set, since no filter excludes them.
   */
  public override suspend fun getFlashcardProgress(userId: String): List<LocalFlashcardProgress> {
    val _sql: String = "SELECT * FROM flashcard_progress WHERE userId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _result: MutableList<LocalFlashcardProgress> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelLocalFlashcardProgress(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writing progress for an existing card key replaces the stored row, including its deletedAt.
   */
  public override suspend fun upsertFlashcardProgress(progress: LocalFlashcardProgress): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalFlashcardProgress.insert(_connection, progress)
  }

  /**
   * Removes only this user's card progress rows.
   */
  public override suspend fun clearFlashcardProgress(userId: String): Unit {
    val _sql: String = "DELETE FROM flashcard_progress WHERE userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every queued mutation for the user, oldest createdAt first, whether or not it is due yet.
   */
  public override suspend fun getAllProgressMutations(userId: String): List<PendingProgressMutation> {
    val _sql: String = "SELECT * FROM progress_sync_queue WHERE userId = ? ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _result: MutableList<PendingProgressMutation> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelPendingProgressMutation(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getReadyProgressMutations(userId: String, now: Long, limit: Int): List<PendingProgressMutation> {
    // Returns only mutations due by now, oldest createdAt first, up to limit. With now 10000, a
    // row with nextAttemptAt 9000 is returned and one with 12000 waits.
    val _sql: String = "SELECT * FROM progress_sync_queue WHERE userId = ? AND nextAttemptAt <= ? ORDER BY createdAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        // In SQLite a negative LIMIT means no limit, and 0 returns no rows.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<PendingProgressMutation> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelPendingProgressMutation(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replace-on-conflict. Re-enqueuing a mutation under a key already queued replaces the whole
   * row, attempts and nextAttemptAt included.
   */
  public override suspend fun enqueueProgressMutation(mutation: PendingProgressMutation): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingProgressMutation.insert(_connection, mutation)
  }

  /**
   * Removes one mutation by id; an id already gone changes nothing.
   */
  public override suspend fun deleteProgressMutation(mutationId: String): Unit {
    val _sql: String = "DELETE FROM progress_sync_queue WHERE mutationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mutationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes attempts exactly as given instead of incrementing it, so the caller passes the new
   * count. nextAttemptAt sets when getReadyProgressMutations will return the row again.
   */
  public override suspend fun deferProgressMutation(mutationId: String, attempts: Int, nextAttemptAt: Long, lastError: String?): Unit {
    val _sql: String = "UPDATE progress_sync_queue SET attempts = ?, nextAttemptAt = ?, lastError = ? WHERE mutationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, attempts.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, nextAttemptAt)
        _argIndex = 3
        // A null lastError clears the stored error text rather than leaving the previous one.
        if (lastError == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, lastError)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, mutationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Drops every queued mutation for the user, due or not.
   */
  public override suspend fun clearProgressMutations(userId: String): Unit {
    val _sql: String = "DELETE FROM progress_sync_queue WHERE userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getChatHistory(userId: String, sessionId: String): Flow<List<ChatMessage>> {
    // One session's messages oldest first, re-emitted on any change to chat_messages.
    val _sql: String = "SELECT * FROM chat_messages WHERE userId = ? AND sessionId = ? ORDER BY timestamp ASC"
    return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        val _result: MutableList<ChatMessage> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelChatMessage(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecentChatHistory(userId: String, sessionId: String, limit: Int): List<ChatMessage> {
    // Takes the newest limit messages, and they come back newest first, the reverse of
    // getChatHistory. With messages at times 1 to 5 and limit 3, the result is 5, 4, 3.
    val _sql: String = "SELECT * FROM chat_messages WHERE userId = ? AND sessionId = ? ORDER BY timestamp DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<ChatMessage> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelChatMessage(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchChatHistory(userId: String, sessionId: String, query: String, limit: Int): List<ChatMessage> {
    // Substring match on text within one session. There is no ORDER BY, so which messages fill the
    // limit is not defined when more match.
    val _sql: String = "SELECT * FROM chat_messages WHERE userId = ? AND sessionId = ? AND text LIKE '%' || ? || '%' LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<ChatMessage> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelChatMessage(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A message written under an existing key replaces the stored one whole.
   */
  public override suspend fun insertChatMessage(message: ChatMessage): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatMessage.insert(_connection, message)
  }

  /**
   * Deletes one session's messages for the user.
   */
  public override suspend fun clearChatHistory(userId: String, sessionId: String): Unit {
    val _sql: String = "DELETE FROM chat_messages WHERE userId = ? AND sessionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all of the user's messages across every session.
   */
  public override suspend fun clearAllChatHistory(userId: String): Unit {
    val _sql: String = "DELETE FROM chat_messages WHERE userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A memory with an id already stored replaces that memory.
   */
  public override suspend fun insertUserMemory(memory: UserMemory): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserMemory.insert(_connection, memory)
  }

  public override suspend fun getUserMemories(userId: String, limit: Int): List<UserMemory> {
    // The newest memories by createdAt, up to limit. lastUsedAt plays no part in the order.
    val _sql: String = "SELECT * FROM user_memories WHERE userId = ? ORDER BY createdAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<UserMemory> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelUserMemory(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all of the user's memories.
   */
  public override suspend fun clearUserMemories(userId: String): Unit {
    val _sql: String = "DELETE FROM user_memories WHERE userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteUserMemory(id: String, userId: String): Unit {
    // Requires both id and userId to match, so an id belonging to another user deletes nothing.
    val _sql: String = "DELETE FROM user_memories WHERE id = ? AND userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getActiveConversation(userId: String): Conversation? {
    // Among the user's rows flagged active, the most recently updated one wins, so several active
    // rows still give one answer. The result is null when none is active.
    val _sql: String = "SELECT * FROM conversations WHERE userId = ? AND isActive = 1 ORDER BY updatedAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _result: Conversation?
        if (_stmt.step()) {
          _result = __entityStatementConverter_comExampleDataModelConversation(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All of the user's conversations, most recently updated first, read once.
   */
  public override suspend fun getConversations(userId: String): List<Conversation> {
    val _sql: String = "SELECT * FROM conversations WHERE userId = ? ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _result: MutableList<Conversation> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comExampleDataModelConversation(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writing a conversation with an existing key replaces every stored field, the active flag
   * included.
   */
  public override suspend fun upsertConversation(conversation: Conversation): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConversation.insert(_connection, conversation)
  }

  public override suspend fun touchConversation(userId: String, conversationId: String, title: String, updatedAt: Long): Unit {
    // Changes only updatedAt and title, and only where both userId and id match. An unknown id
    // changes nothing and creates no row. A later updatedAt moves the conversation to the front of
    // getConversations and getActiveConversation.
    val _sql: String = "UPDATE conversations SET updatedAt = ?, title = ? WHERE userId = ? AND id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, title)
        _argIndex = 3
        _stmt.bindText(_argIndex, userId)
        _argIndex = 4
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deactivateUserConversations(userId: String): Unit {
    // Clears the active flag on all of the user's conversations. To switch, it has to run before
    // upserting the new conversation as active; run afterwards, it would turn that one off too.
    val _sql: String = "UPDATE conversations SET isActive = 0 WHERE userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resolves each column's index by name for every row converted. The column order of SELECT *
   * therefore does not matter, but a column missing from the result makes getColumnIndexOrThrow
   * throw.
   */
  private fun __entityStatementConverter_comExampleDataModelChatMessage(_stmt: SQLiteStatement): ChatMessage {
    val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
    val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfMessageIndex: Int = getColumnIndexOrThrow(_stmt, "messageIndex")
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _tmpSender: String
    _tmpSender = _stmt.getText(_columnIndexOfSender)
    val _tmpText: String
    _tmpText = _stmt.getText(_columnIndexOfText)
    val _tmpTimestamp: Long
    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
    val _tmpSessionId: String
    _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
    val _tmpUserId: String
    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
    val _tmpMessageIndex: Long
    _tmpMessageIndex = _stmt.getLong(_columnIndexOfMessageIndex)
    val _tmpId: String
    _tmpId = _stmt.getText(_columnIndexOfId)
    // The constructor arguments are positional and must follow ChatMessage's parameter order,
    // which puts id last.
    return ChatMessage(_tmpSender,_tmpText,_tmpTimestamp,_tmpSessionId,_tmpUserId,_tmpMessageIndex,_tmpId)
  }

  private fun __entityStatementConverter_comExampleDataModelConversation(_stmt: SQLiteStatement): Conversation {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
    val _tmpId: String
    _tmpId = _stmt.getText(_columnIndexOfId)
    val _tmpUserId: String
    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
    val _tmpTitle: String
    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
    val _tmpCreatedAt: Long
    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
    val _tmpUpdatedAt: Long
    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
    val _tmpIsActive: Boolean
    // Any nonzero integer in isActive reads as true, matching the 1 or 0 the insert writes.
    _tmpIsActive = _stmt.getLong(_columnIndexOfIsActive).toInt() != 0
    return Conversation(_tmpId,_tmpUserId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsActive)
  }

  private fun __entityStatementConverter_comExampleDataModelFlashcard(_stmt: SQLiteStatement): Flashcard {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
    val _columnIndexOfTerm: Int = getColumnIndexOrThrow(_stmt, "term")
    val _columnIndexOfDefinition: Int = getColumnIndexOrThrow(_stmt, "definition")
    val _columnIndexOfIsLearned: Int = getColumnIndexOrThrow(_stmt, "isLearned")
    val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
    val _tmpId: Int
    // The id is read as a Long and narrowed with toInt, keeping only its low 32 bits.
    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
    val _tmpSubject: String
    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
    val _tmpTerm: String
    _tmpTerm = _stmt.getText(_columnIndexOfTerm)
    val _tmpDefinition: String
    _tmpDefinition = _stmt.getText(_columnIndexOfDefinition)
    val _tmpIsLearned: Boolean
    _tmpIsLearned = _stmt.getLong(_columnIndexOfIsLearned).toInt() != 0
    val _tmpIsCustom: Boolean
    _tmpIsCustom = _stmt.getLong(_columnIndexOfIsCustom).toInt() != 0
    return Flashcard(_tmpId,_tmpSubject,_tmpTerm,_tmpDefinition,_tmpIsLearned,_tmpIsCustom)
  }

  private fun __entityStatementConverter_comExampleDataModelIndexedDbRecord(_stmt: SQLiteStatement): IndexedDbRecord {
    val _columnIndexOfCompositeKey: Int = getColumnIndexOrThrow(_stmt, "compositeKey")
    val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "storeName")
    val _columnIndexOfRecordKey: Int = getColumnIndexOrThrow(_stmt, "recordKey")
    val _columnIndexOfJsonValue: Int = getColumnIndexOrThrow(_stmt, "jsonValue")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
    val _tmpCompositeKey: String
    _tmpCompositeKey = _stmt.getText(_columnIndexOfCompositeKey)
    val _tmpStoreName: String
    _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
    val _tmpRecordKey: String
    _tmpRecordKey = _stmt.getText(_columnIndexOfRecordKey)
    val _tmpJsonValue: String
    _tmpJsonValue = _stmt.getText(_columnIndexOfJsonValue)
    val _tmpTimestamp: Long
    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
    val _tmpSyncStatus: String
    _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
    // Six text and number fields read in the same order as the insert's column list, with
    // syncStatus returned as stored text.
    return IndexedDbRecord(_tmpCompositeKey,_tmpStoreName,_tmpRecordKey,_tmpJsonValue,_tmpTimestamp,_tmpSyncStatus)
  }

  private fun __entityStatementConverter_comExampleDataModelLocalFlashcardProgress(_stmt: SQLiteStatement): LocalFlashcardProgress {
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
    val _columnIndexOfSubjectId: Int = getColumnIndexOrThrow(_stmt, "subjectId")
    val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
    val _columnIndexOfInterval: Int = getColumnIndexOrThrow(_stmt, "interval")
    val _columnIndexOfEase: Int = getColumnIndexOrThrow(_stmt, "ease")
    val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
    val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
    val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _tmpUserId: String
    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
    val _tmpCardId: String
    _tmpCardId = _stmt.getText(_columnIndexOfCardId)
    val _tmpSubjectId: String
    _tmpSubjectId = _stmt.getText(_columnIndexOfSubjectId)
    val _tmpTopicId: String
    _tmpTopicId = _stmt.getText(_columnIndexOfTopicId)
    val _tmpInterval: Int
    _tmpInterval = _stmt.getLong(_columnIndexOfInterval).toInt()
    val _tmpEase: Double
    _tmpEase = _stmt.getDouble(_columnIndexOfEase)
    // isNull is checked before reading, because getLong on a NULL column returns 0. Without the
    // check, "no due time" would come back as 0 ms.
    val _tmpDueAt: Long?
    if (_stmt.isNull(_columnIndexOfDueAt)) {
      _tmpDueAt = null
    } else {
      _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
    }
    // The same NULL check keeps a card that was never deleted at null instead of 0.
    val _tmpDeletedAt: Long?
    if (_stmt.isNull(_columnIndexOfDeletedAt)) {
      _tmpDeletedAt = null
    } else {
      _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
    }
    val _tmpVersion: Long
    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
    val _tmpUpdatedAt: Long
    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
    return LocalFlashcardProgress(_tmpUserId,_tmpCardId,_tmpSubjectId,_tmpTopicId,_tmpInterval,_tmpEase,_tmpDueAt,_tmpDeletedAt,_tmpVersion,_tmpUpdatedAt)
  }

  private fun __entityStatementConverter_comExampleDataModelLocalLearningProgress(_stmt: SQLiteStatement): LocalLearningProgress {
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfSubjectId: Int = getColumnIndexOrThrow(_stmt, "subjectId")
    val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
    val _columnIndexOfQuestionsCompleted: Int = getColumnIndexOrThrow(_stmt, "questionsCompleted")
    val _columnIndexOfQuestionsCorrect: Int = getColumnIndexOrThrow(_stmt, "questionsCorrect")
    val _columnIndexOfXpEarned: Int = getColumnIndexOrThrow(_stmt, "xpEarned")
    val _columnIndexOfStreak: Int = getColumnIndexOrThrow(_stmt, "streak")
    val _columnIndexOfLastActivity: Int = getColumnIndexOrThrow(_stmt, "lastActivity")
    val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _tmpUserId: String
    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
    val _tmpSubjectId: String
    _tmpSubjectId = _stmt.getText(_columnIndexOfSubjectId)
    val _tmpTopicId: String
    _tmpTopicId = _stmt.getText(_columnIndexOfTopicId)
    val _tmpQuestionsCompleted: Int
    // Counters are stored as integers and narrowed back to Int here.
    _tmpQuestionsCompleted = _stmt.getLong(_columnIndexOfQuestionsCompleted).toInt()
    val _tmpQuestionsCorrect: Int
    _tmpQuestionsCorrect = _stmt.getLong(_columnIndexOfQuestionsCorrect).toInt()
    val _tmpXpEarned: Int
    _tmpXpEarned = _stmt.getLong(_columnIndexOfXpEarned).toInt()
    val _tmpStreak: Int
    _tmpStreak = _stmt.getLong(_columnIndexOfStreak).toInt()
    val _tmpLastActivity: Long
    _tmpLastActivity = _stmt.getLong(_columnIndexOfLastActivity)
    val _tmpVersion: Long
    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
    val _tmpUpdatedAt: Long
    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
    return LocalLearningProgress(_tmpUserId,_tmpSubjectId,_tmpTopicId,_tmpQuestionsCompleted,_tmpQuestionsCorrect,_tmpXpEarned,_tmpStreak,_tmpLastActivity,_tmpVersion,_tmpUpdatedAt)
  }

  private fun __entityStatementConverter_comExampleDataModelLocalQuestionAttempt(_stmt: SQLiteStatement): LocalQuestionAttempt {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
    val _columnIndexOfSubjectId: Int = getColumnIndexOrThrow(_stmt, "subjectId")
    val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
    val _columnIndexOfAnswerCiphertext: Int = getColumnIndexOrThrow(_stmt, "answerCiphertext")
    val _columnIndexOfCorrect: Int = getColumnIndexOrThrow(_stmt, "correct")
    val _columnIndexOfAttemptedAt: Int = getColumnIndexOrThrow(_stmt, "attemptedAt")
    val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _tmpId: String
    _tmpId = _stmt.getText(_columnIndexOfId)
    val _tmpUserId: String
    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
    val _tmpQuestionId: String
    _tmpQuestionId = _stmt.getText(_columnIndexOfQuestionId)
    val _tmpSubjectId: String
    _tmpSubjectId = _stmt.getText(_columnIndexOfSubjectId)
    val _tmpTopicId: String
    _tmpTopicId = _stmt.getText(_columnIndexOfTopicId)
    val _tmpAnswerCiphertext: String
    // Returned as the stored text; nothing in this class transforms it.
    _tmpAnswerCiphertext = _stmt.getText(_columnIndexOfAnswerCiphertext)
    val _tmpCorrect: Boolean
    _tmpCorrect = _stmt.getLong(_columnIndexOfCorrect).toInt() != 0
    val _tmpAttemptedAt: Long
    _tmpAttemptedAt = _stmt.getLong(_columnIndexOfAttemptedAt)
    val _tmpVersion: Long
    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
    val _tmpUpdatedAt: Long
    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
    return LocalQuestionAttempt(_tmpId,_tmpUserId,_tmpQuestionId,_tmpSubjectId,_tmpTopicId,_tmpAnswerCiphertext,_tmpCorrect,_tmpAttemptedAt,_tmpVersion,_tmpUpdatedAt)
  }

  private fun __entityStatementConverter_comExampleDataModelMathMethod(_stmt: SQLiteStatement): MathMethod {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTopicSlug: Int = getColumnIndexOrThrow(_stmt, "topicSlug")
    val _columnIndexOfTopicName: Int = getColumnIndexOrThrow(_stmt, "topicName")
    val _columnIndexOfSsLevel: Int = getColumnIndexOrThrow(_stmt, "ssLevel")
    val _columnIndexOfWaecCode: Int = getColumnIndexOrThrow(_stmt, "waecCode")
    val _columnIndexOfNecoCode: Int = getColumnIndexOrThrow(_stmt, "necoCode")
    val _columnIndexOfJambCode: Int = getColumnIndexOrThrow(_stmt, "jambCode")
    val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
    val _columnIndexOfFrequencyRank: Int = getColumnIndexOrThrow(_stmt, "frequencyRank")
    val _columnIndexOfMethodsJson: Int = getColumnIndexOrThrow(_stmt, "methodsJson")
    val _columnIndexOfPrerequisitesJson: Int = getColumnIndexOrThrow(_stmt, "prerequisitesJson")
    val _columnIndexOfExamHacksJson: Int = getColumnIndexOrThrow(_stmt, "examHacksJson")
    val _columnIndexOfCreditRisk: Int = getColumnIndexOrThrow(_stmt, "creditRisk")
    val _columnIndexOfEstimatedTimeMin: Int = getColumnIndexOrThrow(_stmt, "estimatedTimeMin")
    val _columnIndexOfMarksWeight: Int = getColumnIndexOrThrow(_stmt, "marksWeight")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfReviewedBy: Int = getColumnIndexOrThrow(_stmt, "reviewedBy")
    val _columnIndexOfVerifiedAgainstScheme: Int = getColumnIndexOrThrow(_stmt, "verifiedAgainstScheme")
    val _columnIndexOfKeywordIndex: Int = getColumnIndexOrThrow(_stmt, "keywordIndex")
    val _columnIndexOfRelatedQuestionIds: Int = getColumnIndexOrThrow(_stmt, "relatedQuestionIds")
    val _tmpId: String
    _tmpId = _stmt.getText(_columnIndexOfId)
    val _tmpTopicSlug: String
    _tmpTopicSlug = _stmt.getText(_columnIndexOfTopicSlug)
    val _tmpTopicName: String
    _tmpTopicName = _stmt.getText(_columnIndexOfTopicName)
    val _tmpSsLevel: Int
    _tmpSsLevel = _stmt.getLong(_columnIndexOfSsLevel).toInt()
    // Each optional exam code is checked for NULL separately, so a method can carry any
    // combination of the three.
    val _tmpWaecCode: String?
    if (_stmt.isNull(_columnIndexOfWaecCode)) {
      _tmpWaecCode = null
    } else {
      _tmpWaecCode = _stmt.getText(_columnIndexOfWaecCode)
    }
    val _tmpNecoCode: String?
    if (_stmt.isNull(_columnIndexOfNecoCode)) {
      _tmpNecoCode = null
    } else {
      _tmpNecoCode = _stmt.getText(_columnIndexOfNecoCode)
    }
    val _tmpJambCode: String?
    if (_stmt.isNull(_columnIndexOfJambCode)) {
      _tmpJambCode = null
    } else {
      _tmpJambCode = _stmt.getText(_columnIndexOfJambCode)
    }
    val _tmpDifficulty: Int
    _tmpDifficulty = _stmt.getLong(_columnIndexOfDifficulty).toInt()
    val _tmpFrequencyRank: Int
    _tmpFrequencyRank = _stmt.getLong(_columnIndexOfFrequencyRank).toInt()
    val _tmpMethodsJson: String
    _tmpMethodsJson = _stmt.getText(_columnIndexOfMethodsJson)
    val _tmpPrerequisitesJson: String
    _tmpPrerequisitesJson = _stmt.getText(_columnIndexOfPrerequisitesJson)
    val _tmpExamHacksJson: String
    _tmpExamHacksJson = _stmt.getText(_columnIndexOfExamHacksJson)
    val _tmpCreditRisk: String
    _tmpCreditRisk = _stmt.getText(_columnIndexOfCreditRisk)
    val _tmpEstimatedTimeMin: Int
    _tmpEstimatedTimeMin = _stmt.getLong(_columnIndexOfEstimatedTimeMin).toInt()
    val _tmpMarksWeight: Int
    _tmpMarksWeight = _stmt.getLong(_columnIndexOfMarksWeight).toInt()
    val _tmpStatus: String
    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
    val _tmpCreatedAt: Long
    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
    val _tmpReviewedBy: String
    _tmpReviewedBy = _stmt.getText(_columnIndexOfReviewedBy)
    val _tmpVerifiedAgainstScheme: String
    _tmpVerifiedAgainstScheme = _stmt.getText(_columnIndexOfVerifiedAgainstScheme)
    val _tmpKeywordIndex: String
    _tmpKeywordIndex = _stmt.getText(_columnIndexOfKeywordIndex)
    val _tmpRelatedQuestionIds: String
    _tmpRelatedQuestionIds = _stmt.getText(_columnIndexOfRelatedQuestionIds)
    // Twenty-one positional arguments in MathMethod's constructor order, which must stay aligned
    // with the column reads above.
    return MathMethod(_tmpId,_tmpTopicSlug,_tmpTopicName,_tmpSsLevel,_tmpWaecCode,_tmpNecoCode,_tmpJambCode,_tmpDifficulty,_tmpFrequencyRank,_tmpMethodsJson,_tmpPrerequisitesJson,_tmpExamHacksJson,_tmpCreditRisk,_tmpEstimatedTimeMin,_tmpMarksWeight,_tmpStatus,_tmpCreatedAt,_tmpReviewedBy,_tmpVerifiedAgainstScheme,_tmpKeywordIndex,_tmpRelatedQuestionIds)
  }

  private fun __entityStatementConverter_comExampleDataModelMethodMastery(_stmt: SQLiteStatement): MethodMastery {
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfMethodId: Int = getColumnIndexOrThrow(_stmt, "methodId")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfSuccessRate: Int = getColumnIndexOrThrow(_stmt, "successRate")
    val _columnIndexOfLastAttempted: Int = getColumnIndexOrThrow(_stmt, "lastAttempted")
    val _columnIndexOfConfidenceLevel: Int = getColumnIndexOrThrow(_stmt, "confidenceLevel")
    val _tmpUserId: String
    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
    val _tmpMethodId: String
    _tmpMethodId = _stmt.getText(_columnIndexOfMethodId)
    val _tmpAttempts: Int
    _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
    val _tmpSuccessRate: Double
    _tmpSuccessRate = _stmt.getDouble(_columnIndexOfSuccessRate)
    val _tmpLastAttempted: Long
    _tmpLastAttempted = _stmt.getLong(_columnIndexOfLastAttempted)
    val _tmpConfidenceLevel: Double
    _tmpConfidenceLevel = _stmt.getDouble(_columnIndexOfConfidenceLevel)
    // The two doubles are read with getDouble, matching the bindDouble writes.
    return MethodMastery(_tmpUserId,_tmpMethodId,_tmpAttempts,_tmpSuccessRate,_tmpLastAttempted,_tmpConfidenceLevel)
  }

  private fun __entityStatementConverter_comExampleDataModelPendingProgressMutation(_stmt: SQLiteStatement): PendingProgressMutation {
    val _columnIndexOfMutationId: Int = getColumnIndexOrThrow(_stmt, "mutationId")
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfResourceType: Int = getColumnIndexOrThrow(_stmt, "resourceType")
    val _columnIndexOfResourceId: Int = getColumnIndexOrThrow(_stmt, "resourceId")
    val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
    val _columnIndexOfPayloadCiphertext: Int = getColumnIndexOrThrow(_stmt, "payloadCiphertext")
    val _columnIndexOfBaseVersion: Int = getColumnIndexOrThrow(_stmt, "baseVersion")
    val _columnIndexOfLocalVersion: Int = getColumnIndexOrThrow(_stmt, "localVersion")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _tmpMutationId: String
    _tmpMutationId = _stmt.getText(_columnIndexOfMutationId)
    val _tmpUserId: String
    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
    val _tmpResourceType: String
    _tmpResourceType = _stmt.getText(_columnIndexOfResourceType)
    val _tmpResourceId: String
    _tmpResourceId = _stmt.getText(_columnIndexOfResourceId)
    val _tmpOperation: String
    _tmpOperation = _stmt.getText(_columnIndexOfOperation)
    val _tmpPayloadCiphertext: String
    _tmpPayloadCiphertext = _stmt.getText(_columnIndexOfPayloadCiphertext)
    val _tmpBaseVersion: Long
    _tmpBaseVersion = _stmt.getLong(_columnIndexOfBaseVersion)
    val _tmpLocalVersion: Long
    _tmpLocalVersion = _stmt.getLong(_columnIndexOfLocalVersion)
    val _tmpCreatedAt: Long
    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
    val _tmpAttempts: Int
    _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
    val _tmpNextAttemptAt: Long
    _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
    // A NULL lastError comes back as null, as written by the insert or by deferProgressMutation.
    val _tmpLastError: String?
    if (_stmt.isNull(_columnIndexOfLastError)) {
      _tmpLastError = null
    } else {
      _tmpLastError = _stmt.getText(_columnIndexOfLastError)
    }
    // Twelve positional arguments in the same order as the queue table's insert columns.
    return PendingProgressMutation(_tmpMutationId,_tmpUserId,_tmpResourceType,_tmpResourceId,_tmpOperation,_tmpPayloadCiphertext,_tmpBaseVersion,_tmpLocalVersion,_tmpCreatedAt,_tmpAttempts,_tmpNextAttemptAt,_tmpLastError)
  }

  private fun __entityStatementConverter_comExampleDataModelPendingQuestion(_stmt: SQLiteStatement): PendingQuestion {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
    val _columnIndexOfTopic: Int = getColumnIndexOrThrow(_stmt, "topic")
    val _columnIndexOfQuestionText: Int = getColumnIndexOrThrow(_stmt, "questionText")
    val _columnIndexOfOptionA: Int = getColumnIndexOrThrow(_stmt, "optionA")
    val _columnIndexOfOptionB: Int = getColumnIndexOrThrow(_stmt, "optionB")
    val _columnIndexOfOptionC: Int = getColumnIndexOrThrow(_stmt, "optionC")
    val _columnIndexOfOptionD: Int = getColumnIndexOrThrow(_stmt, "optionD")
    val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
    val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
    val _columnIndexOfSubmittedByEmail: Int = getColumnIndexOrThrow(_stmt, "submittedByEmail")
    val _columnIndexOfSubmittedByRole: Int = getColumnIndexOrThrow(_stmt, "submittedByRole")
    val _columnIndexOfSubmittedAt: Int = getColumnIndexOrThrow(_stmt, "submittedAt")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfExamType: Int = getColumnIndexOrThrow(_stmt, "examType")
    val _columnIndexOfExamYear: Int = getColumnIndexOrThrow(_stmt, "examYear")
    val _tmpId: Int
    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
    val _tmpSubject: String
    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
    val _tmpTopic: String
    _tmpTopic = _stmt.getText(_columnIndexOfTopic)
    val _tmpQuestionText: String
    _tmpQuestionText = _stmt.getText(_columnIndexOfQuestionText)
    val _tmpOptionA: String
    _tmpOptionA = _stmt.getText(_columnIndexOfOptionA)
    val _tmpOptionB: String
    _tmpOptionB = _stmt.getText(_columnIndexOfOptionB)
    val _tmpOptionC: String
    _tmpOptionC = _stmt.getText(_columnIndexOfOptionC)
    val _tmpOptionD: String
    _tmpOptionD = _stmt.getText(_columnIndexOfOptionD)
    val _tmpCorrectAnswer: String
    _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
    val _tmpExplanation: String
    _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
    val _tmpSubmittedByEmail: String
    _tmpSubmittedByEmail = _stmt.getText(_columnIndexOfSubmittedByEmail)
    val _tmpSubmittedByRole: String
    _tmpSubmittedByRole = _stmt.getText(_columnIndexOfSubmittedByRole)
    val _tmpSubmittedAt: Long
    _tmpSubmittedAt = _stmt.getLong(_columnIndexOfSubmittedAt)
    val _tmpStatus: String
    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
    val _tmpExamType: String
    _tmpExamType = _stmt.getText(_columnIndexOfExamType)
    val _tmpExamYear: Int
    _tmpExamYear = _stmt.getLong(_columnIndexOfExamYear).toInt()
    // The id is narrowed to Int like the other auto-numbered entities.
    return PendingQuestion(_tmpId,_tmpSubject,_tmpTopic,_tmpQuestionText,_tmpOptionA,_tmpOptionB,_tmpOptionC,_tmpOptionD,_tmpCorrectAnswer,_tmpExplanation,_tmpSubmittedByEmail,_tmpSubmittedByRole,_tmpSubmittedAt,_tmpStatus,_tmpExamType,_tmpExamYear)
  }

  private fun __entityStatementConverter_comExampleDataModelQuizAttempt(_stmt: SQLiteStatement): QuizAttempt {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
    val _columnIndexOfTopic: Int = getColumnIndexOrThrow(_stmt, "topic")
    val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
    val _columnIndexOfTotalQuestions: Int = getColumnIndexOrThrow(_stmt, "totalQuestions")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfUserEmail: Int = getColumnIndexOrThrow(_stmt, "userEmail")
    val _tmpId: Int
    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
    val _tmpSubject: String
    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
    val _tmpTopic: String
    _tmpTopic = _stmt.getText(_columnIndexOfTopic)
    val _tmpScore: Int
    _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
    val _tmpTotalQuestions: Int
    _tmpTotalQuestions = _stmt.getLong(_columnIndexOfTotalQuestions).toInt()
    val _tmpTimestamp: Long
    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
    val _tmpUserEmail: String
    _tmpUserEmail = _stmt.getText(_columnIndexOfUserEmail)
    // Score and total are read as integers; no ratio is computed here.
    return QuizAttempt(_tmpId,_tmpSubject,_tmpTopic,_tmpScore,_tmpTotalQuestions,_tmpTimestamp,_tmpUserEmail)
  }

  private fun __entityStatementConverter_comExampleDataModelQuizQuestion(_stmt: SQLiteStatement): QuizQuestion {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
    val _columnIndexOfTopic: Int = getColumnIndexOrThrow(_stmt, "topic")
    val _columnIndexOfQuestionText: Int = getColumnIndexOrThrow(_stmt, "questionText")
    val _columnIndexOfOptionA: Int = getColumnIndexOrThrow(_stmt, "optionA")
    val _columnIndexOfOptionB: Int = getColumnIndexOrThrow(_stmt, "optionB")
    val _columnIndexOfOptionC: Int = getColumnIndexOrThrow(_stmt, "optionC")
    val _columnIndexOfOptionD: Int = getColumnIndexOrThrow(_stmt, "optionD")
    val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
    val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
    val _columnIndexOfQuestionType: Int = getColumnIndexOrThrow(_stmt, "questionType")
    val _columnIndexOfMarkingGuide: Int = getColumnIndexOrThrow(_stmt, "markingGuide")
    val _columnIndexOfMaxScore: Int = getColumnIndexOrThrow(_stmt, "maxScore")
    val _columnIndexOfExamType: Int = getColumnIndexOrThrow(_stmt, "examType")
    val _columnIndexOfExamYear: Int = getColumnIndexOrThrow(_stmt, "examYear")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfImageAsset: Int = getColumnIndexOrThrow(_stmt, "imageAsset")
    val _tmpId: Int
    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
    val _tmpSubject: String
    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
    val _tmpTopic: String
    _tmpTopic = _stmt.getText(_columnIndexOfTopic)
    val _tmpQuestionText: String
    _tmpQuestionText = _stmt.getText(_columnIndexOfQuestionText)
    val _tmpOptionA: String
    _tmpOptionA = _stmt.getText(_columnIndexOfOptionA)
    val _tmpOptionB: String
    _tmpOptionB = _stmt.getText(_columnIndexOfOptionB)
    val _tmpOptionC: String
    _tmpOptionC = _stmt.getText(_columnIndexOfOptionC)
    val _tmpOptionD: String
    _tmpOptionD = _stmt.getText(_columnIndexOfOptionD)
    val _tmpCorrectAnswer: String
    _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
    val _tmpExplanation: String
    _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
    val _tmpQuestionType: String
    _tmpQuestionType = _stmt.getText(_columnIndexOfQuestionType)
    val _tmpMarkingGuide: String
    _tmpMarkingGuide = _stmt.getText(_columnIndexOfMarkingGuide)
    val _tmpMaxScore: Int
    _tmpMaxScore = _stmt.getLong(_columnIndexOfMaxScore).toInt()
    val _tmpExamType: String
    _tmpExamType = _stmt.getText(_columnIndexOfExamType)
    val _tmpExamYear: Int
    _tmpExamYear = _stmt.getLong(_columnIndexOfExamYear).toInt()
    val _tmpCreatedAt: String
    _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
    // A NULL imageAsset stays null, which an update with a null asset also produces.
    val _tmpImageAsset: String?
    if (_stmt.isNull(_columnIndexOfImageAsset)) {
      _tmpImageAsset = null
    } else {
      _tmpImageAsset = _stmt.getText(_columnIndexOfImageAsset)
    }
    return QuizQuestion(_tmpId,_tmpSubject,_tmpTopic,_tmpQuestionText,_tmpOptionA,_tmpOptionB,_tmpOptionC,_tmpOptionD,_tmpCorrectAnswer,_tmpExplanation,_tmpQuestionType,_tmpMarkingGuide,_tmpMaxScore,_tmpExamType,_tmpExamYear,_tmpCreatedAt,_tmpImageAsset)
  }

  /**
   * Reads only the five columns the summary needs, so getAllQuizQuestions can select every column
   * yet build a smaller object.
   */
  private fun __entityStatementConverter_comExampleDataModelQuizQuestionSummary(_stmt: SQLiteStatement): QuizQuestionSummary {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
    val _columnIndexOfTopic: Int = getColumnIndexOrThrow(_stmt, "topic")
    val _columnIndexOfExamType: Int = getColumnIndexOrThrow(_stmt, "examType")
    val _columnIndexOfExamYear: Int = getColumnIndexOrThrow(_stmt, "examYear")
    val _tmpId: Int
    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
    val _tmpSubject: String
    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
    val _tmpTopic: String
    _tmpTopic = _stmt.getText(_columnIndexOfTopic)
    val _tmpExamType: String
    _tmpExamType = _stmt.getText(_columnIndexOfExamType)
    val _tmpExamYear: Int
    _tmpExamYear = _stmt.getLong(_columnIndexOfExamYear).toInt()
    return QuizQuestionSummary(_tmpId,_tmpSubject,_tmpTopic,_tmpExamType,_tmpExamYear)
  }

  private fun __entityStatementConverter_comExampleDataModelStudyNote(_stmt: SQLiteStatement): StudyNote {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
    val _tmpId: Int
    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
    val _tmpSubject: String
    _tmpSubject = _stmt.getText(_columnIndexOfSubject)
    val _tmpTitle: String
    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
    val _tmpContent: String
    _tmpContent = _stmt.getText(_columnIndexOfContent)
    val _tmpTimestamp: Long
    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
    val _tmpIsCustom: Boolean
    // isCustom becomes true for any nonzero value, the split the two clear queries for notes rely
    // on.
    _tmpIsCustom = _stmt.getLong(_columnIndexOfIsCustom).toInt() != 0
    return StudyNote(_tmpId,_tmpSubject,_tmpTitle,_tmpContent,_tmpTimestamp,_tmpIsCustom)
  }

  private fun __entityStatementConverter_comExampleDataModelUserMemory(_stmt: SQLiteStatement): UserMemory {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
    val _columnIndexOfFact: Int = getColumnIndexOrThrow(_stmt, "fact")
    val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
    val _tmpId: String
    _tmpId = _stmt.getText(_columnIndexOfId)
    val _tmpUserId: String
    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
    val _tmpCategory: String
    _tmpCategory = _stmt.getText(_columnIndexOfCategory)
    val _tmpFact: String
    _tmpFact = _stmt.getText(_columnIndexOfFact)
    val _tmpKeywords: String
    _tmpKeywords = _stmt.getText(_columnIndexOfKeywords)
    val _tmpCreatedAt: Long
    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
    val _tmpLastUsedAt: Long
    _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
    // Seven positional arguments in UserMemory's constructor order.
    return UserMemory(_tmpId,_tmpUserId,_tmpCategory,_tmpFact,_tmpKeywords,_tmpCreatedAt,_tmpLastUsedAt)
  }

  public companion object {
    /**
     * Empty because every stored field is a String, a number or a Boolean, which this class binds
     * and reads directly without type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
