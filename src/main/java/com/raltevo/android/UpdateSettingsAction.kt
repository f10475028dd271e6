/*
 * Callback that saves a whole settings object by launching a coroutine whose update lambda ignores
 * the current value and returns the given snapshot unchanged.
 */
package com.raltevo.android

import com.raltevo.android.model.TranslatorSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateSettingsAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : (TranslatorSettings) -> Unit {
    override fun invoke(updated: TranslatorSettings) {
        scope.launch {
            container.settingsRepository.updateSettings { updated }
        }
    }
}
