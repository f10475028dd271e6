/*
 * Stores a permission result's granted flag in Compose state for the UI to observe.
 */
package com.raltevo.android

import androidx.compose.runtime.MutableState

internal class NotificationPermissionCallback(
    private val notificationsGranted: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        notificationsGranted.value = granted
    }
}
