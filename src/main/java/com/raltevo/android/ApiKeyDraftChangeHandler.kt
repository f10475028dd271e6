/*
 * Text-change callback for the API key field that stores the new text as the draft and, unless a
 * check is running, drops the previous check result so it no longer describes an edited key.
 */
package com.raltevo.android

import androidx.compose.runtime.MutableState
import com.raltevo.android.ui.components.ApiKeyStatus

internal class ApiKeyDraftChangeHandler(
    private val apiKeyDraft: MutableState<String>,
    private val apiKeyStatus: MutableState<ApiKeyStatus>,
    private val apiKeyStatusMessage: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        apiKeyDraft.value = it
        // While a check is TESTING, its status and message are left alone, so typing mid-check
        // does not wipe the progress shown.
        if (apiKeyStatus.value != ApiKeyStatus.TESTING) {
            apiKeyStatus.value = ApiKeyStatus.IDLE
            apiKeyStatusMessage.value = ""
        }
    }
}
