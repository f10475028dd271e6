/*
 * Contract for showing, hiding and re-anchoring overlay pieces; implementations supply all
 * behaviour.
 */
package com.raltevo.android.overlay

import com.raltevo.android.model.OverlayAnchorState

interface OverlayController {
  fun showQuickSettings()

  fun showBubble()

  fun setTranscriptVisible(visible: Boolean)

  fun updateAnchor(anchorState: OverlayAnchorState)

  fun hideAll()
}
