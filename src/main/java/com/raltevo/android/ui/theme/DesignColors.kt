package com.raltevo.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Design system colors — centralized color definitions for the entire app.
 *
 * These define the "glassmorphism" aesthetic used across the app's cards.
 * All custom colors that aren't part of Material 3's ColorScheme live here.
 */
object DesignColors {
    // Backgrounds — deep indigo/violet gradient
    val GradientStart = Color(0xFF0B0E2A)   // Deep indigo
    /**
     * The dark gradient runs darkest to lightest; GradientStart is also the dark scheme background
     * and GradientMid its surfaceVariant.
     */
    val GradientMid   = Color(0xFF1A1040)
    val GradientEnd   = Color(0xFF2D1B69)

    /** Light theme gradient start — pale lavender. */
    val GradientStartLight = Color(0xFFE8E0F0)
    /** Light theme gradient mid — slightly deeper lavender. */
    val GradientMidLight   = Color(0xFFD8D0E8)
    /** Light theme gradient end — deepest lavender of the three. */
    val GradientEndLight   = Color(0xFFC8BEE0)

    // Cards — frosted glass effect
    val GlassCard       = Color(0x14FFFFFF)   // 8% white
    /**
     * The top byte is alpha: 0x1F is 31/255, about 12%, and GlassCard's 0x14 is 20/255, about 8%.
     */
    val GlassCardElevated = Color(0x1FFFFFFF) // 12% white
    /**
     * Also the dark scheme's outline and outlineVariant, and the dark-mode result of
     * adaptiveGlassBorder.
     */
    val GlassBorder     = Color(0x26FFFFFF)   // 15% white

    // Card fill in light mode — translucent white
    val GlassCardLight        = Color(0xCCFFFFFF)  // 80%
    /**
     * Light fills run far more opaque than dark ones: 0xE6 is 230/255, about 90%, against 12%.
     */
    val GlassCardElevatedLight = Color(0xE6FFFFFF) // 90%
    /** Faint dark stroke on white-ish background. */
    val GlassBorderLightMode   = Color(0x33000000)  // ~20% black

    // Service button bar (floating control bar on overlay / bubble)
    /** Dark mode: translucent dark indigo. */
    val ServiceBarDark  = Color(0xE0181435)
    /** Light mode: translucent white. */
    val ServiceBarLight = Color(0xF0FFFFFF)

    // Accent colors
    val NeonPurple = Color(0xFFA855F7)
    val NeonCyan   = Color(0xFF22D3EE)
    val NeonPink   = Color(0xFFF472B6)
    // -- Neon accent system --
    val NeonGlow     = Color(0xFF818CF8)   // Indigo glow
    val NeonMint     = Color(0xFF34D399)   // Neon mint
    val Rose500      = Color(0xFFF43F5E)   // Rose
    // Text
    val TextPrimary   = Color(0xFFE2E8F0)  // Light slate
    /**
     * These text colors back onBackground, onSurface and onSurfaceVariant in the dark scheme only.
     */
    val TextSecondary = Color(0xFF94A3B8)  // Muted gray
}
