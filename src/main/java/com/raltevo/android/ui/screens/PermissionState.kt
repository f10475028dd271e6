/*
 * Holds one yes-or-no flag each for overlay, microphone and notification permissions.
 */
package com.raltevo.android.ui.screens

data class PermissionState(
    val overlay: Boolean = false,
    val microphone: Boolean = false,
    val notification: Boolean = false
)
