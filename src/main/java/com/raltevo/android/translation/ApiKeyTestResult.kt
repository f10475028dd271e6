package com.raltevo.android.translation

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Outcome of an API key check; a failure carries the reason to show as is.
 */
sealed interface ApiKeyTestResult {
    data object Success : ApiKeyTestResult

    data class Failure(val message: String) : ApiKeyTestResult
}

/**
 * Runs a provider's key-check request: Success on a 2xx answer, else the reason that [reason]
 * reads from the error body, or a plain message when there is none or the server can't be reached.
 */
internal suspend fun OkHttpClient.testApiKey(
    request: Request,
    provider: String,
    reason: (JsonObject) -> String?,
): ApiKeyTestResult = withContext(Dispatchers.IO) {
    try {
        newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                ApiKeyTestResult.Success
            } else {
                val body = response.body?.string().orEmpty()
                val message = runCatching { reason(Json.parseToJsonElement(body).jsonObject) }.getOrNull()
                ApiKeyTestResult.Failure(message ?: "$provider rejected the key (HTTP ${response.code}).")
            }
        }
    } catch (error: IOException) {
        ApiKeyTestResult.Failure("Could not reach $provider: ${error.message}")
    }
}
