/*
 * Holds the settings for one translation stream: capture source, language pair, API key and timing
 * values.
 */
package com.raltevo.android.translation

import com.raltevo.android.model.CaptureSource
import com.raltevo.android.model.DEFAULT_GEMINI_MAX_TURN_DURATION_MS
import com.raltevo.android.model.DEFAULT_GEMINI_SILENCE_DURATION_MS

/**
 * The two Gemini timing values fall back to shared model defaults, and modelId and
 * systemInstruction default to empty strings.
 */
data class TranslationStreamConfig(
    val source: CaptureSource,
    val sourceLang: String,
    val targetLang: String,
    val apiKey: String,
    val endpointDelayMs: Int,
    val geminiSilenceDurationMs: Int = DEFAULT_GEMINI_SILENCE_DURATION_MS,
    val geminiMaxTurnDurationMs: Int = DEFAULT_GEMINI_MAX_TURN_DURATION_MS,
    val modelId: String = "",
    val systemInstruction: String = ""
)
