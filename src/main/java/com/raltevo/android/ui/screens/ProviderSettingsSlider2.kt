package com.raltevo.android.ui.screens

import com.raltevo.android.model.TranslatorSettings
import kotlin.math.roundToInt

private class ProviderSettingsSlider2(
    private val onSettingsChanged: (TranslatorSettings) -> Unit,
    private val settings: TranslatorSettings,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // roundToInt rounds ties upward, so 1499.5f becomes 1500; NaN throws
        // IllegalArgumentException.
        var connectTimeoutMs = value.roundToInt()
        onSettingsChanged(settings.copy(connectTimeoutMs = connectTimeoutMs))
    }
}
