/*
 * Converts SupabaseRefreshRequest to and from JSON with Moshi under the single key refresh_token.
 * Since the class has no defaulted parameters, fromJson needs no mask or reflective constructor.
 * It calls the constructor directly once the object is consumed, skipping any other keys.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupabaseRefreshRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SupabaseRefreshRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("refresh_token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "refreshToken")

    /**
     * Capacity 44 matches GeneratedJsonAdapter(SupabaseRefreshRequest): 21 + 22 + 1 characters.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("SupabaseRefreshRequest").append(')')
    }
    override fun fromJson(reader: JsonReader): SupabaseRefreshRequest {
        var refreshToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    refreshToken = stringAdapter.fromJson(reader)
                    // An explicit null token fails immediately, reporting both the Kotlin name and
                    // the JSON name.
                    if (refreshToken == null) {
                        throw Util.unexpectedNull("refreshToken", "refresh_token", reader)
                    }
                }
            }
        }
        reader.endObject()
        // A token that never appeared, as with the empty object {}, fails here after endObject.
        return SupabaseRefreshRequest(
            refreshToken = refreshToken ?: throw Util.missingProperty("refreshToken",
                "refresh_token", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: SupabaseRefreshRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("refresh_token")
        stringAdapter.toJson(writer, value.refreshToken)
        writer.endObject()
    }
}
