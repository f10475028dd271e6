/*
 * Side on which the panel is placed, stored as panelSide in OverlayAnchorState.
 */
package com.raltevo.android.model

enum class PanelSide {
    LEFT,
    RIGHT,
}
