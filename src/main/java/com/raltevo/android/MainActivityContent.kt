/*
 * Passes the hoisted dark-mode state into the activity's translator screen, whose toggle callback
 * flips that same state.
 */
package com.raltevo.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MainActivityContent(
    activity: MainActivity,
    isDarkMode: MutableState<Boolean>,
) {
    activity.TranslatorScreen(
        isDarkMode = isDarkMode.value,
        onToggleTheme = { isDarkMode.value = !isDarkMode.value },
    )
}
