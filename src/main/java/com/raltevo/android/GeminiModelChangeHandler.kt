/*
 * Text-change callback for the Gemini model field that stores the draft and, unless a check is
 * running, resets the key status and message, since a result for another model no longer applies.
 */
package com.raltevo.android

import androidx.compose.runtime.MutableState
import com.raltevo.android.ui.components.ApiKeyStatus

internal class GeminiModelChangeHandler(
    private val geminiModelDraft: MutableState<String>,
    private val apiKeyStatus: MutableState<ApiKeyStatus>,
    private val apiKeyStatusMessage: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        geminiModelDraft.value = it
        if (apiKeyStatus.value != ApiKeyStatus.TESTING) {
            apiKeyStatus.value = ApiKeyStatus.IDLE
            apiKeyStatusMessage.value = ""
        }
    }
}
