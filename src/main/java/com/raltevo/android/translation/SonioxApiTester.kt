package com.raltevo.android.translation

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Proves a Soniox key with the smallest authenticated request: listing the models.
 */
class SonioxApiTester(
    private val client: OkHttpClient = OkHttpClient(),
) {
    suspend fun test(apiKey: String): ApiKeyTestResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(ServiceEndpoints.resolve(MODELS_URL))
            .header("Authorization", "Bearer $apiKey")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    ApiKeyTestResult.Success
                } else {
                    val body = response.body?.string().orEmpty()
                    val reason = runCatching { Json.parseToJsonElement(body).jsonObject.getText("message") }.getOrNull()
                    ApiKeyTestResult.Failure(reason ?: "Soniox rejected the key (HTTP ${response.code}).")
                }
            }
        } catch (error: IOException) {
            ApiKeyTestResult.Failure("Could not reach Soniox: ${error.message}")
        }
    }

    private companion object {
        const val MODELS_URL = "https://api.soniox.com/v1/models"
    }
}
