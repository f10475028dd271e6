/*
 * Sends the change callback a settings copy whose lock-orientation flag matches the switch.
 */
package com.raltevo.android.ui.screens

import com.raltevo.android.model.TranslatorSettings

private class LockOrientationSettingHandler(
    private val onSettingsChanged: (TranslatorSettings) -> Unit,
    private val settings: TranslatorSettings,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Every other field comes from the settings captured at construction.
        onSettingsChanged(settings.copy(lockOrientation = checked))
    }
}
