/*
 * Hands out the app's settings store, encrypted when the keystore allows it, otherwise a plain
 * private store under the same file name.
 */
package com.example.data.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

object SecurePreferences {
    private const val TAG = "SecurePreferences"
    private const val SECURE_PREFS_FILE = "secure_examply_settings"

    fun get(context: Context): SharedPreferences {
        return try {
            // Reuses the AES-256-GCM master key in the Android keystore, creating it on first
            // call.
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                SECURE_PREFS_FILE,
                masterKeyAlias,
                context.applicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Throwable) {
            // Catches Throwable, so errors as well as exceptions fall back instead of crashing.
            Log.e(TAG, "Failed to initialize EncryptedSharedPreferences. Falling back to sandboxed SharedPreferences.", e)
            // The same file name as the encrypted store, so both paths use one file.
            context.applicationContext.getSharedPreferences(SECURE_PREFS_FILE, Context.MODE_PRIVATE)
        }
    }
}
