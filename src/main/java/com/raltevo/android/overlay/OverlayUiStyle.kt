/*
 * Turns each overlay UI variant into one fixed set of colors, sizes, labels and render modes for
 * the floating bubble, the panel, the chat messages and the quick-settings area. OverlayUiStyle
 * holds these values, and toOverlayUiStyle builds one for each of the four variants. Colors are
 * packed ARGB ints. Literals whose alpha byte is 0x80 or higher do not fit in a signed Int, so
 * they are written as Long values and narrowed with toInt(), which keeps the same 32 bits.
 */
package com.raltevo.android.overlay

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import com.raltevo.android.model.OverlayUiVariant

/**
 * The generated equals and hashCode compare bubbleFillColors by array reference, not by content,
 * so two styles holding identical gradient arrays are not equal. bubbleFillColors is null in every
 * variant except A, which is the only one that also sets a two-color gradient. The single
 * bubbleFillColor is always given, even when a gradient array is present.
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

/**
 * The when expression has no else branch, so adding an OverlayUiVariant constant fails to compile
 * until it gets its own branch here. Each call builds a new style object and a new array.
 */
fun OverlayUiVariant.toOverlayUiStyle(): OverlayUiStyle = when (this) {
    /**
     * A gives the gradient pair as the first and second colors and restates the default shape and
     * radius. Its panel alpha of 235 out of 255 makes it about 92% opaque.
     */
    OverlayUiVariant.A -> OverlayUiStyle(
        variant = this,
        bubbleLabel = "T",
        bubbleTextColor = Color.WHITE,
        bubbleTextSizeSp = 13f,
        bubbleFillColors = intArrayOf(0xFF1C6E5A.toInt(), 0xFF0F3F66.toInt()),
        bubbleStrokeColor = 0x88DFF7EC.toInt(),
        bubbleShape = GradientDrawable.OVAL,
        bubbleCornerRadiusDp = 18,
        panelColor = Color.argb(235, 10, 18, 25),
        panelBorderColor = 0xFF334B5F.toInt(),
        panelCornerRadiusDp = 18,
        headerTextColor = Color.WHITE,
        subheaderTextColor = 0xFF9FD9E6.toInt(),
        resizeLabel = "\u231f",
        messageRenderMode = MessageRenderMode.BUBBLE,
        localMessageColor = 0xFF215142.toInt(),
        remoteMessageColor = 0xFF173A5E.toInt(),
        originalTextColor = 0xFFC1E4F6.toInt(),
        quickSettingsPanelColor = Color.argb(240, 13, 23, 34),
        quickSettingsBorderColor = 0xFF335C72.toInt(),
        actionCardColor = 0xFF1A4D66.toInt(),
        actionCardSecondaryColor = 0xFF123347.toInt(),
        quickSettingsRenderMode = QuickSettingsRenderMode.ICON_ROW
    )

    /**
     * B uses a single dark fill with a lighter stroke and text, and it draws messages as BAR. Its
     * panel alpha of 212 is the lowest of the three tinted panels (A, B and C), and its corner
     * radius of 22 dp is the largest.
     */
    OverlayUiVariant.B -> OverlayUiStyle(
        variant = this,
        bubbleLabel = "T",
        bubbleTextColor = 0xFF8DE7CC.toInt(),
        bubbleTextSizeSp = 13f,
        bubbleFillColors = null,
        bubbleFillColor = 0xFF0D1B26.toInt(),
        bubbleStrokeColor = 0xFF5EB8E4.toInt(),
        bubbleShape = GradientDrawable.OVAL,
        bubbleCornerRadiusDp = 18,
        panelColor = Color.argb(212, 10, 18, 25),
        panelBorderColor = 0xFF3386C8.toInt(),
        panelCornerRadiusDp = 22,
        headerTextColor = Color.WHITE,
        subheaderTextColor = 0xFF9FD9E6.toInt(),
        resizeLabel = "\u231f",
        messageRenderMode = MessageRenderMode.BAR,
        localMessageColor = 0xFF3EDBB1.toInt(),
        remoteMessageColor = 0xFF5EB8E4.toInt(),
        originalTextColor = 0xFFAAC1E4.toInt(),
        quickSettingsPanelColor = Color.argb(238, 13, 23, 34),
        quickSettingsBorderColor = 0xFF3386C8.toInt(),
        actionCardColor = 0xFF16384D.toInt(),
        actionCardSecondaryColor = 0xFF123347.toInt(),
        quickSettingsRenderMode = QuickSettingsRenderMode.ICON_ROW
    )

    /**
     * C is the only variant that sets RECTANGLE, so its 20 dp corner radius rounds the bubble's
     * corners. It also uses the smallest bubble text, at 11 sp, together with a different label
     * and COMPACT_BUBBLE messages.
     */
    OverlayUiVariant.C -> OverlayUiStyle(
        variant = this,
        bubbleLabel = "2",
        bubbleTextColor = Color.WHITE,
        bubbleTextSizeSp = 11f,
        bubbleFillColors = null,
        bubbleFillColor = 0xFF0D1B26.toInt(),
        bubbleStrokeColor = 0xFF44AADD.toInt(),
        bubbleShape = GradientDrawable.RECTANGLE,
        bubbleCornerRadiusDp = 20,
        panelColor = Color.argb(232, 10, 18, 25),
        panelBorderColor = 0xFF44AADD.toInt(),
        panelCornerRadiusDp = 20,
        headerTextColor = Color.WHITE,
        subheaderTextColor = 0xFF8DE7CC.toInt(),
        resizeLabel = "\u231f",
        messageRenderMode = MessageRenderMode.COMPACT_BUBBLE,
        localMessageColor = 0xFF1B4A3C.toInt(),
        remoteMessageColor = 0xFF143352.toInt(),
        originalTextColor = 0xFFAAC1E4.toInt(),
        quickSettingsPanelColor = Color.argb(238, 21, 40, 56),
        quickSettingsBorderColor = 0xFF44AADD.toInt(),
        actionCardColor = 0xFF152838.toInt(),
        actionCardSecondaryColor = 0xFF1C3347.toInt(),
        quickSettingsRenderMode = QuickSettingsRenderMode.ICON_ROW
    )

    /**
     * The translucent white literals here, such as 0x33FFFFFF, have an alpha byte below 0x80, so
     * they fit in Int without toInt(). D is the only variant that puts black bubble text on a
     * light fill, and it draws messages as PLAIN.
     */
    OverlayUiVariant.D -> OverlayUiStyle(
        variant = this,
        bubbleLabel = "T",
        bubbleTextColor = Color.BLACK,
        bubbleTextSizeSp = 12f,
        bubbleFillColors = null,
        bubbleFillColor = 0xFF3EDBB1.toInt(),
        bubbleStrokeColor = 0xFF553EDB.toInt(),
        bubbleShape = GradientDrawable.OVAL,
        bubbleCornerRadiusDp = 18,
        panelColor = Color.argb(187, 0, 0, 0),
        panelBorderColor = 0x33FFFFFF,
        panelCornerRadiusDp = 16,
        headerTextColor = Color.WHITE,
        subheaderTextColor = 0x88FFFFFF.toInt(),
        resizeLabel = "\u231f",
        messageRenderMode = MessageRenderMode.PLAIN,
        localMessageColor = 0xFFB0F0DA.toInt(),
        remoteMessageColor = 0xFFA8D8F0.toInt(),
        originalTextColor = 0xFF88D8F0.toInt(),
        quickSettingsPanelColor = Color.argb(224, 8, 15, 20),
        quickSettingsBorderColor = 0x22FFFFFF,
        actionCardColor = 0x33FFFFFF,
        actionCardSecondaryColor = 0x22FFFFFF,
        quickSettingsRenderMode = QuickSettingsRenderMode.ICON_ROW
    )
}
