/*
 * Converts FlashcardProgressPayload to and from a JSON object keyed by its property names.
 * fromJson walks the object, stores each recognised field in a nullable local, then builds the
 * payload and throws if a required field is missing or null. Only dueAt and deletedAt may be
 * absent or null. toJson writes all ten fields in declaration order. The per-type adapters are
 * obtained once from the Moshi instance at construction and reused for every call.
 */
package com.example.data.repository

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FlashcardProgressPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<FlashcardProgressPayload>() {

    /**
     * Each name's position here is the index that selectName returns, so the order must match the
     * numbered branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("userId",
            "cardId", "subjectId", "topicId", "interval", "ease", "dueAt", "deletedAt", "version",
            "updatedAt")

    /**
     * One string adapter serves all four id fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "userId")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "interval")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "ease")

    /**
     * The boxed Long type is used so that a JSON null reads as null instead of failing, which the
     * two optional timestamps need.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "dueAt")

    /**
     * Shared by version and updatedAt, both required.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "version")

    override fun toString(): String = "GeneratedJsonAdapter(" + "FlashcardProgressPayload" + ")"

    /**
     * Every local starts as null so that, after the loop, a field that never appeared can be told
     * apart from one that was read.
     */
    override fun fromJson(reader: JsonReader): FlashcardProgressPayload {
        var userId: String? = null
        var cardId: String? = null
        var subjectId: String? = null
        var topicId: String? = null
        var interval: Int? = null
        var ease: Double? = null
        var dueAt: Long? = null
        var deletedAt: Long? = null
        var version: Long? = null
        var updatedAt: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key repeats, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and its value leaves the reader on the next property,
                    // so unknown keys are ignored rather than rejected.
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for a required field fails here at once; a key that is
                    // simply absent is caught after the loop by missingProperty instead.
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
                            "userId", reader)
                }
                1 -> cardId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cardId",
                        "cardId", reader)
                2 -> subjectId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subjectId", "subjectId", reader)
                3 -> topicId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("topicId",
                        "topicId", reader)
                4 -> interval = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("interval",
                        "interval", reader)
                5 -> ease = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ease",
                        "ease", reader)
                // Both absence and an explicit null leave dueAt null, and the same holds for
                // deletedAt.
                6 -> dueAt = nullableLongAdapter.fromJson(reader)
                7 -> deletedAt = nullableLongAdapter.fromJson(reader)
                8 -> version = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)
                9 -> updatedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAt", "updatedAt", reader)
            }
        }
        reader.endObject()
        // For example, an object with every key except "version" is read in full and then fails
        // here with a missing-property error for version.
        return FlashcardProgressPayload(
            userId = userId ?: throw Util.missingProperty("userId", "userId", reader),
            cardId = cardId ?: throw Util.missingProperty("cardId", "cardId", reader),
            subjectId = subjectId ?: throw Util.missingProperty("subjectId", "subjectId", reader),
            topicId = topicId ?: throw Util.missingProperty("topicId", "topicId", reader),
            interval = interval ?: throw Util.missingProperty("interval", "interval", reader),
            ease = ease ?: throw Util.missingProperty("ease", "ease", reader),
            dueAt = dueAt,
            deletedAt = deletedAt,
            version = version ?: throw Util.missingProperty("version", "version", reader),
            updatedAt = updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader)
        )
    }

    /**
     * Passing null throws; this adapter never writes a JSON null for the whole payload.
     */
    override fun toJson(writer: JsonWriter, value_: FlashcardProgressPayload?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("userId")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("cardId")
        stringAdapter.toJson(writer, value_.cardId)
        writer.name("subjectId")
        stringAdapter.toJson(writer, value_.subjectId)
        writer.name("topicId")
        stringAdapter.toJson(writer, value_.topicId)
        writer.name("interval")
        intAdapter.toJson(writer, value_.interval)
        writer.name("ease")
        doubleAdapter.toJson(writer, value_.ease)
        writer.name("dueAt")
        // Whether a null timestamp produces the key with a null value or drops the key depends on
        // the writer's serializeNulls setting.
        nullableLongAdapter.toJson(writer, value_.dueAt)
        writer.name("deletedAt")
        nullableLongAdapter.toJson(writer, value_.deletedAt)
        writer.name("version")
        longAdapter.toJson(writer, value_.version)
        writer.name("updatedAt")
        longAdapter.toJson(writer, value_.updatedAt)
        writer.endObject()
    }
}
