/*
 * Formats a value as a rounded whole percent, e.g. 49.6 gives "50%".
 */
package com.raltevo.android.ui.screens

import kotlin.math.roundToInt

private object PercentValueFormatter : (Float) -> String {
    override fun invoke(value: Float): String = "${value.roundToInt()}%"
}
