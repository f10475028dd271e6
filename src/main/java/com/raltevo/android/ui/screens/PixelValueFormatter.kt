/*
 * Formats a value as whole pixels, e.g. 12.4 gives "12 px".
 */
package com.raltevo.android.ui.screens

import kotlin.math.roundToInt

private object PixelValueFormatter : (Float) -> String {
    override fun invoke(value: Float): String = "${value.roundToInt()} px"
}
