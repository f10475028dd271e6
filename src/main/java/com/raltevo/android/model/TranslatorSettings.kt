/*
 * Holds the translator's whole configuration as one immutable value, with every field defaulted so
 * a no-argument construction yields a complete baseline; being a data class, edits go through
 * copy() and equality compares every field.
 */
package com.raltevo.android.model

/**
 * Defaults pick the Soniox provider, the language pair "auto" and "vi", microphone capture on and
 * playback capture off, a 10 000 ms connect and 30 000 ms read timeout, and a zero minimum call
 * interval.
 */
data class TranslatorSettings(
    val translationProvider: TranslationProvider = TranslationProvider.SONIOX,
    val sonioxApiKey: String = "",
    val geminiApiKey: String = "",
    val geminiModelId: String = DEFAULT_GEMINI_LIVE_MODEL_ID,
    val geminiSilenceDurationMs: Int = DEFAULT_GEMINI_SILENCE_DURATION_MS,
    val geminiMaxTurnDurationMs: Int = DEFAULT_GEMINI_MAX_TURN_DURATION_MS,
    val languageA: String = "auto",
    val languageB: String = "vi",
    val uiVariant: OverlayUiVariant = OverlayUiVariant.A,
    val playbackCaptureEnabled: Boolean = false,
    val micCaptureEnabled: Boolean = true,
    val showOriginal: Boolean = false,
    val speakTranslatedText: Boolean = false,
    val textSizeSp: Float = 16f,
    val panelOpacity: Float = 0.92f,
    val autoCollapse: Boolean = false,
    val endpointDelayMs: Int = DEFAULT_ENDPOINT_DELAY_MS,
    val transientFeedbackEnabled: Boolean = false,
    val lockOrientation: Boolean = false,
    val preserveOnTap: Boolean = false,
    val saveHistory: Boolean = false,
    val floatingControlsTapThrough: Boolean = false,
    val overlayOpacity: Float = 0.92f,
    val overlaySize: Float = 1f,
    val connectTimeoutMs: Int = 10_000,
    val readTimeoutMs: Int = 30_000,
    val minCallIntervalMs: Int = 0
)
