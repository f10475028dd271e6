package com.raltevo.android.translation

/**
 * Outcome of an API key check; a failure carries the reason to show as is.
 */
sealed interface ApiKeyTestResult {
    data object Success : ApiKeyTestResult

    data class Failure(val message: String) : ApiKeyTestResult
}
