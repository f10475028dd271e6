/*
 * Turns a slider's float into a settings copy with a new connect timeout and hands it to the
 * change callback.
 */
package com.raltevo.android.ui.screens

import com.raltevo.android.model.TranslatorSettings
import kotlin.math.roundToInt

private class ConnectTimeoutSettingHandler(
    private val onSettingsChanged: (TranslatorSettings) -> Unit,
    private val settings: TranslatorSettings,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // The value is rounded, so 1499.6 becomes 1500 ms.
        onSettingsChanged(settings.copy(connectTimeoutMs = value.roundToInt()))
    }
}
