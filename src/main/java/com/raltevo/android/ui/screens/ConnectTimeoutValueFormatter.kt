/*
 * Labels a slider value as whole milliseconds, e.g. 249.6 shows 250 ms.
 */
package com.raltevo.android.ui.screens

import kotlin.math.roundToInt

private object ConnectTimeoutValueFormatter : (Float) -> String {
    override fun invoke(value: Float): String {
        return "${value.roundToInt()} ms"
    }
}
