/*
 * Provides one process-wide Room database file, sphere_learn_db, that exposes the search and study
 * DAOs. It also carries the schema upgrades that bring older files up to date. getInstance builds
 * the database lazily under a lock and registers four hand-written migrations that chain from
 * version 12 through 16. Each migration adds tables, columns or indexes with execSQL. Files at
 * versions 1 to 11 have no migration path and are dropped and recreated instead, losing their
 * data.
 */
package com.example.data.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

abstract class SphereLearnDatabase : RoomDatabase() {

    abstract fun searchDao(): SearchDao
    abstract fun studyDao(): StudyDao

    companion object {
        /**
         * Volatile makes an instance written under the lock visible to the unsynchronized first
         * read in getInstance.
         */
        @Volatile
        private var INSTANCE: SphereLearnDatabase? = null

        /**
         * Room compares the migrated schema with its entity definitions, so the column types,
         * nullability, defaults and index names below must match them exactly or opening the
         * database fails. IF NOT EXISTS leaves a table that already exists untouched.
         */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The composite key allows one row per user, subject and topic. Counters start at
                // 0 and version at 1, while lastActivity and updatedAt have no default, so every
                // insert must supply them.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS learning_progress (
                        userId TEXT NOT NULL,
                        subjectId TEXT NOT NULL,
                        topicId TEXT NOT NULL,
                        questionsCompleted INTEGER NOT NULL DEFAULT 0,
                        questionsCorrect INTEGER NOT NULL DEFAULT 0,
                        xpEarned INTEGER NOT NULL DEFAULT 0,
                        streak INTEGER NOT NULL DEFAULT 0,
                        lastActivity INTEGER NOT NULL,
                        version INTEGER NOT NULL DEFAULT 1,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(userId, subjectId, topicId)
                    )
                    """.trimIndent(),
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS index_learning_progress_userId ON learning_progress(userId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_learning_progress_updatedAt ON learning_progress(updatedAt)")

                // Keyed by a text id; apart from version, no column has a default, so each insert
                // must provide every value.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS question_attempts (
                        id TEXT NOT NULL PRIMARY KEY,
                        userId TEXT NOT NULL,
                        questionId TEXT NOT NULL,
                        subjectId TEXT NOT NULL,
                        topicId TEXT NOT NULL,
                        answerCiphertext TEXT NOT NULL,
                        correct INTEGER NOT NULL,
                        attemptedAt INTEGER NOT NULL,
                        version INTEGER NOT NULL DEFAULT 1,
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS index_question_attempts_userId ON question_attempts(userId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_question_attempts_questionId ON question_attempts(questionId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_question_attempts_attemptedAt ON question_attempts(attemptedAt)")

                // One row per user and card. A new row starts with interval 0, ease 2.5 and topic
                // 'General', and dueAt and deletedAt are its only nullable columns.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS flashcard_progress (
                        userId TEXT NOT NULL,
                        cardId TEXT NOT NULL,
                        subjectId TEXT NOT NULL,
                        topicId TEXT NOT NULL DEFAULT 'General',
                        interval INTEGER NOT NULL DEFAULT 0,
                        ease REAL NOT NULL DEFAULT 2.5,
                        dueAt INTEGER,
                        deletedAt INTEGER,
                        version INTEGER NOT NULL DEFAULT 1,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(userId, cardId)
                    )
                    """.trimIndent(),
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS index_flashcard_progress_userId ON flashcard_progress(userId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_flashcard_progress_dueAt ON flashcard_progress(dueAt)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_flashcard_progress_updatedAt ON flashcard_progress(updatedAt)")

                // One row per mutationId. attempts and nextAttemptAt start at 0, and lastError is
                // the only nullable column.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS progress_sync_queue (
                        mutationId TEXT NOT NULL PRIMARY KEY,
                        userId TEXT NOT NULL,
                        resourceType TEXT NOT NULL,
                        resourceId TEXT NOT NULL,
                        operation TEXT NOT NULL,
                        payloadCiphertext TEXT NOT NULL,
                        baseVersion INTEGER NOT NULL,
                        localVersion INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        attempts INTEGER NOT NULL DEFAULT 0,
                        nextAttemptAt INTEGER NOT NULL DEFAULT 0,
                        lastError TEXT
                    )
                    """.trimIndent(),
                )
                // With userId first, a lookup filtered on one user can read that user's rows in
                // nextAttemptAt order straight from this index.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_progress_sync_queue_userId_nextAttemptAt ON progress_sync_queue(userId, nextAttemptAt)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_progress_sync_queue_resourceType_resourceId ON progress_sync_queue(resourceType, resourceId)")
            }
        }

        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite requires a non-null default when adding a NOT NULL column, so every
                // existing memory row receives userId 'legacy_local'.
                database.execSQL("ALTER TABLE user_memories ADD COLUMN userId TEXT NOT NULL DEFAULT 'legacy_local'")
                // This index needs user_memories to already have a lastUsedAt column.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_user_memories_userId_lastUsedAt ON user_memories(userId, lastUsedAt)")
            }
        }

        val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing quiz questions become type 'MCQ' with an empty marking guide and a
                // maximum score of 1.
                database.execSQL("ALTER TABLE quiz_questions ADD COLUMN questionType TEXT NOT NULL DEFAULT 'MCQ'")
                database.execSQL("ALTER TABLE quiz_questions ADD COLUMN markingGuide TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE quiz_questions ADD COLUMN maxScore INTEGER NOT NULL DEFAULT 1")
            }
        }

        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Update chat_messages
                database.execSQL("ALTER TABLE chat_messages ADD COLUMN userId TEXT NOT NULL DEFAULT 'local_guest'")
                // Every existing message gets messageIndex 0, so three older messages in one
                // session all share index 0 and this column does not order them.
                database.execSQL("ALTER TABLE chat_messages ADD COLUMN messageIndex INTEGER NOT NULL DEFAULT 0")

                // Create conversations table
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS conversations (
                        id TEXT NOT NULL PRIMARY KEY,
                        userId TEXT NOT NULL,
                        title TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        isActive INTEGER NOT NULL DEFAULT 1
                    )
                    """.trimIndent()
                )
                // Both indexes lead with userId, so per-user lookups filtered on isActive or
                // sorted by updatedAt can use them.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_conversations_userId_isActive ON conversations(userId, isActive)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_conversations_userId_updatedAt ON conversations(userId, updatedAt)")
                // This index needs chat_messages to already have a sessionId column.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_chat_messages_userId_sessionId_messageIndex ON chat_messages(userId, sessionId, messageIndex)")
            }
        }

        /**
         * A built instance is returned without locking. Otherwise the companion object is locked,
         * and applicationContext is used so the singleton never holds a shorter-lived Context.
         */
        fun getInstance(context: Context): SphereLearnDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built the instance while this one waited for the lock.
                INSTANCE?.let { return@synchronized it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    SphereLearnDatabase::class.java,
                    "sphere_learn_db"
                )
                    .addMigrations(MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16)
                    .fallbackToDestructiveMigrationFrom(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)
                    .build()
                // The instance is cached only after build() returns, so if building throws,
                // nothing is stored and the next call tries again.
                INSTANCE = instance
                instance
            }
        }
    }
}
