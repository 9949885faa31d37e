/*
 * Defines the SQLite schema of the study database at version 16 and checks existing files against
 * it, through the Room open delegate built in createOpenDelegate. On a file with no schema,
 * createAllTables builds seventeen tables (one of them a full-text table), their indices and four
 * sync triggers, then writes the identity hash into room_master_table. Around a migration, the
 * pre- and post-migrate hooks drop and rebuild those triggers, and onValidateSchema then compares
 * each table's expected shape with what the file holds. The invalidation tracker and
 * clearAllTables work over the same table list. The two DAOs are built lazily on first use and
 * reused afterwards.
 */
package com.example.data.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.FtsTableInfo
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class SphereLearnDatabase_Impl : SphereLearnDatabase() {
  /**
   * Built on the first studyDao() call, passing this database, and reused on every later call.
   * Kotlin's default lazy is synchronized, so two threads making the first call at once still get
   * a single shared instance.
   */
  private val _studyDao: Lazy<StudyDao> = lazy {
    StudyDao_Impl(this)
  }

  /**
   * Same pattern as the study DAO. The search DAO costs nothing until searchDao() is first called,
   * so a process that never searches never constructs it.
   */
  private val _searchDao: Lazy<SearchDao> = lazy {
    SearchDao_Impl(this)
  }

  /**
   * Room asks for this delegate to decide how a database file is opened. The first constructor
   * argument is the schema version. The second is the identity hash, which createAllTables stores
   * in room_master_table and Room compares with the stored value when it opens an existing file.
   * The third is a second hash that Room accepts in that same comparison.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(16,
        "c1814739f8a66ac72040cb5ba1db1b58", "bbf615846dbdf15f856ecdb8ff617f8e") {
      // Runs only for a file that has no schema yet. Every statement uses IF NOT EXISTS, so
      // running this on a partly built file skips objects that already exist instead of failing.
      // Order matters in places. study_content must exist before study_content_fts and the
      // triggers, which refer to both tables. The identity row goes in last, after every table is
      // in place.
      public override fun createAllTables(connection: SQLiteConnection) {
        // INTEGER PRIMARY KEY makes id an alias of the rowid. AUTOINCREMENT stops SQLite from
        // reusing the ids of deleted rows: if ids 1 to 5 exist and 5 is deleted, the next insert
        // gets 6, not 5. Every column is NOT NULL, so an insert must supply all of them except id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `study_notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `subject` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isCustom` INTEGER NOT NULL)")
        // This index is not unique, so any number of notes may share a subject. Its name,
        // uniqueness, column and sort order must match the Index entry that onValidateSchema
        // builds for this table, because validation compares indices on exactly those properties.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_notes_subject` ON `study_notes` (`subject`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flashcards` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `subject` TEXT NOT NULL, `term` TEXT NOT NULL, `definition` TEXT NOT NULL, `isLearned` INTEGER NOT NULL, `isCustom` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_flashcards_subject` ON `flashcards` (`subject`)")
        // imageAsset is the only column here that accepts NULL. The other sixteen reject it, so an
        // insert must supply each of them, though an empty string still satisfies NOT NULL.
        // Subject and topic each get their own single-column index below, not one combined index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quiz_questions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `subject` TEXT NOT NULL, `topic` TEXT NOT NULL, `questionText` TEXT NOT NULL, `optionA` TEXT NOT NULL, `optionB` TEXT NOT NULL, `optionC` TEXT NOT NULL, `optionD` TEXT NOT NULL, `correctAnswer` TEXT NOT NULL, `explanation` TEXT NOT NULL, `questionType` TEXT NOT NULL, `markingGuide` TEXT NOT NULL, `maxScore` INTEGER NOT NULL, `examType` TEXT NOT NULL, `examYear` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `imageAsset` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_quiz_questions_subject` ON `quiz_questions` (`subject`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_quiz_questions_topic` ON `quiz_questions` (`topic`)")
        // Holds the same question fields as quiz_questions, minus the type, marking, score, date
        // and image columns, plus submitter, submission time and status. No index is created for
        // this table, and the empty index set in onValidateSchema matches that.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_questions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `subject` TEXT NOT NULL, `topic` TEXT NOT NULL, `questionText` TEXT NOT NULL, `optionA` TEXT NOT NULL, `optionB` TEXT NOT NULL, `optionC` TEXT NOT NULL, `optionD` TEXT NOT NULL, `correctAnswer` TEXT NOT NULL, `explanation` TEXT NOT NULL, `submittedByEmail` TEXT NOT NULL, `submittedByRole` TEXT NOT NULL, `submittedAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `examType` TEXT NOT NULL, `examYear` INTEGER NOT NULL)")
        // score and totalQuestions are separate integers, and nothing at this level relates them.
        // The two indices below let lookups by subject or by userEmail avoid a full scan.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quiz_attempts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `subject` TEXT NOT NULL, `topic` TEXT NOT NULL, `score` INTEGER NOT NULL, `totalQuestions` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `userEmail` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_quiz_attempts_subject` ON `quiz_attempts` (`subject`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_quiz_attempts_userEmail` ON `quiz_attempts` (`userEmail`)")
        // The primary key is the TEXT column compositeKey rather than an integer rowid alias, so
        // the caller must supply every key. A second row with the same compositeKey violates the
        // key. recordKey is stored separately and is not constrained to be unique.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `indexed_db_records` (`compositeKey` TEXT NOT NULL, `storeName` TEXT NOT NULL, `recordKey` TEXT NOT NULL, `jsonValue` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL, PRIMARY KEY(`compositeKey`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_indexed_db_records_storeName` ON `indexed_db_records` (`storeName`)")
        // itemId is the only nullable column here. Rows in this table are the source text for
        // study_content_fts: the triggers below copy title, keywords and body into the search
        // index under this table's rowid.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `study_content` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sourceType` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `keywords` TEXT NOT NULL, `itemId` INTEGER)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_content_sourceType` ON `study_content` (`sourceType`)")
        // content=`study_content` makes this an external-content FTS4 table. It holds only the
        // search index and reads text back from study_content by matching its docid to that
        // table's rowid. It is never updated by itself, so the four triggers that follow keep it
        // in step. The same statement text is repeated in onValidateSchema, so both copies must
        // change together.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `study_content_fts` USING FTS4(`title` TEXT NOT NULL, `keywords` TEXT NOT NULL, `body` TEXT NOT NULL, content=`study_content`)")
        // The old index entries are removed before the row changes because external-content FTS4
        // reads the current study_content values to know which tokens to delete. Example: updating
        // rowid 7 from title "A" to "B" first deletes docid 7 while "A" is still stored. The AFTER
        // UPDATE trigger then inserts docid 7 with "B".
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_study_content_fts_BEFORE_UPDATE BEFORE UPDATE ON `study_content` BEGIN DELETE FROM `study_content_fts` WHERE `docid`=OLD.`rowid`; END")
        // This runs BEFORE the delete for the same reason: once the study_content row is gone,
        // FTS4 could no longer read the old text it needs to remove docid OLD.rowid from the
        // index, and stale tokens would stay searchable.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_study_content_fts_BEFORE_DELETE BEFORE DELETE ON `study_content` BEGIN DELETE FROM `study_content_fts` WHERE `docid`=OLD.`rowid`; END")
        // Pairs with the BEFORE UPDATE trigger. Together they turn each update of study_content
        // into delete-then-insert in the index, so a match on the old title stops and a match on
        // the new one starts within the same statement.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_study_content_fts_AFTER_UPDATE AFTER UPDATE ON `study_content` BEGIN INSERT INTO `study_content_fts`(`docid`, `title`, `keywords`, `body`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`keywords`, NEW.`body`); END")
        // New study_content rows become searchable as part of the same insert, using the rowid
        // SQLite just assigned as the docid. Rows inserted while this trigger is absent, such as
        // during a migration, are not indexed by it.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_study_content_fts_AFTER_INSERT AFTER INSERT ON `study_content` BEGIN INSERT INTO `study_content_fts`(`docid`, `title`, `keywords`, `body`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`keywords`, NEW.`body`); END")
        // The primary key is a caller-supplied TEXT id, with no AUTOINCREMENT. waecCode, necoCode
        // and jambCode are the only nullable columns. The JSON-named columns are plain TEXT NOT
        // NULL, so SQLite checks only that a value is present, not that it parses. No index is
        // created, which matches the empty index set in validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `math_methods` (`id` TEXT NOT NULL, `topicSlug` TEXT NOT NULL, `topicName` TEXT NOT NULL, `ssLevel` INTEGER NOT NULL, `waecCode` TEXT, `necoCode` TEXT, `jambCode` TEXT, `difficulty` INTEGER NOT NULL, `frequencyRank` INTEGER NOT NULL, `methodsJson` TEXT NOT NULL, `prerequisitesJson` TEXT NOT NULL, `examHacksJson` TEXT NOT NULL, `creditRisk` TEXT NOT NULL, `estimatedTimeMin` INTEGER NOT NULL, `marksWeight` INTEGER NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `reviewedBy` TEXT NOT NULL, `verifiedAgainstScheme` TEXT NOT NULL, `keywordIndex` TEXT NOT NULL, `relatedQuestionIds` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The composite key allows one row per userId and methodId pair. Writing a second row for
        // the same pair violates the key rather than adding a record. successRate and
        // confidenceLevel are REAL, the only floating-point columns besides ease in
        // flashcard_progress.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `method_mastery` (`userId` TEXT NOT NULL, `methodId` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `successRate` REAL NOT NULL, `lastAttempted` INTEGER NOT NULL, `confidenceLevel` REAL NOT NULL, PRIMARY KEY(`userId`, `methodId`))")
        // id is declared last yet is the primary key. Column order in the table does not matter to
        // validation, which matches columns by name, so the position of id here and in
        // onValidateSchema need not agree.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`sender` TEXT NOT NULL, `text` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, `userId` TEXT NOT NULL, `messageIndex` INTEGER NOT NULL, `id` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The indices MIGRATION_13_14 and MIGRATION_14_15 create, so migrated and fresh databases
        // validate alike.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_userId_sessionId_messageIndex` ON `chat_messages` (`userId`, `sessionId`, `messageIndex`)")
        // In a composite index, column order matters. This one serves lookups that fix userId,
        // optionally narrowed or ordered by lastUsedAt. A lookup on lastUsedAt alone cannot use
        // it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_memories` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `category` TEXT NOT NULL, `fact` TEXT NOT NULL, `keywords` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastUsedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_memories_userId_lastUsedAt` ON `user_memories` (`userId`, `lastUsedAt`)")
        // The three-column key allows one progress row per user, subject and topic. Key column
        // order is userId, subjectId, topicId, which the primary-key positions 1, 2 and 3 in
        // validation repeat. Separate single-column indices cover lookups by userId and by
        // updatedAt.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `learning_progress` (`userId` TEXT NOT NULL, `subjectId` TEXT NOT NULL, `topicId` TEXT NOT NULL, `questionsCompleted` INTEGER NOT NULL, `questionsCorrect` INTEGER NOT NULL, `xpEarned` INTEGER NOT NULL, `streak` INTEGER NOT NULL, `lastActivity` INTEGER NOT NULL, `version` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`, `subjectId`, `topicId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_learning_progress_userId` ON `learning_progress` (`userId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_learning_progress_updatedAt` ON `learning_progress` (`updatedAt`)")
        // Unlike quiz_attempts, this table uses a caller-supplied TEXT id and the userId,
        // subjectId and topicId columns. It carries version and updatedAt columns like
        // learning_progress. Three single-column indices serve lookups by user, by question and by
        // attemptedAt.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `question_attempts` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `questionId` TEXT NOT NULL, `subjectId` TEXT NOT NULL, `topicId` TEXT NOT NULL, `answerCiphertext` TEXT NOT NULL, `correct` INTEGER NOT NULL, `attemptedAt` INTEGER NOT NULL, `version` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_question_attempts_userId` ON `question_attempts` (`userId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_question_attempts_questionId` ON `question_attempts` (`questionId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_question_attempts_attemptedAt` ON `question_attempts` (`attemptedAt`)")
        // dueAt and deletedAt are the only nullable columns. In SQLite's ascending order NULL
        // sorts before every number, so ordering by dueAt via its index puts cards with no due
        // time first. The key allows one row per userId and cardId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flashcard_progress` (`userId` TEXT NOT NULL, `cardId` TEXT NOT NULL, `subjectId` TEXT NOT NULL, `topicId` TEXT NOT NULL, `interval` INTEGER NOT NULL, `ease` REAL NOT NULL, `dueAt` INTEGER, `deletedAt` INTEGER, `version` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`, `cardId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_flashcard_progress_userId` ON `flashcard_progress` (`userId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_flashcard_progress_dueAt` ON `flashcard_progress` (`dueAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_flashcard_progress_updatedAt` ON `flashcard_progress` (`updatedAt`)")
        // Each row is keyed by mutationId. The userId and nextAttemptAt index serves lookups for
        // one user's rows by time, and the resourceType and resourceId index finds every row for
        // one resource. lastError is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `progress_sync_queue` (`mutationId` TEXT NOT NULL, `userId` TEXT NOT NULL, `resourceType` TEXT NOT NULL, `resourceId` TEXT NOT NULL, `operation` TEXT NOT NULL, `payloadCiphertext` TEXT NOT NULL, `baseVersion` INTEGER NOT NULL, `localVersion` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `lastError` TEXT, PRIMARY KEY(`mutationId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_progress_sync_queue_userId_nextAttemptAt` ON `progress_sync_queue` (`userId`, `nextAttemptAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_progress_sync_queue_resourceType_resourceId` ON `progress_sync_queue` (`resourceType`, `resourceId`)")
        // Both indices lead with userId, so either one serves lookups by user. The second column
        // lets one narrow by isActive and the other order or range by updatedAt without a separate
        // sort.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_userId_isActive` ON `conversations` (`userId`, `isActive`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_userId_updatedAt` ON `conversations` (`userId`, `updatedAt`)")
        // This table is not in dropAllTables, so a full drop and rebuild keeps it, and the INSERT
        // OR REPLACE below overwrites its single row rather than adding a second one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row no matter how often this runs. The
        // hash literal must equal the identity hash given to the delegate's constructor, because
        // Room compares the two when it opens the file.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c1814739f8a66ac72040cb5ba1db1b58')")
      }

      // Every table that createAllTables makes is dropped except room_master_table. No separate
      // statements are needed for indices or triggers, because SQLite drops a table's indices and
      // triggers along with the table. Dropping study_content therefore removes the four sync
      // triggers before study_content_fts goes.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `study_notes`")
        connection.execSQL("DROP TABLE IF EXISTS `flashcards`")
        connection.execSQL("DROP TABLE IF EXISTS `quiz_questions`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_questions`")
        connection.execSQL("DROP TABLE IF EXISTS `quiz_attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `indexed_db_records`")
        connection.execSQL("DROP TABLE IF EXISTS `study_content`")
        connection.execSQL("DROP TABLE IF EXISTS `study_content_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `math_methods`")
        connection.execSQL("DROP TABLE IF EXISTS `method_mastery`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `user_memories`")
        connection.execSQL("DROP TABLE IF EXISTS `learning_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `question_attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `flashcard_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `progress_sync_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `conversations`")
      }

      // Nothing runs here, so after createAllTables every table starts empty and no rows are added
      // at creation time.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on each open, whether the file was just created, migrated or already current. It
      // attaches the invalidation tracker to this connection; without this call the tracker has no
      // connection to watch.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes the FTS sync triggers before any migration step runs. Statements that migrations
      // run against study_content then leave study_content_fts untouched. onPostMigrate puts the
      // triggers back afterwards.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Recreates the four triggers removed in onPreMigrate, with text identical to those in
      // createAllTables. IF NOT EXISTS makes this harmless when a migration has already created
      // them. Rows that a migration wrote to study_content without these triggers present are not
      // indexed by them.
      public override fun onPostMigrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_study_content_fts_BEFORE_UPDATE BEFORE UPDATE ON `study_content` BEGIN DELETE FROM `study_content_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_study_content_fts_BEFORE_DELETE BEFORE DELETE ON `study_content` BEGIN DELETE FROM `study_content_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_study_content_fts_AFTER_UPDATE AFTER UPDATE ON `study_content` BEGIN INSERT INTO `study_content_fts`(`docid`, `title`, `keywords`, `body`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`keywords`, NEW.`body`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_study_content_fts_AFTER_INSERT AFTER INSERT ON `study_content` BEGIN INSERT INTO `study_content_fts`(`docid`, `title`, `keywords`, `body`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`keywords`, NEW.`body`); END")
      }

      // Checks the tables in a fixed order and returns false at the first mismatch, so later
      // tables go unchecked in that run. True is returned only after all seventeen match. Each
      // block builds the expected shape from scratch, reads the real one from the file, and
      // compares the two.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Column arguments are name, SQL type, NOT NULL flag, primary-key position, expected
        // default and origin. Position 0 means the column is not in the key. 1, 2 and 3 give its
        // place in a composite key. A null default matches the CREATE statements, which declare no
        // DEFAULT clause.
        val _columnsStudyNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStudyNotes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyNotes.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyNotes.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyNotes.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyNotes.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyNotes.put("isCustom", TableInfo.Column("isCustom", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // No table in this schema declares a foreign key. Each table's set stays empty, so the
        // file must show none either.
        val _foreignKeysStudyNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStudyNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, column list and sort order per column. false
        // matches the plain CREATE INDEX, and the single "ASC" matches its default ascending
        // order.
        _indicesStudyNotes.add(TableInfo.Index("index_study_notes_subject", false,
            listOf("subject"), listOf("ASC")))
        val _infoStudyNotes: TableInfo = TableInfo("study_notes", _columnsStudyNotes,
            _foreignKeysStudyNotes, _indicesStudyNotes)
        // read pulls the table's actual columns, foreign keys and indices from the open
        // connection, so this reflects whatever createAllTables or the migrations left on disk.
        val _existingStudyNotes: TableInfo = read(connection, "study_notes")
        // A single differing column type, nullability, key position or index makes the whole table
        // fail. Because the method returns inside this branch, no later table is compared in this
        // run.
        if (!_infoStudyNotes.equals(_existingStudyNotes)) {
          // trimMargin strips everything up to and including each leading '|', so the message
          // reads "table(entity). Expected:" then the built TableInfo, a blank line, "Found:" and
          // the one read from the file. Putting both side by side helps locate the differing
          // column.
          return ValidationResult(false, """
              |study_notes(com.example.data.model.StudyNote).
              | Expected:
              |""".trimMargin() + _infoStudyNotes + """
              |
              | Found:
              |""".trimMargin() + _existingStudyNotes)
        }
        // Same pattern for flashcards. All six columns are NOT NULL, and only id has key position
        // 1, matching its INTEGER PRIMARY KEY declaration.
        val _columnsFlashcards: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFlashcards.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("term", TableInfo.Column("term", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("definition", TableInfo.Column("definition", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("isLearned", TableInfo.Column("isLearned", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("isCustom", TableInfo.Column("isCustom", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFlashcards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFlashcards: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFlashcards.add(TableInfo.Index("index_flashcards_subject", false, listOf("subject"),
            listOf("ASC")))
        val _infoFlashcards: TableInfo = TableInfo("flashcards", _columnsFlashcards,
            _foreignKeysFlashcards, _indicesFlashcards)
        val _existingFlashcards: TableInfo = read(connection, "flashcards")
        if (!_infoFlashcards.equals(_existingFlashcards)) {
          return ValidationResult(false, """
              |flashcards(com.example.data.model.Flashcard).
              | Expected:
              |""".trimMargin() + _infoFlashcards + """
              |
              | Found:
              |""".trimMargin() + _existingFlashcards)
        }
        // All seventeen quiz_questions columns are listed here. Every entry but imageAsset has
        // notNull true.
        val _columnsQuizQuestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuizQuestions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("topic", TableInfo.Column("topic", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("questionText", TableInfo.Column("questionText", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("optionA", TableInfo.Column("optionA", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("optionB", TableInfo.Column("optionB", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("optionC", TableInfo.Column("optionC", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("optionD", TableInfo.Column("optionD", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("correctAnswer", TableInfo.Column("correctAnswer", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("explanation", TableInfo.Column("explanation", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("questionType", TableInfo.Column("questionType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("markingGuide", TableInfo.Column("markingGuide", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("maxScore", TableInfo.Column("maxScore", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("examType", TableInfo.Column("examType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("examYear", TableInfo.Column("examYear", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull is false for imageAsset only, matching the one column declared without NOT NULL
        // in the CREATE statement. Adding NOT NULL there would require true here too.
        _columnsQuizQuestions.put("imageAsset", TableInfo.Column("imageAsset", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuizQuestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuizQuestions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesQuizQuestions.add(TableInfo.Index("index_quiz_questions_subject", false,
            listOf("subject"), listOf("ASC")))
        // The subject and topic entries are two separate one-column indices, matching the two
        // CREATE INDEX statements, not one combined index over both columns.
        _indicesQuizQuestions.add(TableInfo.Index("index_quiz_questions_topic", false,
            listOf("topic"), listOf("ASC")))
        val _infoQuizQuestions: TableInfo = TableInfo("quiz_questions", _columnsQuizQuestions,
            _foreignKeysQuizQuestions, _indicesQuizQuestions)
        val _existingQuizQuestions: TableInfo = read(connection, "quiz_questions")
        if (!_infoQuizQuestions.equals(_existingQuizQuestions)) {
          return ValidationResult(false, """
              |quiz_questions(com.example.data.model.QuizQuestion).
              | Expected:
              |""".trimMargin() + _infoQuizQuestions + """
              |
              | Found:
              |""".trimMargin() + _existingQuizQuestions)
        }
        val _columnsPendingQuestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingQuestions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("topic", TableInfo.Column("topic", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("questionText", TableInfo.Column("questionText", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("optionA", TableInfo.Column("optionA", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("optionB", TableInfo.Column("optionB", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("optionC", TableInfo.Column("optionC", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("optionD", TableInfo.Column("optionD", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("correctAnswer", TableInfo.Column("correctAnswer", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("explanation", TableInfo.Column("explanation", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("submittedByEmail", TableInfo.Column("submittedByEmail", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("submittedByRole", TableInfo.Column("submittedByRole", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("submittedAt", TableInfo.Column("submittedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("examType", TableInfo.Column("examType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingQuestions.put("examYear", TableInfo.Column("examYear", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingQuestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // This set stays empty because pending_questions has no CREATE INDEX statement. Adding an
        // index to the SQL means adding a matching entry here, or validation reports a mismatch.
        val _indicesPendingQuestions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingQuestions: TableInfo = TableInfo("pending_questions",
            _columnsPendingQuestions, _foreignKeysPendingQuestions, _indicesPendingQuestions)
        val _existingPendingQuestions: TableInfo = read(connection, "pending_questions")
        if (!_infoPendingQuestions.equals(_existingPendingQuestions)) {
          return ValidationResult(false, """
              |pending_questions(com.example.data.model.PendingQuestion).
              | Expected:
              |""".trimMargin() + _infoPendingQuestions + """
              |
              | Found:
              |""".trimMargin() + _existingPendingQuestions)
        }
        // Two separate indices are expected, on subject and on userEmail, matching the two CREATE
        // INDEX statements for quiz_attempts.
        val _columnsQuizAttempts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuizAttempts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("topic", TableInfo.Column("topic", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("score", TableInfo.Column("score", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("totalQuestions", TableInfo.Column("totalQuestions", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizAttempts.put("userEmail", TableInfo.Column("userEmail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuizAttempts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuizAttempts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesQuizAttempts.add(TableInfo.Index("index_quiz_attempts_subject", false,
            listOf("subject"), listOf("ASC")))
        _indicesQuizAttempts.add(TableInfo.Index("index_quiz_attempts_userEmail", false,
            listOf("userEmail"), listOf("ASC")))
        val _infoQuizAttempts: TableInfo = TableInfo("quiz_attempts", _columnsQuizAttempts,
            _foreignKeysQuizAttempts, _indicesQuizAttempts)
        val _existingQuizAttempts: TableInfo = read(connection, "quiz_attempts")
        if (!_infoQuizAttempts.equals(_existingQuizAttempts)) {
          return ValidationResult(false, """
              |quiz_attempts(com.example.data.model.QuizAttempt).
              | Expected:
              |""".trimMargin() + _infoQuizAttempts + """
              |
              | Found:
              |""".trimMargin() + _existingQuizAttempts)
        }
        val _columnsIndexedDbRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The TEXT key column has position 1 here, just as INTEGER ids do in other tables. The
        // position records key membership and order, not the column's type.
        _columnsIndexedDbRecords.put("compositeKey", TableInfo.Column("compositeKey", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIndexedDbRecords.put("storeName", TableInfo.Column("storeName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIndexedDbRecords.put("recordKey", TableInfo.Column("recordKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIndexedDbRecords.put("jsonValue", TableInfo.Column("jsonValue", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIndexedDbRecords.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIndexedDbRecords.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIndexedDbRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIndexedDbRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesIndexedDbRecords.add(TableInfo.Index("index_indexed_db_records_storeName", false,
            listOf("storeName"), listOf("ASC")))
        val _infoIndexedDbRecords: TableInfo = TableInfo("indexed_db_records",
            _columnsIndexedDbRecords, _foreignKeysIndexedDbRecords, _indicesIndexedDbRecords)
        val _existingIndexedDbRecords: TableInfo = read(connection, "indexed_db_records")
        if (!_infoIndexedDbRecords.equals(_existingIndexedDbRecords)) {
          return ValidationResult(false, """
              |indexed_db_records(com.example.data.model.IndexedDbRecord).
              | Expected:
              |""".trimMargin() + _infoIndexedDbRecords + """
              |
              | Found:
              |""".trimMargin() + _existingIndexedDbRecords)
        }
        val _columnsStudyContent: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStudyContent.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyContent.put("sourceType", TableInfo.Column("sourceType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyContent.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyContent.put("body", TableInfo.Column("body", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyContent.put("keywords", TableInfo.Column("keywords", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // itemId is the only nullable column of study_content, so its notNull flag is false.
        _columnsStudyContent.put("itemId", TableInfo.Column("itemId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStudyContent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStudyContent: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStudyContent.add(TableInfo.Index("index_study_content_sourceType", false,
            listOf("sourceType"), listOf("ASC")))
        val _infoStudyContent: TableInfo = TableInfo("study_content", _columnsStudyContent,
            _foreignKeysStudyContent, _indicesStudyContent)
        val _existingStudyContent: TableInfo = read(connection, "study_content")
        if (!_infoStudyContent.equals(_existingStudyContent)) {
          return ValidationResult(false, """
              |study_content(com.example.data.model.StudyContent).
              | Expected:
              |""".trimMargin() + _infoStudyContent + """
              |
              | Found:
              |""".trimMargin() + _existingStudyContent)
        }
        // The full-text check uses a set of column names only, with no types or key positions,
        // unlike the TableInfo checks around it.
        val _columnsStudyContentFts: MutableSet<String> = mutableSetOf()
        _columnsStudyContentFts.add("title")
        _columnsStudyContentFts.add("keywords")
        _columnsStudyContentFts.add("body")
        // The expected FTS info is built from the same CREATE VIRTUAL TABLE text used in
        // createAllTables, so the two strings must stay identical.
        val _infoStudyContentFts: FtsTableInfo = FtsTableInfo("study_content_fts",
            _columnsStudyContentFts,
            "CREATE VIRTUAL TABLE IF NOT EXISTS `study_content_fts` USING FTS4(`title` TEXT NOT NULL, `keywords` TEXT NOT NULL, `body` TEXT NOT NULL, content=`study_content`)")
        // The FTS table's actual details are read from the file, giving the value compared with
        // the expected one just below.
        val _existingStudyContentFts: FtsTableInfo = FtsTableInfo.read(connection,
            "study_content_fts")
        if (!_infoStudyContentFts.equals(_existingStudyContentFts)) {
          return ValidationResult(false, """
              |study_content_fts(com.example.data.model.StudyContentFts).
              | Expected:
              |""".trimMargin() + _infoStudyContentFts + """
              |
              | Found:
              |""".trimMargin() + _existingStudyContentFts)
        }
        // All twenty-one math_methods columns are listed. Only waecCode, necoCode and jambCode
        // have notNull false, and id is the single key column, at position 1.
        val _columnsMathMethods: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMathMethods.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("topicSlug", TableInfo.Column("topicSlug", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("topicName", TableInfo.Column("topicName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("ssLevel", TableInfo.Column("ssLevel", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("waecCode", TableInfo.Column("waecCode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("necoCode", TableInfo.Column("necoCode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("jambCode", TableInfo.Column("jambCode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("difficulty", TableInfo.Column("difficulty", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("frequencyRank", TableInfo.Column("frequencyRank", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("methodsJson", TableInfo.Column("methodsJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("prerequisitesJson", TableInfo.Column("prerequisitesJson", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("examHacksJson", TableInfo.Column("examHacksJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("creditRisk", TableInfo.Column("creditRisk", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("estimatedTimeMin", TableInfo.Column("estimatedTimeMin", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("marksWeight", TableInfo.Column("marksWeight", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("reviewedBy", TableInfo.Column("reviewedBy", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("verifiedAgainstScheme", TableInfo.Column("verifiedAgainstScheme",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("keywordIndex", TableInfo.Column("keywordIndex", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMathMethods.put("relatedQuestionIds", TableInfo.Column("relatedQuestionIds", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMathMethods: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMathMethods: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMathMethods: TableInfo = TableInfo("math_methods", _columnsMathMethods,
            _foreignKeysMathMethods, _indicesMathMethods)
        val _existingMathMethods: TableInfo = read(connection, "math_methods")
        if (!_infoMathMethods.equals(_existingMathMethods)) {
          return ValidationResult(false, """
              |math_methods(com.example.data.model.MathMethod).
              | Expected:
              |""".trimMargin() + _infoMathMethods + """
              |
              | Found:
              |""".trimMargin() + _existingMathMethods)
        }
        val _columnsMethodMastery: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 for userId and 2 for methodId encode the key order of PRIMARY KEY(`userId`,
        // `methodId`). Reversing the numbers would describe a different key and fail validation.
        _columnsMethodMastery.put("userId", TableInfo.Column("userId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMethodMastery.put("methodId", TableInfo.Column("methodId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMethodMastery.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMethodMastery.put("successRate", TableInfo.Column("successRate", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMethodMastery.put("lastAttempted", TableInfo.Column("lastAttempted", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMethodMastery.put("confidenceLevel", TableInfo.Column("confidenceLevel", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMethodMastery: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMethodMastery: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMethodMastery: TableInfo = TableInfo("method_mastery", _columnsMethodMastery,
            _foreignKeysMethodMastery, _indicesMethodMastery)
        val _existingMethodMastery: TableInfo = read(connection, "method_mastery")
        if (!_infoMethodMastery.equals(_existingMethodMastery)) {
          return ValidationResult(false, """
              |method_mastery(com.example.data.model.MethodMastery).
              | Expected:
              |""".trimMargin() + _infoMethodMastery + """
              |
              | Found:
              |""".trimMargin() + _existingMethodMastery)
        }
        val _columnsChatMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatMessages.put("sender", TableInfo.Column("sender", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("messageIndex", TableInfo.Column("messageIndex", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // id is added to the map last but has key position 1. The map is keyed by column name, so
        // the order of these put calls does not matter to the comparison.
        _columnsChatMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // The column list and the three "ASC" entries must keep the order userId, sessionId,
        // messageIndex. A different order describes a different index.
        _indicesChatMessages.add(TableInfo.Index("index_chat_messages_userId_sessionId_messageIndex",
            false, listOf("userId", "sessionId", "messageIndex"), listOf("ASC", "ASC", "ASC")))
        val _infoChatMessages: TableInfo = TableInfo("chat_messages", _columnsChatMessages,
            _foreignKeysChatMessages, _indicesChatMessages)
        val _existingChatMessages: TableInfo = read(connection, "chat_messages")
        if (!_infoChatMessages.equals(_existingChatMessages)) {
          return ValidationResult(false, """
              |chat_messages(com.example.data.model.ChatMessage).
              | Expected:
              |""".trimMargin() + _infoChatMessages + """
              |
              | Found:
              |""".trimMargin() + _existingChatMessages)
        }
        val _columnsUserMemories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserMemories.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMemories.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMemories.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMemories.put("fact", TableInfo.Column("fact", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMemories.put("keywords", TableInfo.Column("keywords", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMemories.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMemories.put("lastUsedAt", TableInfo.Column("lastUsedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserMemories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserMemories: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesUserMemories.add(TableInfo.Index("index_user_memories_userId_lastUsedAt", false,
            listOf("userId", "lastUsedAt"), listOf("ASC", "ASC")))
        val _infoUserMemories: TableInfo = TableInfo("user_memories", _columnsUserMemories,
            _foreignKeysUserMemories, _indicesUserMemories)
        val _existingUserMemories: TableInfo = read(connection, "user_memories")
        if (!_infoUserMemories.equals(_existingUserMemories)) {
          return ValidationResult(false, """
              |user_memories(com.example.data.model.UserMemory).
              | Expected:
              |""".trimMargin() + _infoUserMemories + """
              |
              | Found:
              |""".trimMargin() + _existingUserMemories)
        }
        val _columnsLearningProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1, 2 and 3 on userId, subjectId and topicId reproduce the three-column key of
        // learning_progress. The other seven columns have position 0.
        _columnsLearningProgress.put("userId", TableInfo.Column("userId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningProgress.put("subjectId", TableInfo.Column("subjectId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningProgress.put("topicId", TableInfo.Column("topicId", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningProgress.put("questionsCompleted", TableInfo.Column("questionsCompleted",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningProgress.put("questionsCorrect", TableInfo.Column("questionsCorrect",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningProgress.put("xpEarned", TableInfo.Column("xpEarned", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningProgress.put("streak", TableInfo.Column("streak", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningProgress.put("lastActivity", TableInfo.Column("lastActivity", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningProgress.put("version", TableInfo.Column("version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLearningProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLearningProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLearningProgress.add(TableInfo.Index("index_learning_progress_userId", false,
            listOf("userId"), listOf("ASC")))
        _indicesLearningProgress.add(TableInfo.Index("index_learning_progress_updatedAt", false,
            listOf("updatedAt"), listOf("ASC")))
        val _infoLearningProgress: TableInfo = TableInfo("learning_progress",
            _columnsLearningProgress, _foreignKeysLearningProgress, _indicesLearningProgress)
        val _existingLearningProgress: TableInfo = read(connection, "learning_progress")
        if (!_infoLearningProgress.equals(_existingLearningProgress)) {
          return ValidationResult(false, """
              |learning_progress(com.example.data.model.LocalLearningProgress).
              | Expected:
              |""".trimMargin() + _infoLearningProgress + """
              |
              | Found:
              |""".trimMargin() + _existingLearningProgress)
        }
        val _columnsQuestionAttempts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuestionAttempts.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionAttempts.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionAttempts.put("questionId", TableInfo.Column("questionId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionAttempts.put("subjectId", TableInfo.Column("subjectId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionAttempts.put("topicId", TableInfo.Column("topicId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionAttempts.put("answerCiphertext", TableInfo.Column("answerCiphertext", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionAttempts.put("correct", TableInfo.Column("correct", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionAttempts.put("attemptedAt", TableInfo.Column("attemptedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionAttempts.put("version", TableInfo.Column("version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionAttempts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuestionAttempts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuestionAttempts: MutableSet<TableInfo.Index> = mutableSetOf()
        // Three separate single-column indices are expected, on userId, questionId and
        // attemptedAt, one per CREATE INDEX statement for question_attempts.
        _indicesQuestionAttempts.add(TableInfo.Index("index_question_attempts_userId", false,
            listOf("userId"), listOf("ASC")))
        _indicesQuestionAttempts.add(TableInfo.Index("index_question_attempts_questionId", false,
            listOf("questionId"), listOf("ASC")))
        _indicesQuestionAttempts.add(TableInfo.Index("index_question_attempts_attemptedAt", false,
            listOf("attemptedAt"), listOf("ASC")))
        val _infoQuestionAttempts: TableInfo = TableInfo("question_attempts",
            _columnsQuestionAttempts, _foreignKeysQuestionAttempts, _indicesQuestionAttempts)
        val _existingQuestionAttempts: TableInfo = read(connection, "question_attempts")
        if (!_infoQuestionAttempts.equals(_existingQuestionAttempts)) {
          return ValidationResult(false, """
              |question_attempts(com.example.data.model.LocalQuestionAttempt).
              | Expected:
              |""".trimMargin() + _infoQuestionAttempts + """
              |
              | Found:
              |""".trimMargin() + _existingQuestionAttempts)
        }
        val _columnsFlashcardProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFlashcardProgress.put("userId", TableInfo.Column("userId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcardProgress.put("cardId", TableInfo.Column("cardId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcardProgress.put("subjectId", TableInfo.Column("subjectId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcardProgress.put("topicId", TableInfo.Column("topicId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcardProgress.put("interval", TableInfo.Column("interval", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcardProgress.put("ease", TableInfo.Column("ease", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // dueAt and deletedAt have notNull false, the only nullable flashcard_progress columns.
        // Key positions 1 and 2 on userId and cardId match the table's composite key.
        _columnsFlashcardProgress.put("dueAt", TableInfo.Column("dueAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcardProgress.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcardProgress.put("version", TableInfo.Column("version", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcardProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFlashcardProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFlashcardProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFlashcardProgress.add(TableInfo.Index("index_flashcard_progress_userId", false,
            listOf("userId"), listOf("ASC")))
        _indicesFlashcardProgress.add(TableInfo.Index("index_flashcard_progress_dueAt", false,
            listOf("dueAt"), listOf("ASC")))
        _indicesFlashcardProgress.add(TableInfo.Index("index_flashcard_progress_updatedAt", false,
            listOf("updatedAt"), listOf("ASC")))
        val _infoFlashcardProgress: TableInfo = TableInfo("flashcard_progress",
            _columnsFlashcardProgress, _foreignKeysFlashcardProgress, _indicesFlashcardProgress)
        val _existingFlashcardProgress: TableInfo = read(connection, "flashcard_progress")
        if (!_infoFlashcardProgress.equals(_existingFlashcardProgress)) {
          return ValidationResult(false, """
              |flashcard_progress(com.example.data.model.LocalFlashcardProgress).
              | Expected:
              |""".trimMargin() + _infoFlashcardProgress + """
              |
              | Found:
              |""".trimMargin() + _existingFlashcardProgress)
        }
        val _columnsProgressSyncQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProgressSyncQueue.put("mutationId", TableInfo.Column("mutationId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgressSyncQueue.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProgressSyncQueue.put("resourceType", TableInfo.Column("resourceType", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgressSyncQueue.put("resourceId", TableInfo.Column("resourceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgressSyncQueue.put("operation", TableInfo.Column("operation", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgressSyncQueue.put("payloadCiphertext", TableInfo.Column("payloadCiphertext",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgressSyncQueue.put("baseVersion", TableInfo.Column("baseVersion", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgressSyncQueue.put("localVersion", TableInfo.Column("localVersion", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgressSyncQueue.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgressSyncQueue.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgressSyncQueue.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // lastError is the only nullable column in the queue. Both expected indices are composite
        // and list their columns in the same order as the CREATE INDEX statements.
        _columnsProgressSyncQueue.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProgressSyncQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProgressSyncQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesProgressSyncQueue.add(TableInfo.Index("index_progress_sync_queue_userId_nextAttemptAt",
            false, listOf("userId", "nextAttemptAt"), listOf("ASC", "ASC")))
        _indicesProgressSyncQueue.add(TableInfo.Index("index_progress_sync_queue_resourceType_resourceId",
            false, listOf("resourceType", "resourceId"), listOf("ASC", "ASC")))
        val _infoProgressSyncQueue: TableInfo = TableInfo("progress_sync_queue",
            _columnsProgressSyncQueue, _foreignKeysProgressSyncQueue, _indicesProgressSyncQueue)
        val _existingProgressSyncQueue: TableInfo = read(connection, "progress_sync_queue")
        if (!_infoProgressSyncQueue.equals(_existingProgressSyncQueue)) {
          return ValidationResult(false, """
              |progress_sync_queue(com.example.data.model.PendingProgressMutation).
              | Expected:
              |""".trimMargin() + _infoProgressSyncQueue + """
              |
              | Found:
              |""".trimMargin() + _existingProgressSyncQueue)
        }
        val _columnsConversations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConversations.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversations: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both conversation indices begin with userId. Each pairs it with a different second
        // column, and both must appear for the table to match.
        _indicesConversations.add(TableInfo.Index("index_conversations_userId_isActive", false,
            listOf("userId", "isActive"), listOf("ASC", "ASC")))
        _indicesConversations.add(TableInfo.Index("index_conversations_userId_updatedAt", false,
            listOf("userId", "updatedAt"), listOf("ASC", "ASC")))
        val _infoConversations: TableInfo = TableInfo("conversations", _columnsConversations,
            _foreignKeysConversations, _indicesConversations)
        val _existingConversations: TableInfo = read(connection, "conversations")
        if (!_infoConversations.equals(_existingConversations)) {
          return ValidationResult(false, """
              |conversations(com.example.data.model.Conversation).
              | Expected:
              |""".trimMargin() + _infoConversations + """
              |
              | Found:
              |""".trimMargin() + _existingConversations)
        }
        // This is reached only when all seventeen tables matched. A null message goes with success
        // because there is nothing to report.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The tracker records which tables changed so that observers of those tables can be told. It is
   * built over the same seventeen names used in createAllTables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Maps the FTS table to its content table. Room's tracker works through triggers, which SQLite
    // does not allow on virtual tables. Watching study_content_fts is therefore resolved to
    // watching study_content, whose writes are what change the index.
    _shadowTablesMap.put("study_content_fts", "study_content")
    // No database views are defined, so no view needs to be mapped to the tables it reads.
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // These names must match the table names exactly. A table left out of this list would not be
    // tracked, so observers of it would not be told when it changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "study_notes", "flashcards",
        "quiz_questions", "pending_questions", "quiz_attempts", "indexed_db_records",
        "study_content", "study_content_fts", "math_methods", "method_mastery", "chat_messages",
        "user_memories", "learning_progress", "question_attempts", "flashcard_progress",
        "progress_sync_queue", "conversations")
  }

  /**
   * Deletes every row from all seventeen tables while keeping their structure, indices and
   * triggers. Clearing study_content fires its BEFORE DELETE trigger per row, and
   * study_content_fts is also listed directly.
   */
  public override fun clearAllTables() {
    // false is the foreign-key flag. It agrees with validation, where every table's foreign-key
    // set is empty.
    super.performClear(false, "study_notes", "flashcards", "quiz_questions", "pending_questions",
        "quiz_attempts", "indexed_db_records", "study_content", "study_content_fts", "math_methods",
        "method_mastery", "chat_messages", "user_memories", "learning_progress",
        "question_attempts", "flashcard_progress", "progress_sync_queue", "conversations")
  }

  /**
   * For each DAO, lists the converter classes that DAO's implementation reports needing. Room uses
   * this map to match each DAO with the converters supplied to the database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(StudyDao::class, StudyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SearchDao::class, SearchDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the returned set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * The incoming spec map is not read, and the returned list is always empty, so no automatic
       * migrations come from this class.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily built StudyDao, creating it on the first call.
   */
  public override fun studyDao(): StudyDao = _studyDao.value

  /**
   * Returns the single lazily built SearchDao, creating it on the first call.
   */
  public override fun searchDao(): SearchDao = _searchDao.value
}
