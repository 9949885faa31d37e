/*
 * Turns a JSON user object into SupabaseUserResponse by matching each field name against a fixed
 * Options table and dispatching on the returned index. It writes the three fields back out under
 * the same names. String reading and writing go through two adapters fetched from Moshi once, at
 * construction.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupabaseUserResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SupabaseUserResponse>() {
    /**
     * Order must match the when branches: index 0 is id, 1 email, 2 email_confirmed_at.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "email", "email_confirmed_at")

    /**
     * Fetched once here and reused for every read and write. The last argument names the field,
     * for error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "email")

    /**
     * 42 is the exact length of the label built below: 21 characters of prefix, 20 for the class
     * name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("SupabaseUserResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): SupabaseUserResponse {
        var id: String? = null
        var email: String? = null
        var emailConfirmedAt: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for id fails at once through unexpectedNull, while an absent id
                // is caught after the loop through missingProperty. A repeated key keeps its last
                // value, so {"id":"a","id":"b"} gives "b".
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> email = nullableStringAdapter.fromJson(reader)
                2 -> emailConfirmedAt = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown names such as user_metadata are skipped.
                    reader.skipName()
                    // The name must be skipped before its value; skipping only the value would
                    // leave the reader on the wrong token.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both optional fields default to null, so an absent key and an explicit null give the
        // same object and the plain constructor serves every case.
        return SupabaseUserResponse(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            email = email,
            emailConfirmedAt = emailConfirmedAt,
        )
    }

    override fun toJson(writer: JsonWriter, value: SupabaseUserResponse?) {
        if (value == null) {
            // A null value is rejected outright; the message points to nullSafe() for writing
            // nullable values.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value.email)
        writer.name("email_confirmed_at")
        nullableStringAdapter.toJson(writer, value.emailConfirmedAt)
        writer.endObject()
    }
}
