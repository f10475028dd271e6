package com.raltevo.android.translation

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Proves a Soniox key with the smallest authenticated request: listing the models.
 */
class SonioxApiTester(
    private val client: OkHttpClient = OkHttpClient(),
) {
    suspend fun test(apiKey: String): ApiKeyTestResult {
        val request = Request.Builder()
            .url(ServiceEndpoints.resolve(MODELS_URL))
            .header("Authorization", "Bearer $apiKey")
            .build()
        return client.testApiKey(request, "Soniox") { it.getText("message") }
    }

    private companion object {
        const val MODELS_URL = "https://api.soniox.com/v1/models"
    }
}
