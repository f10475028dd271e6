package com.raltevo.android.translation

import com.raltevo.android.model.CaptureSource

/**
 * Timing fields are milliseconds; endpointDelayMs has no default and must be supplied.
 */
data class TranslationStreamConfig(
    val source: CaptureSource,
    val sourceLang: String,
    val targetLang: String,
    val apiKey: String,
    val endpointDelayMs: Int,
    val geminiSilenceDurationMs: Int = 350,
    val geminiMaxTurnDurationMs: Int = 3000,
    val modelId: String = "",
    val systemInstruction: String = ""
)
