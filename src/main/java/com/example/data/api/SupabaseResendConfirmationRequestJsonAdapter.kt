/*
 * Converts SupabaseResendConfirmationRequest to and from a JSON object with "type" and "email"
 * keys, using one String adapter for both. fromJson reads the keys in any order and tracks in
 * mask0 whether "type" was seen, while email is always required. When type is present it calls the
 * primary constructor; otherwise it passes the mask to a Kotlin defaults constructor, found by
 * reflection and cached, so the class supplies type's default.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SupabaseResendConfirmationRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<SupabaseResendConfirmationRequest>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "type",
        "email",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "type")

    @Volatile
    private var constructorRef: Constructor<SupabaseResendConfirmationRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(SupabaseResendConfirmationRequest)"

    override fun fromJson(reader: JsonReader): SupabaseResendConfirmationRequest {
        var typeValue: String? = null
        var emailValue: String? = null
        // Every bit starts set, meaning "use the default"; reading type clears bit 0, which turns
        // -1 into -2.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    typeValue = stringAdapter.fromJson(reader)
                    // An explicit JSON null is rejected here, while an absent key is only caught
                    // after the loop.
                    if (typeValue == null) {
                        throw Util.unexpectedNull("type", "type", reader)
                    }
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    emailValue = stringAdapter.fromJson(reader)
                    if (emailValue == null) {
                        throw Util.unexpectedNull("email", "email", reader)
                    }
                }
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields in the
                    // payload do not stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // All defaulted parameters were present: call the primary constructor directly.
        if (mask0 == -2) {
            return SupabaseResendConfirmationRequest(
                type = typeValue!!,
                email = emailValue ?: throw Util.missingProperty("email", "email", reader),
            )
        }

        // The reflective lookup runs once and later calls reuse the cached constructor; @Volatile
        // makes the stored reference visible to other threads.
        val localConstructor = constructorRef
            ?: SupabaseResendConfirmationRequest::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
        if (emailValue == null) {
            throw Util.missingProperty("email", "email", reader)
        }
        // Here typeValue is null and bit 0 is still set, so the constructor substitutes type's
        // default; the trailing null fills the marker parameter.
        return localConstructor.newInstance(typeValue, emailValue, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: SupabaseResendConfirmationRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.endObject()
    }
}
