/*
 * Defines the closed set of events a translation stream reports; every variant carries the stream
 * id and capture source, so a consumer can route each event and handle all cases in an exhaustive
 * when.
 */
package com.raltevo.android.translation

import com.raltevo.android.model.CaptureSource
import com.raltevo.android.model.SessionConnectionState

sealed interface TranslationEvent {

    data class ConnectionChanged(
        val streamId: String,
        val source: CaptureSource,
        val state: SessionConnectionState
    ) : TranslationEvent

    /**
     * Both texts default to empty, so a partial result may carry only one of them, unlike Final,
     * which requires both.
     */
    data class Provisional(
        val streamId: String,
        val source: CaptureSource,
        val originalText: String = "",
        val translatedText: String = ""
    ) : TranslationEvent

    data class Final(
        val streamId: String,
        val source: CaptureSource,
        val originalText: String,
        val translatedText: String
    ) : TranslationEvent

    data class Error(
        val streamId: String,
        val source: CaptureSource,
        val message: String
    ) : TranslationEvent
}
