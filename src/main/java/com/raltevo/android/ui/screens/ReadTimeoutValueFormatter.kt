package com.raltevo.android.ui.screens

/**
 * Shows milliseconds as seconds to one decimal place.
 */
private object ReadTimeoutValueFormatter : (Float) -> String {
    override fun invoke(value: Float): String {
        // For example, 12340 shows 12.3 s; the decimal mark follows the default locale.
        return "${"%.1f".format(value / 1000f)} s"
    }
}
