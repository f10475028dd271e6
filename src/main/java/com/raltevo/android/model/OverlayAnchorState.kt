/*
 * Immutable placement of the overlay: bubble position, snap edge, panel side, offset and size, and
 * transcript visibility; every field has a default.
 */
package com.raltevo.android.model

data class OverlayAnchorState(
    val bubbleX: Int = 0,
    val bubbleY: Int = 240,
    val snapEdge: SnapEdge = SnapEdge.RIGHT,
    val panelSide: PanelSide = PanelSide.LEFT,
    val panelOffsetX: Int = 0,
    val panelOffsetY: Int = 0,
    val panelWidthPx: Int = 0,
    val panelHeightPx: Int = 0,
    val transcriptVisible: Boolean = true,
)
