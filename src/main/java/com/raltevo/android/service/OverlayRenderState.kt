/*
 * Bundles transcript messages, translator settings, anchor state and an active-translation flag
 * into one value visible only inside this module.
 */
package com.raltevo.android.service

import com.raltevo.android.model.OverlayAnchorState
import com.raltevo.android.model.TranscriptMessage
import com.raltevo.android.model.TranslatorSettings

internal data class OverlayRenderState(
    val messages: List<TranscriptMessage>,
    val settings: TranslatorSettings,
    val anchor: OverlayAnchorState,
    val translationActive: Boolean,
)
