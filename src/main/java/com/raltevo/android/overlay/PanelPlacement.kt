/*
 * Carries a panel's x/y position, its side and separate base coordinates.
 */
package com.raltevo.android.overlay

import com.raltevo.android.model.PanelSide

data class PanelPlacement(
    val x: Int,
    val y: Int,
    val side: PanelSide,
    val baseX: Int,
    val baseY: Int,
)
