/*
 * Closed set of model states, where only the downloading and error states carry data.
 */
package com.example.data.api

/**
 * Sealed, so a `when` that covers every state needs no else branch.
 */
sealed class LiteRTModelState {
    object Idle : LiteRTModelState()
    data class Downloading(val progress: Float, val speedKbps: Double) : LiteRTModelState()
    object Initializing : LiteRTModelState()
    object Ready : LiteRTModelState()
    data class Error(val message: String) : LiteRTModelState()
    object ModelNotFound : LiteRTModelState()
}
