/*
 * Labels a slider value as whole milliseconds, e.g. 99.6 shows 100 ms.
 */
package com.raltevo.android.ui.screens

import kotlin.math.roundToInt

private object MinCallIntervalValueFormatter : (Float) -> String {
    override fun invoke(value: Float): String {
        return "${value.roundToInt()} ms"
    }
}
