/*
 * Converts QuestionAttemptPayload values to and from JSON objects with Moshi, using ten named
 * fields. fromJson matches each key by its index in a fixed options table and hands value parsing
 * to three shared delegate adapters, for strings, booleans and longs. The payload is built only
 * after the closing brace. toJson writes the same ten keys in a fixed order through the same
 * delegates, which are fetched once from the Moshi instance at construction.
 */
package com.example.data.repository

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class QuestionAttemptPayloadJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<QuestionAttemptPayload>() {
  /**
   * selectName returns positions in this list, and the when branches in fromJson are numbered to
   * match. Reordering or inserting a name without renumbering them would store values in the wrong
   * fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "userId", "questionId",
      "subjectId", "topicId", "answer", "correct", "attemptedAt", "version", "updatedAt")

  /**
   * The third argument names a field for Moshi's lookup. This one String adapter is reused for all
   * six string fields, and the Long adapter below serves attemptedAt, version and updatedAt.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "correct")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "attemptedAt")

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("QuestionAttemptPayload").append(')')
  }

  /**
   * Each field is held in a nullable local so that absence can be detected after the loop. A key
   * present with a JSON null throws unexpectedNull at once, while a key never seen throws
   * missingProperty later. For example, {"id":null} fails inside the loop, and {} fails on id when
   * the payload is built. If a key repeats, the last value overwrites earlier ones.
   */
  public override fun fromJson(reader: JsonReader): QuestionAttemptPayload {
    var id: String? = null
    var userId: String? = null
    var questionId: String? = null
    var subjectId: String? = null
    var topicId: String? = null
    var answer: String? = null
    var correct: Boolean? = null
    var attemptedAt: Long? = null
    var version: Long? = null
    var updatedAt: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "userId", reader)
        2 -> questionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("questionId",
            "questionId", reader)
        3 -> subjectId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subjectId",
            "subjectId", reader)
        4 -> topicId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("topicId",
            "topicId", reader)
        5 -> answer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("answer", "answer",
            reader)
        6 -> correct = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("correct",
            "correct", reader)
        7 -> attemptedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("attemptedAt",
            "attemptedAt", reader)
        8 -> version = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
            "version", reader)
        9 -> updatedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAt",
            "updatedAt", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value must be consumed so that the reader is left at the next
          // key. skipValue also passes over nested objects or arrays.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The checks run in argument order, so when several fields are missing, only the earliest one
    // in this list is reported.
    return QuestionAttemptPayload(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        userId = userId ?: throw Util.missingProperty("userId", "userId", reader),
        questionId = questionId ?: throw Util.missingProperty("questionId", "questionId", reader),
        subjectId = subjectId ?: throw Util.missingProperty("subjectId", "subjectId", reader),
        topicId = topicId ?: throw Util.missingProperty("topicId", "topicId", reader),
        answer = answer ?: throw Util.missingProperty("answer", "answer", reader),
        correct = correct ?: throw Util.missingProperty("correct", "correct", reader),
        attemptedAt = attemptedAt ?: throw Util.missingProperty("attemptedAt", "attemptedAt",
            reader),
        version = version ?: throw Util.missingProperty("version", "version", reader),
        updatedAt = updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: QuestionAttemptPayload?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All ten keys are always written, in this order, and they match the names fromJson requires.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("userId")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("questionId")
    stringAdapter.toJson(writer, value_.questionId)
    writer.name("subjectId")
    stringAdapter.toJson(writer, value_.subjectId)
    writer.name("topicId")
    stringAdapter.toJson(writer, value_.topicId)
    writer.name("answer")
    stringAdapter.toJson(writer, value_.answer)
    writer.name("correct")
    booleanAdapter.toJson(writer, value_.correct)
    writer.name("attemptedAt")
    longAdapter.toJson(writer, value_.attemptedAt)
    writer.name("version")
    longAdapter.toJson(writer, value_.version)
    writer.name("updatedAt")
    longAdapter.toJson(writer, value_.updatedAt)
    writer.endObject()
  }
}
