/*
 * Four overlay styles, each with a lookup code and display label; next cycles through them and
 * fromCode parses them.
 */
package com.raltevo.android.model

enum class OverlayUiVariant(
    val code: String,
    val label: String,
    val recommended: Boolean = false,
) {
    A(code = "a", label = "Option A - Solid", recommended = true),
    B(code = "b", label = "Option B - Glass"),
    C(code = "c", label = "Option C - Island"),
    D(code = "d", label = "Option D - Wave"),
    ;

    fun shortLabel(): String = name

    fun next(): OverlayUiVariant {
        val values = entries
        // Wraps around: from D, (3 + 1) % 4 = 0, so A comes next.
        return values[(ordinal + 1) % values.size]
    }

    companion object {
        /**
         * Matches code or enum name ignoring case, so "b" and "B" both give B; null or unknown
         * input falls back to A.
         */
        fun fromCode(code: String?): OverlayUiVariant {
            return entries.firstOrNull {
                it.code.equals(code, ignoreCase = true) || it.name.equals(code, ignoreCase = true)
            } ?: A
        }
    }
}
