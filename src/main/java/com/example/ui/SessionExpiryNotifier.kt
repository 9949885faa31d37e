/*
 * Carries a session-expired signal from any caller to collectors of one process-wide shared flow,
 * without suspending the caller.
 */
package com.example.ui

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The signal that the Supabase session has expired (a signed-in request was refused), which
 * StudyViewModel answers by logging out.
 */
object SessionExpiryNotifier {
    /**
     * One buffer slot with DROP_OLDEST means tryEmit never fails, and a burst of signals collapses
     * to one pending signal.
     */
    private val _sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val sessionExpired: SharedFlow<Unit> = _sessionExpired.asSharedFlow()

    fun notifyExpired() {
        _sessionExpired.tryEmit(Unit)
    }
}
