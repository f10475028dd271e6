/*
 * Builds a settings transform from debug-supplied values that switches the active provider and
 * overlays only what was given. A blank key or model id and a null capture flag keep the current
 * value. Only the chosen provider's fields change, and the other provider's key is kept.
 */
package com.raltevo.android

import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.model.TranslatorSettings

internal class DebugSettingsOverride(
    private val provider: TranslationProvider,
    private val apiKey: String,
    private val micCaptureEnabled: Boolean?,
    private val playbackCaptureEnabled: Boolean?,
    private val modelId: String,
) : (TranslatorSettings) -> TranslatorSettings {
    override fun invoke(current: TranslatorSettings): TranslatorSettings {
        return when (provider) {
            // The Soniox branch ignores modelId, so a model id passed with this provider has no
            // effect.
            TranslationProvider.SONIOX -> {
                // E.g. apiKey "  " with micCaptureEnabled = false keeps the saved key but turns
                // mic capture off.
                current.copy(
                    translationProvider = provider,
                    sonioxApiKey = apiKey.ifBlank { current.sonioxApiKey },
                    micCaptureEnabled = micCaptureEnabled ?: current.micCaptureEnabled,
                    playbackCaptureEnabled = playbackCaptureEnabled ?: current.playbackCaptureEnabled,
                )
            }

            TranslationProvider.GEMINI -> {
                current.copy(
                    translationProvider = provider,
                    geminiApiKey = apiKey.ifBlank { current.geminiApiKey },
                    geminiModelId = modelId.ifBlank { current.geminiModelId },
                    micCaptureEnabled = micCaptureEnabled ?: current.micCaptureEnabled,
                    playbackCaptureEnabled = playbackCaptureEnabled ?: current.playbackCaptureEnabled,
                )
            }
        }
    }
}
