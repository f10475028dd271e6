/*
 * Edge stored as snapEdge in OverlayAnchorState, which defaults to RIGHT.
 */
package com.raltevo.android.model

enum class SnapEdge {
    LEFT,
    RIGHT,
}
