/*
 * Two translation providers, each with a lookup code and a display label.
 */
package com.raltevo.android.model

enum class TranslationProvider(val code: String, val label: String) {
    SONIOX("soniox", "Soniox"),
    GEMINI("gemini", "Gemini Live");

    companion object {
        /**
         * Matches code or name ignoring case; null or unknown input yields SONIOX.
         */
        fun fromCode(code: String?): TranslationProvider {
            return entries.firstOrNull {
                it.code.equals(code, ignoreCase = true) || it.name.equals(code, ignoreCase = true)
            } ?: SONIOX
        }
    }
}
