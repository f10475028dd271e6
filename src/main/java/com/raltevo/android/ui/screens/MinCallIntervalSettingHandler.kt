/*
 * Turns a slider's float into a settings copy with a new minimum call interval and hands it to the
 * change callback.
 */
package com.raltevo.android.ui.screens

import com.raltevo.android.model.TranslatorSettings
import kotlin.math.roundToInt

private class MinCallIntervalSettingHandler(
    private val onSettingsChanged: (TranslatorSettings) -> Unit,
    private val settings: TranslatorSettings,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // The value is rounded, so 99.5 becomes 100 ms.
        onSettingsChanged(settings.copy(minCallIntervalMs = value.roundToInt()))
    }
}
