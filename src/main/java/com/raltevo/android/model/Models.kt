/*
 * Shared model constants and extension helpers: defaults and bounds for timing settings, the
 * supported language list, and functions that turn TranslatorSettings into the effective
 * languages, key and model, substituting defaults when fields are blank.
 */
package com.raltevo.android.model

const val DEFAULT_GEMINI_LIVE_MODEL_ID = "gemini-3.1-flash-live-preview"
/**
 * Each default sits inside its bounds: 350 within 150–1200, 3000 within 1000–10000, and the
 * endpoint delay 3000 within 1000–5000.
 */
const val DEFAULT_GEMINI_SILENCE_DURATION_MS = 350
const val DEFAULT_GEMINI_MAX_TURN_DURATION_MS = 3000
const val MIN_GEMINI_SILENCE_DURATION_MS = 150
const val MAX_GEMINI_SILENCE_DURATION_MS = 1200
const val MIN_GEMINI_MAX_TURN_DURATION_MS = 1000
const val MAX_GEMINI_MAX_TURN_DURATION_MS = 10000
const val DEFAULT_ENDPOINT_DELAY_MS = 3000
const val MIN_SONIOX_ENDPOINT_DELAY_MS = 1000
const val MAX_SONIOX_ENDPOINT_DELAY_MS = 5000

val SupportedLanguages = listOf(
    LanguageOption("auto", "Auto Detect"),
    LanguageOption("en", "English"),
    LanguageOption("vi", "Vietnamese"),
    LanguageOption("ja", "Japanese"),
    LanguageOption("ko", "Korean"),
    LanguageOption("zh", "Chinese"),
    LanguageOption("th", "Thai"),
    LanguageOption("fr", "French"),
    LanguageOption("de", "German"),
    LanguageOption("es", "Spanish")
)

fun CaptureSource.toDirection(): TranslationDirection {
    return when (this) {
        CaptureSource.MIC -> TranslationDirection.A_TO_B
        CaptureSource.PLAYBACK -> TranslationDirection.B_TO_A
    }
}

fun CaptureSource.toDisplayName(): String {
    return when (this) {
        CaptureSource.MIC -> "Microphone"
        CaptureSource.PLAYBACK -> "Playback"
    }
}

fun TranslatorSettings.resolvedSourceLanguage(): String {
    return languageA.ifBlank { "auto" }
}

/**
 * Unlike the source, the target never resolves to "auto": a blank or "auto" languageB yields "vi",
 * and any other value passes through unchanged.
 */
fun TranslatorSettings.resolvedTargetLanguage(): String {
    val configured = languageB.takeIf { it.isNotBlank() && it != "auto" }
    return configured ?: "vi"
}

/**
 * Only the current provider's key is returned, trimmed of surrounding whitespace.
 */
fun TranslatorSettings.activeApiKey(): String {
    return when (translationProvider) {
        TranslationProvider.SONIOX -> sonioxApiKey.trim()
        TranslationProvider.GEMINI -> geminiApiKey.trim()
    }
}

fun TranslatorSettings.resolvedGeminiModelId(): String {
    return geminiModelId.trim().ifBlank { DEFAULT_GEMINI_LIVE_MODEL_ID }
}

/**
 * SONIOX yields an empty string, since it has no model id here.
 */
fun TranslatorSettings.activeModelId(): String {
    return when (translationProvider) {
        TranslationProvider.SONIOX -> ""
        TranslationProvider.GEMINI -> resolvedGeminiModelId()
    }
}

/**
 * Unknown codes fall back to their uppercased form, so "pt" becomes "PT".
 */
fun languageLabel(code: String): String {
    return SupportedLanguages.firstOrNull { it.code == code }?.label
        ?: code.uppercase()
}
