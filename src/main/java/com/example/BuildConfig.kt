package com.example

/** Build constants, written once for this Maven build (a debug build with the on-device tutor and no cloud AI key). */
object BuildConfig {
    const val DEBUG = true
    const val ENABLE_AI_FEATURES = true
    const val ENABLE_CLOUD_AI = false
    const val GEMINI_API_KEY = ""
}
