/*
 * Keeps one DiagnosticsState in a StateFlow, and each method swaps in a copy with one field
 * changed, so observers always see whole snapshots. Sessions are routed by their source into the
 * mic or playback slot, and errors form a short newest-first list.
 */
package com.raltevo.android.diagnostics

import com.raltevo.android.model.CaptureSource
import com.raltevo.android.model.SessionConnectionState
import com.raltevo.android.model.SessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RuntimeMonitor {
    /**
     * Kept private so only these methods change the snapshot; update reapplies its lambda if
     * another writer got in first, so concurrent setters keep each other's changes.
     */
    private val _state = MutableStateFlow(DiagnosticsState())
    val state: StateFlow<DiagnosticsState> = _state.asStateFlow()

    fun setServiceRunning(running: Boolean) {
        _state.update { it.copy(serviceRunning = running) }
    }

    fun setTranslationActive(active: Boolean) {
        _state.update { it.copy(translationActive = active) }
    }

    fun setProjectionReady(ready: Boolean) {
        _state.update { it.copy(projectionReady = ready) }
    }

    fun setMessageCount(count: Int) {
        _state.update { it.copy(messageCount = count) }
    }

    fun updateSession(sessionState: SessionState) {
        _state.update { current ->
            when (sessionState.source) {
                CaptureSource.MIC -> current.copy(micSession = sessionState)
                CaptureSource.PLAYBACK -> current.copy(playbackSession = sessionState)
            }
        }
    }

    /**
     * Replaces the whole session with a fresh STOPPED state, not just its connection state.
     */
    fun markStopped(source: CaptureSource) {
        updateSession(
            SessionState(
                source = source,
                connectionState = SessionConnectionState.STOPPED
            )
        )
    }

    /**
     * Blank or whitespace-only messages are dropped before touching state.
     */
    fun appendError(message: String) {
        val trimmed = message.trim()
        if (trimmed.isBlank()) {
            return
        }
        // The new message goes first and distinct keeps the first occurrence, so a repeat moves to
        // the front: ["b","a"] plus "a" gives ["a","b"]; the list is capped at 12.
        _state.update { current ->
            current.copy(
                recentErrors = (listOf(trimmed) + current.recentErrors)
                    .distinct()
                    .take(12)
            )
        }
    }

    fun clearErrors() {
        _state.update { it.copy(recentErrors = emptyList()) }
    }

    fun setLastExportPath(path: String?) {
        _state.update { it.copy(lastExportPath = path) }
    }
}
