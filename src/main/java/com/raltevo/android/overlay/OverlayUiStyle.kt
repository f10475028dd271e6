package com.raltevo.android.overlay

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import com.raltevo.android.model.OverlayUiVariant

/**
 * bubbleFillColors is an IntArray, so the generated equals and hashCode compare it by reference.
 * Two styles built separately with the same colors are therefore unequal, as with two calls of
 * toOverlayUiStyle on variant A.
 */
data class OverlayUiStyle(
    val variant: OverlayUiVariant,
    val bubbleLabel: String,
    val bubbleTextColor: Int,
    val bubbleTextSizeSp: Float,
    val bubbleFillColors: IntArray? = null,
    val bubbleFillColor: Int = Color.parseColor("#1C6E5A"),
    val bubbleStrokeColor: Int,
    val bubbleShape: Int = GradientDrawable.OVAL,
    val bubbleCornerRadiusDp: Int = 18,
    val panelColor: Int,
    val panelBorderColor: Int,
    val panelCornerRadiusDp: Int,
    val headerTextColor: Int,
    val subheaderTextColor: Int,
    val resizeLabel: String,
    val messageRenderMode: MessageRenderMode,
    val localMessageColor: Int,
    val remoteMessageColor: Int,
    val originalTextColor: Int,
    val quickSettingsPanelColor: Int,
    val quickSettingsBorderColor: Int,
    val actionCardColor: Int,
    val actionCardSecondaryColor: Int,
    val quickSettingsRenderMode: QuickSettingsRenderMode
)
