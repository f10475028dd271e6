package com.raltevo.android.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Error colors
val ErrorLight = Color(0xFFBA1A1A)
val ErrorDark  = Color(0xFFFFB4AB)
val OnErrorDark = Color(0xFF690005)
val ErrorContainerDark = Color(0xFF93000A)

/** Card border that works on light and dark backgrounds. */
@Composable
fun adaptiveGlassBorder(): Color {
    // Reads the theme local rather than the system setting, so it follows BubbleTranslatorTheme's
    // darkTheme argument and falls back to dark outside that theme.
    val isDark = LocalIsDarkTheme.current
    return if (isDark) DesignColors.GlassBorder else DesignColors.GlassBorderLightMode
}
