/*
 * Converts SupabaseAuthRequest to and from JSON with Moshi. fromJson reads the object once,
 * matching each name against options and passing values to the string and map adapters. It then
 * builds the result with the plain constructor, or, when data was absent, with Kotlin's synthetic
 * defaults constructor, found by reflection and cached in constructorRef. toJson writes email,
 * password and data in that fixed order, and the cached constructor is the only mutable field.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SupabaseAuthRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SupabaseAuthRequest>() {
    /**
     * selectName returns 0, 1 and 2 for email, password and data in this order, so reordering
     * these names means renumbering the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("email", "password", "data")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "email")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "data")

    @Volatile
    private var constructorRef: Constructor<SupabaseAuthRequest>? = null

    /**
     * Capacity 41 is exactly the length of GeneratedJsonAdapter(SupabaseAuthRequest): 21 + 19 + 1
     * characters.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("SupabaseAuthRequest").append(')')
    }
    override fun fromJson(reader: JsonReader): SupabaseAuthRequest {
        var email: String? = null
        var password: String? = null
        var data: Map<String, Any>? = null
        // Each set bit marks a constructor parameter that still takes its default; -1 starts with
        // all bits set, and only bit 2 (data) is ever cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unrecognized keys are consumed and ignored, so extra fields in the input
                    // never fail the parse.
                    reader.skipValue()
                }
                0 -> {
                    email = stringAdapter.fromJson(reader)
                    if (email == null) {
                        // An explicit JSON null for email fails here, while a missing email fails
                        // only after the whole object is read.
                        throw Util.unexpectedNull("email", "email", reader)
                    }
                }

                1 -> {
                    password = stringAdapter.fromJson(reader)
                    if (password == null) {
                        throw Util.unexpectedNull("password", "password", reader)
                    }
                }

                2 -> {
                    data = nullableMapOfStringAnyAdapter.fromJson(reader)
                    // 0xfffffffb is ~4, so this clears bit 2 and records that data was present,
                    // even when its value was an explicit null.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // A mask equal to 0xfffffffb means data was seen, so every argument is known; for
        // {"email":"a","password":"b"} the mask stays -1 and the else branch runs.
        if (mask0 == 0xfffffffb.toInt()) {
            return SupabaseAuthRequest(
                email = email ?: throw Util.missingProperty("email", "email", reader),
                password = password ?: throw Util.missingProperty("password", "password", reader),
                data = data
            )
        } else {
            // The synthetic constructor takes the three fields, the int mask and a marker
            // argument; reflection is paid once, then reused.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<SupabaseAuthRequest> = this.constructorRef ?:
                SupabaseAuthRequest::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Map::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // With bit 2 still set, the constructor substitutes data's default of null; the
            // trailing null fills the marker slot.
            return localConstructor.newInstance(
                email ?: throw Util.missingProperty("email", "email", reader),
                password ?: throw Util.missingProperty("password", "password", reader),
                data,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: SupabaseAuthRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("password")
        stringAdapter.toJson(writer, value.password)
        // The data name is always written and its value handed to the map adapter, even when it is
        // null.
        writer.name("data")
        nullableMapOfStringAnyAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
