package com.raltevo.android.translation

import com.raltevo.android.model.DEFAULT_GEMINI_LIVE_MODEL_ID
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Proves a Gemini key and model by reading the model's own metadata: a bad key and an unknown
 * model come back with different reasons.
 */
class GeminiApiTester(
    private val client: OkHttpClient = OkHttpClient(),
) {
    suspend fun test(apiKey: String, modelId: String): ApiKeyTestResult {
        val request = Request.Builder()
            .url(ServiceEndpoints.resolve("$MODELS_URL/${modelId.ifBlank { DEFAULT_GEMINI_LIVE_MODEL_ID }}"))
            .header("x-goog-api-key", apiKey)
            .build()
        return client.testApiKey(request, "Gemini") { it.getObject("error")?.getText("message") }
    }

    private companion object {
        const val MODELS_URL = "https://generativelanguage.googleapis.com/v1beta/models"
    }
}
