/*
 * Converts AndroidAchievementEvent to and from a JSON object with Moshi. fromJson walks the object
 * once, matches each name against a fixed option table, and checks that both fields were seen
 * before it builds the event. toJson writes the two fields in a fixed order. A single String
 * adapter, obtained from the Moshi instance at construction, reads and writes both values.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AndroidAchievementEventJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AndroidAchievementEvent>() {
  /**
   * The when branches in fromJson rely on this index order: 0 is user_id and 1 is achievement_key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "achievement_key")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("AndroidAchievementEvent").append(')') }

  override fun fromJson(reader: JsonReader): AndroidAchievementEvent {
    var userId: String? = null
    var achievementKey: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)
        1 -> achievementKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "achievementKey", "achievement_key", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A field that never appeared is still null and fails here, after the whole object has been
    // read. A JSON null that is present has already failed inside the loop.
    if (userId == null) {
      throw Util.missingProperty("userId", "user_id", reader)
    }
    if (achievementKey == null) {
      throw Util.missingProperty("achievementKey", "achievement_key", reader)
    }
    return AndroidAchievementEvent(
        userId = userId,
        achievementKey = achievementKey
    )
  }

  override fun toJson(writer: JsonWriter, `value`: AndroidAchievementEvent?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value.userId)
    writer.name("achievement_key")
    stringAdapter.toJson(writer, value.achievementKey)
    writer.endObject()
  }
}
