/*
 * Reads and writes SupabaseUpdatePasswordRequest as a JSON object with one key. The field has no
 * default, so fromJson needs no mask or reflective constructor and builds the request directly
 * once the loop ends.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupabaseUpdatePasswordRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<SupabaseUpdatePasswordRequest>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "password",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "password")

    override fun toString(): String = "GeneratedJsonAdapter(SupabaseUpdatePasswordRequest)"

    override fun fromJson(reader: JsonReader): SupabaseUpdatePasswordRequest {
        var passwordValue: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    passwordValue = stringAdapter.fromJson(reader)
                    // A JSON null for password fails at once, with an error naming the field and
                    // the reader's path.
                    if (passwordValue == null) {
                        throw Util.unexpectedNull("password", "password", reader)
                    }
                }
                -1 -> {
                    // Any other key is skipped along with its value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // An absent key leaves passwordValue null, which raises a missing-property error instead
        // of building a request without a password.
        return SupabaseUpdatePasswordRequest(
            password = passwordValue ?: throw Util.missingProperty("password", "password", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: SupabaseUpdatePasswordRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("password")
        stringAdapter.toJson(writer, value.password)
        writer.endObject()
    }
}
