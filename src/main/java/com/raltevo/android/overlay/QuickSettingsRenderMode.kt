/*
 * Enumerates four render modes; declaration order fixes each constant's ordinal.
 */
package com.raltevo.android.overlay

enum class QuickSettingsRenderMode {
    STACKED,
    COMPACT_ROW,
    GRID,
    ICON_ROW,
}
