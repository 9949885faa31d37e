/*
 * Stores and searches study content in SQLite through a Room database. Rows go into study_content
 * in one write transaction, and a full-text MATCH over study_content_fts is joined back to
 * study_content by rowid; plain reads and a delete of every row complete the set. One insert
 * adapter, built once in the constructor, binds each StudyContent to a prepared INSERT OR REPLACE.
 * Every other method prepares its own statement inside performSuspending and closes it in a
 * finally block. Reads run read-only without a transaction, while the insert and the delete run as
 * writes inside one.
 */
package com.example.data.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.StudyContent
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SearchDao_Impl(
  __db: RoomDatabase,
) : SearchDao {
  private val __db: RoomDatabase

  /**
   * Holds the INSERT text and the mapping of each StudyContent field to a placeholder; the six
   * bind positions must stay in the same order as the column list in createQuery.
   */
  private val __insertAdapterOfStudyContent: EntityInsertAdapter<StudyContent>
  init {
    this.__db = __db
    this.__insertAdapterOfStudyContent = object : EntityInsertAdapter<StudyContent>() {
      // nullif(?, 0) writes an id of 0 as NULL rather than as the literal key 0; any other id is
      // written as given, and OR REPLACE removes a conflicting row before inserting.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `study_content` (`id`,`sourceType`,`title`,`body`,`keywords`,`itemId`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StudyContent) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.sourceType)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.body)
        statement.bindText(5, entity.keywords)
        val _tmpItemId: Int? = entity.itemId
        // A null itemId is bound as SQL NULL, so getAllSearchableContent reads it back as null
        // rather than 0.
        if (_tmpItemId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpItemId.toLong())
        }
      }
    }
  }

  /**
   * The third argument runs the whole list in one transaction, so an exception partway through
   * rolls back every row of that call; an empty list inserts nothing.
   */
  public override suspend fun insertSearchableContent(content: List<StudyContent>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStudyContent.insert(_connection, content)
  }

  public override suspend fun searchFts(ftsQuery: String, limit: Int): List<SearchResultRow> {
    // snippet() wraps matched terms in <b>…</b> and marks cut text with '...'; -1 lets any column
    // of the FTS row supply the excerpt, and 10 and 30 cap its length in tokens. The join needs
    // each FTS rowid to equal the id of its study_content row, and with no ORDER BY rows arrive in
    // whatever order SQLite yields them.
    val _sql: String = """
        |
        |        SELECT sc.id, sc.sourceType, sc.title, sc.body, sc.keywords,
        |               snippet(study_content_fts, '<b>', '</b>', '...', -1, 10) AS titleSnippet,
        |               snippet(study_content_fts, '<b>', '</b>', '...', -1, 30) AS bodySnippet,
        |               1.0 AS matchScore
        |        FROM study_content_fts
        |        JOIN study_content sc ON study_content_fts.rowid = sc.id
        |        WHERE study_content_fts MATCH ?
        |        LIMIT ?
        |    
        """.trimMargin()
    // Runs read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // ftsQuery is bound as the MATCH expression, so FTS operators in it take effect and
        // malformed syntax makes step() throw; in SQLite a negative LIMIT means no limit, so a
        // limit of -1 returns every match.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ftsQuery)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Indexes are fixed at 0–7 because the SELECT names its eight columns in this order; any
        // change to that column list means renumbering these.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfSourceType: Int = 1
        val _columnIndexOfTitle: Int = 2
        val _columnIndexOfBody: Int = 3
        val _columnIndexOfKeywords: Int = 4
        val _columnIndexOfTitleSnippet: Int = 5
        val _columnIndexOfBodySnippet: Int = 6
        val _columnIndexOfMatchScore: Int = 7
        val _result: MutableList<SearchResultRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SearchResultRow
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpKeywords: String
          _tmpKeywords = _stmt.getText(_columnIndexOfKeywords)
          val _tmpTitleSnippet: String
          _tmpTitleSnippet = _stmt.getText(_columnIndexOfTitleSnippet)
          val _tmpBodySnippet: String
          _tmpBodySnippet = _stmt.getText(_columnIndexOfBodySnippet)
          val _tmpMatchScore: Double
          // The query sets matchScore to 1.0 for every row, so this value cannot rank results.
          _tmpMatchScore = _stmt.getDouble(_columnIndexOfMatchScore)
          _item =
              SearchResultRow(_tmpId,_tmpSourceType,_tmpTitle,_tmpBody,_tmpKeywords,_tmpTitleSnippet,_tmpBodySnippet,_tmpMatchScore)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even when binding or reading throws, so the prepared statement is always released.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllSearchableContent(): List<StudyContent> {
    val _sql: String = "SELECT * FROM study_content"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * leaves column order to the table definition, so each index is looked up by
        // name, and a missing column throws instead of being misread.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _result: MutableList<StudyContent> = mutableListOf()
        while (_stmt.step()) {
          val _item: StudyContent
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpKeywords: String
          _tmpKeywords = _stmt.getText(_columnIndexOfKeywords)
          val _tmpItemId: Int?
          if (_stmt.isNull(_columnIndexOfItemId)) {
            _tmpItemId = null
          } else {
            _tmpItemId = _stmt.getLong(_columnIndexOfItemId).toInt()
          }
          _item =
              StudyContent(_tmpId,_tmpSourceType,_tmpTitle,_tmpBody,_tmpKeywords,_tmpItemId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearSearchableContent() {
    val _sql: String = "DELETE FROM study_content"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step executes the DELETE, which removes every row of study_content.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, so this DAO asks the database for no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
