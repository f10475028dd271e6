/*
 * Wraps a slider callback that stores a new overlay opacity in a copy of the settings.
 */
package com.raltevo.android.ui.screens

import com.raltevo.android.model.TranslatorSettings

private class OverlayOpacitySettingHandler(
    private val onSettingsChanged: (TranslatorSettings) -> Unit,
    private val settings: TranslatorSettings,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // The slider value is divided by 100, so 50 is stored as 0.5.
        onSettingsChanged(settings.copy(overlayOpacity = value / 100f))
    }
}
