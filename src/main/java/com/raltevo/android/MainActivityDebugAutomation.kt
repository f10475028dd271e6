/*
 * Runs a debug action named by a string against the app container. It can stop or launch the
 * overlay service, or test a provider key taken from intent extras and save it only when the test
 * succeeds. An action string matching no branch falls through the when and does nothing. Each
 * handled outcome is logged under one tag, and since the function is suspend it must be called
 * from a coroutine.
 */
package com.raltevo.android

import android.content.Intent
import android.util.Log
import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.service.TranslatorOverlayService
import com.raltevo.android.translation.ApiKeyTestResult

internal suspend fun MainActivity.handleDebugAutomation(
    action: String,
    intent: Intent,
    container: AppContainer,
) {
    when (action) {
        "stop_service" -> {
            startService(TranslatorOverlayService.stopIntent(this))
            Log.i("TranslatorDebugAutomation", "stop_service requested")
        }

        "start_service" -> {
            // Settings from the intent are applied before the service is launched.
            applyDebugSettingsOverride(container, intent)
            TranslatorOverlayService.launch(this)
            Log.i("TranslatorDebugAutomation", "start_service requested")
        }

        "test_and_save" -> {
            // fromCode also receives null here when the extra is absent.
            val provider = TranslationProvider.fromCode(intent.getStringExtra("debug_provider"))
            // A missing extra becomes an empty string, and a present one loses surrounding
            // whitespace before it is tested or saved.
            val apiKey = intent.getStringExtra("debug_api_key")?.trim().orEmpty()
            val modelId = intent.getStringExtra("debug_model_id")?.trim().orEmpty()
            val result = when (provider) {
                // The Soniox test takes only the key, so modelId matters only for Gemini.
                TranslationProvider.SONIOX -> container.sonioxApiTester.test(apiKey)
                TranslationProvider.GEMINI -> container.geminiApiTester.test(apiKey, modelId)
            }
            when (result) {
                ApiKeyTestResult.Success -> {
                    // Saving happens only on Success; the lambda builds the new settings from the
                    // current ones it is given.
                    container.settingsRepository.updateSettings { current ->
                        when (provider) {
                            TranslationProvider.SONIOX -> {
                                current.copy(
                                    translationProvider = provider,
                                    sonioxApiKey = apiKey,
                                )
                            }

                            TranslationProvider.GEMINI -> {
                                // A blank model id keeps the stored Gemini model rather than
                                // overwriting it.
                                current.copy(
                                    translationProvider = provider,
                                    geminiApiKey = apiKey,
                                    geminiModelId = modelId.ifBlank { current.geminiModelId },
                                )
                            }
                        }
                    }
                    Log.i("TranslatorDebugAutomation", "test_and_save success for provider=${provider.code}")
                }

                is ApiKeyTestResult.Failure -> {
                    // On failure nothing is saved and only the tester's message is logged.
                    Log.e(
                        "TranslatorDebugAutomation",
                        "test_and_save failure for provider=${provider.code}: ${result.message}",
                    )
                }
            }
        }
    }
}
