package com.raltevo.android.ui.screens

import kotlin.math.roundToInt

private object ProviderSettingsLabelMs7 : (Float) -> String {
    override fun invoke(value: Float): String {
        // Rounded like the stored value, so the label matches the saved setting.
        var valueInt = value.roundToInt()
        return "$valueInt ms"
    }
}
