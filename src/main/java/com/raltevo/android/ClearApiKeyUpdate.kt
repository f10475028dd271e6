/*
 * Settings transform that blanks the stored key of the chosen provider, leaving every other field
 * as it is except, for Gemini, the model id.
 */
package com.raltevo.android

import androidx.compose.runtime.MutableState
import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.model.TranslatorSettings

internal class ClearApiKeyUpdate(
    private val provider: TranslationProvider,
    private val geminiModelDraft: MutableState<String>,
) : (TranslatorSettings) -> TranslatorSettings {
    override fun invoke(current: TranslatorSettings): TranslatorSettings {
        return when (provider) {
            TranslationProvider.SONIOX -> current.copy(sonioxApiKey = "")
            TranslationProvider.GEMINI -> {
                // The model-id draft is read when the update runs, not when this object is built,
                // so later edits count; e.g. a draft of "  x " is stored as "x".
                current.copy(
                    geminiApiKey = "",
                    geminiModelId = geminiModelDraft.value.trim(),
                )
            }
        }
    }
}
