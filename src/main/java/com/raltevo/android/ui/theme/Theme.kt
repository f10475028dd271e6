/*
 * Builds the app's Material 3 theme by choosing a dark or light glass color scheme from one flag,
 * which defaults to the system dark setting. The same flag is published through a composition
 * local, and the content is wrapped in MaterialTheme together with the shared shapes and
 * typography. Composables that read LocalIsDarkTheme only get the real value inside this theme;
 * anywhere else they see the default of true.
 */
package com.raltevo.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Whether the current theme is dark; defaults to true when not provided. */
val LocalIsDarkTheme = staticCompositionLocalOf { true }

/**
 * Purple and cyan accents fill the primary and secondary roles, and their containers use the same
 * accents at 15% alpha. The background matches the first stop of the dark gradient.
 */
private val GlassDarkColors = darkColorScheme(
    primary               = DesignColors.NeonPurple,
    onPrimary             = Color.White,
    primaryContainer      = DesignColors.NeonPurple.copy(alpha = 0.15f),
    onPrimaryContainer    = DesignColors.NeonPurple,
    secondary             = DesignColors.NeonCyan,
    onSecondary           = Color.White,
    secondaryContainer    = DesignColors.NeonCyan.copy(alpha = 0.15f),
    onSecondaryContainer  = DesignColors.NeonCyan,
    background            = DesignColors.GradientStart,
    onBackground          = DesignColors.TextPrimary,
    surface               = Color(0xFF0F1235),
    onSurface             = DesignColors.TextPrimary,
    surfaceVariant        = DesignColors.GradientMid,
    onSurfaceVariant      = DesignColors.TextSecondary,
    error                 = ErrorDark,
    onError               = OnErrorDark,
    errorContainer        = ErrorContainerDark,
    outline               = DesignColors.GlassBorder,
    outlineVariant        = DesignColors.GlassBorder
)

/** Light color scheme with lavender background and surface colors. */
private val GlassLightColors = lightColorScheme(
    primary               = DesignColors.NeonPurple,
    onPrimary             = Color.White,
    primaryContainer      = DesignColors.NeonPurple.copy(alpha = 0.10f),
    onPrimaryContainer    = DesignColors.NeonPurple,
    secondary             = DesignColors.NeonCyan,
    onSecondary           = Color.White,
    secondaryContainer    = DesignColors.NeonCyan.copy(alpha = 0.10f),
    onSecondaryContainer  = Color(0xFF006B7A),
    background            = DesignColors.GradientStartLight,
    onBackground          = Color(0xFF1A1A2E),
    surface               = Color(0xFFF5F0FA),
    onSurface             = Color(0xFF1A1A2E),
    surfaceVariant        = Color(0xFFE8E0F0),
    onSurfaceVariant      = Color(0xFF49454F),
    error                 = ErrorLight,
    outline               = DesignColors.GlassBorderLightMode,
    outlineVariant        = DesignColors.GlassBorderLightMode
)

/**
 * Passing darkTheme explicitly forces a mode whatever the system setting is.
 */
@Composable
fun BubbleTranslatorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) GlassDarkColors else GlassLightColors

    // The flag is provided around MaterialTheme, so helpers such as adaptiveGlassBorder see the
    // same mode as the chosen scheme. Without it they would fall back to true and draw dark-mode
    // borders on the light scheme.
    CompositionLocalProvider(LocalIsDarkTheme provides darkTheme) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes      = AppShapes,
            typography  = AppTypography,
            content     = content
        )
    }
}
