/*
 * Converts SupabaseRecoverRequest to and from JSON with Moshi, reading email and redirect_to and
 * skipping any other key. Because redirectTo has a default, fromJson tracks in a bit mask whether
 * redirect_to appeared. It then picks the plain constructor or the reflective defaults constructor
 * cached in constructorRef. toJson always writes both names in a fixed order.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SupabaseRecoverRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SupabaseRecoverRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("email", "redirect_to")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "email")

    /**
     * This adapter is kept separate so that an explicit null redirect_to is accepted, unlike
     * email, which is rejected when null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "redirectTo")

    @Volatile
    private var constructorRef: Constructor<SupabaseRecoverRequest>? = null

    /**
     * Capacity 44 equals the length of GeneratedJsonAdapter(SupabaseRecoverRequest): 21 + 22 + 1.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("SupabaseRecoverRequest").append(')')
    }
    override fun fromJson(reader: JsonReader): SupabaseRecoverRequest {
        var email: String? = null
        var redirectTo: String? = null
        // Bit 1 stands for redirectTo, the second parameter; starting at -1 means every default is
        // still pending.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    email = stringAdapter.fromJson(reader)
                    if (email == null) {
                        // A null email fails at once here, whereas an absent email is caught only
                        // after endObject.
                        throw Util.unexpectedNull("email", "email", reader)
                    }
                }

                1 -> {
                    redirectTo = nullableStringAdapter.fromJson(reader)
                    // 0xfffffffd is ~2, so this clears bit 1 whether the value read was a string
                    // or null.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // Example: {"email":"a","redirect_to":null} leaves the mask at 0xfffffffd and takes this
        // branch with redirectTo null, while omitting redirect_to keeps the mask at -1.
        if (mask0 == 0xfffffffd.toInt()) {
            return SupabaseRecoverRequest(
                email = email ?: throw Util.missingProperty("email", "email", reader),
                redirectTo = redirectTo
            )
        } else {
            // The lookup matches the synthetic signature of two strings, the int mask and the
            // marker type, and is stored for later calls.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<SupabaseRecoverRequest> = this.constructorRef ?:
                SupabaseRecoverRequest::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // With bit 1 still set, the synthetic constructor applies redirectTo's default of
            // null; the final null fills the marker parameter.
            return localConstructor.newInstance(
                email ?: throw Util.missingProperty("email", "email", reader),
                redirectTo,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: SupabaseRecoverRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("redirect_to")
        nullableStringAdapter.toJson(writer, value.redirectTo)
        writer.endObject()
    }
}
