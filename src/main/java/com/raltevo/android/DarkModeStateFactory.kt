/*
 * Each call makes a new Compose state for the theme flag, starting with dark mode off.
 */
package com.raltevo.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DarkModeStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> =
        mutableStateOf(false)
}
