/*
 * Encrypts and decrypts strings with an AES-GCM key held in Android Keystore under one alias, and
 * creates the key on first use. encrypt emits "v1:<base64 IV>:<base64 ciphertext>". decrypt
 * accepts only that three-part form and rebuilds the GCM parameters from the stored IV. Both
 * directions fetch the key through getOrCreateKey, so values decrypt with whatever key that alias
 * currently holds.
 */
package com.example.util

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Symmetric, device-bound encryption for local learning records.
 *
 * The key is generated and retained in Android Keystore.
 */
class LocalDataProtector(context: Context) {
    private val appContext = context.applicationContext
    private val keyAlias = "spherelearn_local_progress_key"

    fun encrypt(plainText: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied here, so the provider creates a fresh one; it is read back from
        // cipher.iv and stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val cipherText = Base64.encodeToString(
            cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8)),
            Base64.NO_WRAP
        )
        return "$VERSION:$iv:$cipherText"
    }

    fun decrypt(value: String): String {
        // limit = 3 leaves any later colons in the last part, and Base64 output contains no
        // colons, so exactly three parts mean the expected layout.
        val parts = value.split(":", limit = 3)
        require(parts.size == 3 && parts[0] == VERSION) { "Unsupported local ciphertext format" }
        val iv = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipherText = Base64.decode(parts[2], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(TAG_LENGTH_BITS, iv)
        )
        // doFinal verifies the 128-bit GCM tag and throws if the ciphertext, IV or key do not
        // match.
        return String(cipher.doFinal(cipherText), StandardCharsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        // load(null) must run before the Keystore can be queried; an existing key under the alias
        // is reused, otherwise a new no-padding key without user authentication is generated.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(false)
            .build()
        return KeyGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_LENGTH_BITS = 128
        private const val VERSION = "v1"
    }
}
