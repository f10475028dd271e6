/*
 * Pure integer math for placing a floating bubble and a panel beside it. snapAnchor clamps the
 * bubble vertically, snaps it to the nearer side edge and picks the panel side.
 * computePanelPlacement then positions a panel of given size next to that anchor, flipping sides
 * when only the other side fits, and clamps the result inside the margins.
 */
package com.raltevo.android.overlay

import com.raltevo.android.model.OverlayAnchorState
import com.raltevo.android.model.PanelSide
import com.raltevo.android.model.SnapEdge
import kotlin.math.roundToInt

object OverlayGeometry {
  /**
   * A non-positive request takes the fallback before bounding, e.g. request 0, fallback 300, range
   * 200..280 gives 280; coerceIn throws if minWidth exceeds maxWidth.
   */
  fun clampPanelWidth(
    requestedWidth: Int,
    fallbackWidth: Int,
    minWidth: Int,
    maxWidth: Int,
  ): Int = (if (requestedWidth <= 0) fallbackWidth else requestedWidth).coerceIn(minWidth, maxWidth)

  fun clampPanelHeight(
    requestedHeight: Int,
    fallbackHeight: Int,
    minHeight: Int,
    maxHeight: Int,
  ): Int = (if (requestedHeight <= 0) fallbackHeight else requestedHeight).coerceIn(minHeight, maxHeight)

  /**
   * When the screen is narrower than bubbleSize plus twice the margin, the upper bound drops below
   * margin and coerceIn throws IllegalArgumentException.
   */
  fun clampBubbleX(
    x: Int,
    screenWidth: Int,
    bubbleSize: Int,
    margin: Int,
  ): Int = x.coerceIn(margin, screenWidth - bubbleSize - margin)

  fun clampBubbleY(
    y: Int,
    screenHeight: Int,
    bubbleSize: Int,
    margin: Int,
  ): Int = y.coerceIn(margin, screenHeight - bubbleSize - margin)

  /**
   * Compares the bubble's centre with the screen's centre: x 400, size 100, width 1080 gives 450 <
   * 540, so LEFT; an exact tie goes RIGHT.
   */
  fun snapEdge(
    x: Int,
    screenWidth: Int,
    bubbleSize: Int,
  ): SnapEdge = if ((x + bubbleSize / 2f) < (screenWidth / 2f)) SnapEdge.LEFT else SnapEdge.RIGHT

  fun snappedBubbleX(
    edge: SnapEdge,
    screenWidth: Int,
    bubbleSize: Int,
    margin: Int,
  ): Int =
    when (edge) {
      SnapEdge.LEFT -> margin
      SnapEdge.RIGHT -> screenWidth - bubbleSize - margin
    }

  fun snapAnchor(
    anchor: OverlayAnchorState,
    currentX: Int,
    currentY: Int,
    screenWidth: Int,
    screenHeight: Int,
    bubbleSize: Int,
    margin: Int,
  ): OverlayAnchorState {
    val clampedY = clampBubbleY(currentY, screenHeight, bubbleSize, margin)
    val edge = snapEdge(currentX, screenWidth, bubbleSize)
    val snappedX = snappedBubbleX(edge, screenWidth, bubbleSize, margin)
    val fallbackPanelSide =
      if (edge == SnapEdge.LEFT) {
        PanelSide.RIGHT
      } else {
        PanelSide.LEFT
      }
    // Any nonzero panel offset keeps the anchor's existing side; only with both offsets zero does
    // the panel open away from the snapped edge.
    val stickyPanelSide =
      if (anchor.panelOffsetX != 0 || anchor.panelOffsetY != 0) {
        anchor.panelSide
      } else {
        fallbackPanelSide
      }

    return anchor.copy(
      bubbleX = snappedX,
      bubbleY = clampedY,
      snapEdge = edge,
      panelSide = stickyPanelSide,
    )
  }

  fun computePanelPlacement(
    anchor: OverlayAnchorState,
    screenWidth: Int,
    screenHeight: Int,
    bubbleSize: Int,
    panelWidth: Int,
    panelHeight: Int,
    margin: Int,
  ): PanelPlacement {
    var desiredSide = anchor.panelSide
    val alternativeSide =
      if (desiredSide == PanelSide.RIGHT) {
        PanelSide.LEFT
      } else {
        PanelSide.RIGHT
      }
    // Switches only when the preferred side overflows and the other fits; if neither fits, the
    // preferred side stays and the clamp below pulls the panel on-screen.
    if (!fits(margin, panelWidth, screenWidth, anchor, bubbleSize, desiredSide) &&
      fits(margin, panelWidth, screenWidth, anchor, bubbleSize, alternativeSide)
    ) {
      desiredSide = alternativeSide
    }

    val baseX = baseXFor(anchor, bubbleSize, margin, panelWidth, desiredSide)
    val candidateX = baseX + anchor.panelOffsetX
    val minPanelX = margin
    val maxPanelX = screenWidth - panelWidth - margin
    val panelX = candidateX.coerceIn(minPanelX, maxPanelX)

    // Centres the panel vertically on the bubble: bubbleY 500, size 100, panel 400 gives 500 + 50
    // - 200 = 350.
    val baseY =
      (
        anchor.bubbleY +
          (bubbleSize / 2f) -
          (panelHeight / 2f)
      ).roundToInt()
    val candidateY = baseY + anchor.panelOffsetY
    val minPanelY = margin
    val maxPanelY = screenHeight - panelHeight - margin
    val panelY = candidateY.coerceIn(minPanelY, maxPanelY)

    // The base values are clamped without the offsets, giving the position the panel would take
    // with zero offset.
    return PanelPlacement(
      x = panelX,
      y = panelY,
      side = desiredSide,
      baseX = baseX.coerceIn(minPanelX, maxPanelX),
      baseY = baseY.coerceIn(minPanelY, maxPanelY),
    )
  }

  private fun baseXFor(
    state: OverlayAnchorState,
    bubbleSize: Int,
    margin: Int,
    panelWidth: Int,
    side: PanelSide,
  ): Int =
    if (side == PanelSide.RIGHT) {
      state.bubbleX + bubbleSize + margin
    } else {
      state.bubbleX - panelWidth - margin
    }

  private fun fits(
    margin: Int,
    panelWidth: Int,
    screenWidth: Int,
    state: OverlayAnchorState,
    bubbleSize: Int,
    side: PanelSide,
  ): Boolean {
    val x = baseXFor(state, bubbleSize, margin, panelWidth, side)
    return x >= margin && x + panelWidth <= screenWidth - margin
  }
}
