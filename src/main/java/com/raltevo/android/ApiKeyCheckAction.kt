/*
 * Wraps runApiKeyCheck as a no-argument callback so UI code can hand it to a button, forwarding
 * the same scope, drafts, settings, container and status holders on every press with
 * forceFromControls set to false.
 */
package com.raltevo.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.ui.components.ApiKeyStatus
import kotlinx.coroutines.CoroutineScope

internal class ApiKeyCheckAction(
    private val scope: CoroutineScope,
    private val apiKeyDraft: MutableState<String>,
    private val settings: State<TranslatorSettings>,
    private val container: AppContainer,
    private val geminiModelDraft: MutableState<String>,
    private val apiKeyStatus: MutableState<ApiKeyStatus>,
    private val apiKeyStatusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Differs from ApiKeyForceCheckAction only in the forceFromControls flag; the status
        // holders are passed as state objects, so anything runApiKeyCheck writes to them reaches
        // every reader of that state.
        runApiKeyCheck(
            scope = scope,
            apiKeyDraft = apiKeyDraft,
            settings = settings,
            container = container,
            geminiModelDraft = geminiModelDraft,
            apiKeyStatus = apiKeyStatus,
            apiKeyStatusMessage = apiKeyStatusMessage,
            forceFromControls = false,
        )
    }
}
