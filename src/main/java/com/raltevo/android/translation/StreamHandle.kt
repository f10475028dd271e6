package com.raltevo.android.translation

/**
 * Returned by TranslationEngine.openStream; the id addresses the stream in every later call.
 */
data class StreamHandle(
    val id: String,
)
