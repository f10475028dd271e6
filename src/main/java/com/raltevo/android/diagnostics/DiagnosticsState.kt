/*
 * Immutable snapshot of runtime diagnostics; every field has a default, so DiagnosticsState() is
 * an idle state with both sessions present and no errors.
 */
package com.raltevo.android.diagnostics

import com.raltevo.android.model.CaptureSource
import com.raltevo.android.model.SessionState

data class DiagnosticsState(
    val serviceRunning: Boolean = false,
    val translationActive: Boolean = false,
    val projectionReady: Boolean = false,
    val messageCount: Int = 0,
    val micSession: SessionState = SessionState(CaptureSource.MIC),
    val playbackSession: SessionState = SessionState(CaptureSource.PLAYBACK),
    val recentErrors: List<String> = emptyList(),
    val lastExportPath: String? = null
)
