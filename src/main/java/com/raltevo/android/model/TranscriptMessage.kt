/*
 * Immutable record pairing original and translated text with its source, direction, status and
 * timestamp.
 */
package com.raltevo.android.model

data class TranscriptMessage(
    val id: String,
    val source: CaptureSource,
    val direction: TranslationDirection,
    val originalText: String,
    val translatedText: String,
    val status: MessageStatus,
    val timestamp: Long,
)
