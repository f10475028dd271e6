/*
 * Events that drive the transcript reducer. Provisional and finalized events carry original and
 * translated text tagged with their capture source, and Clear resets the transcript.
 */
package com.raltevo.android.service

import com.raltevo.android.model.CaptureSource

sealed interface TranscriptReducerEvent {
    /**
     * Both texts default to empty, so an in-progress update may carry only one side.
     */
    data class Provisional(
        val source: CaptureSource,
        val originalText: String = "",
        val translatedText: String = "",
        val timestamp: Long = System.currentTimeMillis(),
    ) : TranscriptReducerEvent

    data class Finalized(
        val source: CaptureSource,
        val originalText: String,
        val translatedText: String,
        val timestamp: Long = System.currentTimeMillis(),
    ) : TranscriptReducerEvent

    data object Clear : TranscriptReducerEvent
}
