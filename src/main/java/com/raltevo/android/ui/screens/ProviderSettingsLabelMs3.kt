package com.raltevo.android.ui.screens

import kotlin.math.roundToInt

private object ProviderSettingsLabelMs3 : (Float) -> String {
    override fun invoke(value: Float): String {
        // Rounds the same way as the slider handler, so 249.6f shows "250 ms".
        var valueInt = value.roundToInt()
        return "$valueInt ms"
    }
}
