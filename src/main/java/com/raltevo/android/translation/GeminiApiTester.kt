package com.raltevo.android.translation

import com.raltevo.android.model.DEFAULT_GEMINI_LIVE_MODEL_ID
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Proves a Gemini key and model by reading the model's own metadata: a bad key and an unknown
 * model come back with different reasons.
 */
class GeminiApiTester(
    private val client: OkHttpClient = OkHttpClient(),
) {
    suspend fun test(apiKey: String, modelId: String): ApiKeyTestResult = withContext(Dispatchers.IO) {
        val model = modelId.ifBlank { DEFAULT_GEMINI_LIVE_MODEL_ID }
        val request = Request.Builder()
            .url(ServiceEndpoints.resolve("$MODELS_URL/$model"))
            .header("x-goog-api-key", apiKey)
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    ApiKeyTestResult.Success
                } else {
                    val body = response.body?.string().orEmpty()
                    val reason = runCatching {
                        Json.parseToJsonElement(body).jsonObject.getObject("error")?.getText("message")
                    }.getOrNull()
                    ApiKeyTestResult.Failure(reason ?: "Gemini rejected the request (HTTP ${response.code}).")
                }
            }
        } catch (error: IOException) {
            ApiKeyTestResult.Failure("Could not reach Gemini: ${error.message}")
        }
    }

    private companion object {
        const val MODELS_URL = "https://generativelanguage.googleapis.com/v1beta/models"
    }
}
