/*
 * Chooses the translation engine for the configured provider by calling the matching factory
 * lambda on each create call.
 */
package com.raltevo.android.translation

import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.model.TranslatorSettings

class TranslationEngineFactory(
    private val sonioxFactory: () -> TranslationEngine = { SonioxTranslationEngine() },
    private val geminiFactory: () -> TranslationEngine = { GeminiLiveTranslationEngine() },
) {
    // The when is an exhaustive expression, so adding a provider value stops compilation until a
    // branch is added here.
    fun create(settings: TranslatorSettings): TranslationEngine {
        return when (settings.translationProvider) {
            TranslationProvider.SONIOX -> sonioxFactory()
            TranslationProvider.GEMINI -> geminiFactory()
        }
    }
}
