/*
 * Converts AndroidProgressEvent to and from a JSON object with Moshi. fromJson accepts names in
 * any order and routes each one through a positional option table into a nullable local. It skips
 * unknown names, and only after the closing brace does it check that all eight fields arrived
 * before it builds the event. toJson writes the eight names in declaration order. One String
 * adapter serves the four text fields, and one Int adapter serves the four numeric fields.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AndroidProgressEventJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AndroidProgressEvent>() {
  /**
   * The position of each name in this list is its branch number in fromJson, so reordering or
   * inserting a name means renumbering the when cases to match. selectName returns -1 for any name
   * that is not listed.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "event_id", "subject",
      "exam_type", "exam_year", "questions_attempted", "questions_correct", "xp_earned")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  /**
   * This adapter is used for all four Int fields. A JSON null for any of them is rejected by its
   * fromJson branch rather than defaulted to zero.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "examYear")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("AndroidProgressEvent").append(')') }

  override fun fromJson(reader: JsonReader): AndroidProgressEvent {
    var userId: String? = null
    var eventId: String? = null
    var subject: String? = null
    var examType: String? = null
    var examYear: Int? = null
    var questionsAttempted: Int? = null
    var questionsCorrect: Int? = null
    var xpEarned: Int? = null
    reader.beginObject()
    // Duplicate names are accepted: a later occurrence of a key overwrites the earlier value, so
    // exam_year given first as 2019 and then as 2020 yields 2020.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)
        1 -> eventId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventId",
            "event_id", reader)
        2 -> subject = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subject",
            "subject", reader)
        3 -> examType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("examType",
            "exam_type", reader)
        4 -> examYear = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("examYear",
            "exam_year", reader)
        5 -> questionsAttempted = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "questionsAttempted", "questions_attempted", reader)
        6 -> questionsCorrect = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "questionsCorrect", "questions_correct", reader)
        7 -> xpEarned = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("xpEarned",
            "xp_earned", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards a nested object or array whole, so an unknown key with a structured
          // value does not throw the loop out of step.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // These checks run in field order, so when several fields are absent the exception names the
    // first one, userId before eventId, and so on.
    if (userId == null) {
      throw Util.missingProperty("userId", "user_id", reader)
    }
    if (eventId == null) {
      throw Util.missingProperty("eventId", "event_id", reader)
    }
    if (subject == null) {
      throw Util.missingProperty("subject", "subject", reader)
    }
    if (examType == null) {
      throw Util.missingProperty("examType", "exam_type", reader)
    }
    if (examYear == null) {
      throw Util.missingProperty("examYear", "exam_year", reader)
    }
    if (questionsAttempted == null) {
      throw Util.missingProperty("questionsAttempted", "questions_attempted", reader)
    }
    if (questionsCorrect == null) {
      throw Util.missingProperty("questionsCorrect", "questions_correct", reader)
    }
    if (xpEarned == null) {
      throw Util.missingProperty("xpEarned", "xp_earned", reader)
    }
    return AndroidProgressEvent(
        userId = userId,
        eventId = eventId,
        subject = subject,
        examType = examType,
        examYear = examYear,
        questionsAttempted = questionsAttempted,
        questionsCorrect = questionsCorrect,
        xpEarned = xpEarned
    )
  }

  override fun toJson(writer: JsonWriter, value_: AndroidProgressEvent?) {
    // A null event is refused outright. Callers that need to write null must wrap this adapter so
    // that null never reaches this point.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("event_id")
    stringAdapter.toJson(writer, value_.eventId)
    writer.name("subject")
    stringAdapter.toJson(writer, value_.subject)
    writer.name("exam_type")
    stringAdapter.toJson(writer, value_.examType)
    writer.name("exam_year")
    intAdapter.toJson(writer, value_.examYear)
    writer.name("questions_attempted")
    intAdapter.toJson(writer, value_.questionsAttempted)
    writer.name("questions_correct")
    intAdapter.toJson(writer, value_.questionsCorrect)
    writer.name("xp_earned")
    intAdapter.toJson(writer, value_.xpEarned)
    writer.endObject()
  }
}
