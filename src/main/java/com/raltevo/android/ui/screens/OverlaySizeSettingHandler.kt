/*
 * Wraps a slider callback that passes a settings copy with the new overlay size to the change
 * listener.
 */
package com.raltevo.android.ui.screens

import com.raltevo.android.model.TranslatorSettings

private class OverlaySizeSettingHandler(
    private val onSettingsChanged: (TranslatorSettings) -> Unit,
    private val settings: TranslatorSettings,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // Unlike opacity, the size is stored unscaled.
        onSettingsChanged(
            settings.copy(
                overlaySize = value,
            ),
        )
    }
}
