/*
 * Converts ProgressSnapshotPayload to and from one JSON object. fromJson matches each key against
 * a fixed name table by index and reads values through three shared String, Int and Long adapters.
 * It builds the data class only after the closing brace. All ten properties are required and
 * non-null: a JSON null throws at once, and an absent key throws once the object has been read.
 * toJson writes the same ten names in declaration order, so output always carries every key.
 */
package com.example.data.repository

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class ProgressSnapshotPayloadJsonAdapter(moshi: Moshi) :
        JsonAdapter<ProgressSnapshotPayload>() {
  /**
   * Index order here must match the when branches 0 to 9 in fromJson. Reordering names without
   * renumbering the branches stores values in the wrong property; selectName returns -1 for any
   * name not in this table.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("userId", "subjectId", "topicId",
      "questionsCompleted", "questionsCorrect", "xpEarned", "streak", "lastActivity", "version",
      "updatedAt")

  /**
   * One adapter instance is reused for userId, subjectId and topicId.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  /**
   * javaPrimitiveType requests the primitive int adapter, reused for all four counters.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "questionsCompleted")

  /**
   * Reused for lastActivity, version and updatedAt.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "lastActivity")

  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("ProgressSnapshotPayload").append(')') }

  public override fun fromJson(reader: JsonReader): ProgressSnapshotPayload {
    // A null local means the key has not been seen yet. If a key repeats, the later value
    // overwrites the earlier one.
    var userId: String? = null
    var subjectId: String? = null
    var topicId: String? = null
    var questionsCompleted: Int? = null
    var questionsCorrect: Int? = null
    var xpEarned: Int? = null
    var streak: Int? = null
    var lastActivity: Long? = null
    var version: Long? = null
    var updatedAt: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for a non-null property fails here, before the rest of the object
        // is read.
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "userId", reader)
        1 -> subjectId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subjectId",
            "subjectId", reader)
        2 -> topicId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("topicId",
            "topicId", reader)
        3 -> questionsCompleted = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("questionsCompleted", "questionsCompleted", reader)
        4 -> questionsCorrect = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("questionsCorrect", "questionsCorrect", reader)
        5 -> xpEarned = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("xpEarned",
            "xpEarned", reader)
        6 -> streak = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("streak", "streak",
            reader)
        7 -> lastActivity = longAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("lastActivity", "lastActivity", reader)
        8 -> version = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
            "version", reader)
        9 -> updatedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAt",
            "updatedAt", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are consumed and ignored, so extra fields in the input do not fail
          // parsing.
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace before construction, so the reader is left positioned after this
    // object.
    reader.endObject()
    // Any key still null was absent. For example, an object with nine keys but no "streak" throws
    // missingProperty here even though the other nine parsed.
    return ProgressSnapshotPayload(
        userId = userId ?: throw Util.missingProperty("userId", "userId", reader),
        subjectId = subjectId ?: throw Util.missingProperty("subjectId", "subjectId", reader),
        topicId = topicId ?: throw Util.missingProperty("topicId", "topicId", reader),
        questionsCompleted = questionsCompleted ?:
            throw Util.missingProperty("questionsCompleted", "questionsCompleted", reader),
        questionsCorrect = questionsCorrect ?:
            throw Util.missingProperty("questionsCorrect", "questionsCorrect", reader),
        xpEarned = xpEarned ?: throw Util.missingProperty("xpEarned", "xpEarned", reader),
        streak = streak ?: throw Util.missingProperty("streak", "streak", reader),
        lastActivity = lastActivity ?:
            throw Util.missingProperty("lastActivity", "lastActivity", reader),
        version = version ?: throw Util.missingProperty("version", "version", reader),
        updatedAt = updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader)
    )
  }

  /**
   * Writes a non-null payload as an object whose keys and value types mirror what fromJson
   * expects.
   */
  public override fun toJson(writer: JsonWriter, value_: ProgressSnapshotPayload?) {
    // A null value is rejected rather than written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("userId")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("subjectId")
    stringAdapter.toJson(writer, value_.subjectId)
    writer.name("topicId")
    stringAdapter.toJson(writer, value_.topicId)
    writer.name("questionsCompleted")
    intAdapter.toJson(writer, value_.questionsCompleted)
    writer.name("questionsCorrect")
    intAdapter.toJson(writer, value_.questionsCorrect)
    writer.name("xpEarned")
    intAdapter.toJson(writer, value_.xpEarned)
    writer.name("streak")
    intAdapter.toJson(writer, value_.streak)
    writer.name("lastActivity")
    longAdapter.toJson(writer, value_.lastActivity)
    writer.name("version")
    longAdapter.toJson(writer, value_.version)
    writer.name("updatedAt")
    longAdapter.toJson(writer, value_.updatedAt)
    writer.endObject()
  }
}
