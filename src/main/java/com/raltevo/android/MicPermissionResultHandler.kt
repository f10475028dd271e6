/*
 * Permission-result callback that copies the granted flag into micGranted, so readers of that
 * state see the new result.
 */
package com.raltevo.android

import androidx.compose.runtime.MutableState

internal class MicPermissionResultHandler(
    private val micGranted: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        micGranted.value = granted
    }
}
