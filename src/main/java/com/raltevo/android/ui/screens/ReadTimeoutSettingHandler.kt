/*
 * Turns a slider's float into a settings copy with a new read timeout and hands it to the change
 * callback.
 */
package com.raltevo.android.ui.screens

import com.raltevo.android.model.TranslatorSettings
import kotlin.math.roundToInt

private class ReadTimeoutSettingHandler(
    private val onSettingsChanged: (TranslatorSettings) -> Unit,
    private val settings: TranslatorSettings,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // The value is rounded, so 7999.7 becomes 8000 ms.
        onSettingsChanged(settings.copy(readTimeoutMs = value.roundToInt()))
    }
}
