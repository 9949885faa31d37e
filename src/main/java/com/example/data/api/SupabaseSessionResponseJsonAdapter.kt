/*
 * Maps SupabaseSessionResponse to and from JSON with snake_case keys, using one nullable adapter
 * per field type. fromJson reads whatever keys appear and clears one bit in mask0 for each. If all
 * five were present it calls the primary constructor; otherwise it passes the mask to a cached
 * defaults constructor, and absent fields take their declared defaults. toJson writes all five
 * keys in a fixed order.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SupabaseSessionResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<SupabaseSessionResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "access_token",
        "token_type",
        "expires_in",
        "refresh_token",
        "user",
    )

    /**
     * This adapter is shared by access_token, token_type and refresh_token, and because it is
     * nullable a JSON null yields null instead of an error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "accessToken")
    /**
     * The boxed Long class lets expires_in decode to null and matches the nullable parameter type
     * used in the constructor lookup below.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "expiresIn")
    private val nullableSupabaseUserResponseAdapter: JsonAdapter<SupabaseUserResponse?> =
        moshi.adapter(SupabaseUserResponse::class.java, emptySet(), "user")

    @Volatile
    private var constructorRef: Constructor<SupabaseSessionResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(SupabaseSessionResponse)"

    override fun fromJson(reader: JsonReader): SupabaseSessionResponse {
        var accessTokenValue: String? = null
        var tokenTypeValue: String? = null
        var expiresInValue: Long? = null
        var refreshTokenValue: String? = null
        var userValue: SupabaseUserResponse? = null
        // Bits 0 to 4 stand for the five fields in options order, and each starts set, meaning
        // absent.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // Unlike a required field, a JSON null is accepted here and still counts as
                    // present.
                    accessTokenValue = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    tokenTypeValue = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    expiresInValue = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    refreshTokenValue = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    userValue = nullableSupabaseUserResponseAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // All five defaulted parameters were present: call the primary constructor directly.
        if (mask0 == -32) {
            return SupabaseSessionResponse(
                accessToken = accessTokenValue,
                tokenType = tokenTypeValue,
                expiresIn = expiresInValue,
                refreshToken = refreshTokenValue,
                user = userValue,
            )
        }

        // Example: if only access_token and user are present, mask0 is -1 & ~1 & ~16 = -18, so
        // bits 1 to 3 stay set and token_type, expires_in and refresh_token get their null
        // defaults.
        val localConstructor = constructorRef
            ?: SupabaseSessionResponse::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Long::class.javaObjectType,
                String::class.java,
                SupabaseUserResponse::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
        // The mask goes in the int slot and null in the marker slot, in the same order as the
        // parameter types looked up above.
        return localConstructor.newInstance(
            accessTokenValue, tokenTypeValue, expiresInValue,
            refreshTokenValue, userValue, mask0, null,
        )
    }

    override fun toJson(writer: JsonWriter, value: SupabaseSessionResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written even when its value is null; whether null entries appear in the
        // output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("access_token")
        nullableStringAdapter.toJson(writer, value.accessToken)
        writer.name("token_type")
        nullableStringAdapter.toJson(writer, value.tokenType)
        writer.name("expires_in")
        nullableLongAdapter.toJson(writer, value.expiresIn)
        writer.name("refresh_token")
        nullableStringAdapter.toJson(writer, value.refreshToken)
        writer.name("user")
        nullableSupabaseUserResponseAdapter.toJson(writer, value.user)
        writer.endObject()
    }
}
