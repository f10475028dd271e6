/*
 * Settings transform that stores the given key as is for the chosen provider. For Gemini it also
 * commits the trimmed model-id draft, read from Compose state when the update runs.
 */
package com.raltevo.android

import androidx.compose.runtime.MutableState
import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.model.TranslatorSettings

internal class SaveApiKeyUpdate(
    private val provider: TranslationProvider,
    private val trimmed: String,
    private val geminiModelDraft: MutableState<String>,
) : (TranslatorSettings) -> TranslatorSettings {
    override fun invoke(current: TranslatorSettings): TranslatorSettings {
        return when (provider) {
            // The Soniox branch leaves the Gemini model id untouched.
            TranslationProvider.SONIOX -> current.copy(sonioxApiKey = trimmed)
            TranslationProvider.GEMINI -> {
                current.copy(
                    geminiApiKey = trimmed,
                    geminiModelId = geminiModelDraft.value.trim(),
                )
            }
        }
    }
}
