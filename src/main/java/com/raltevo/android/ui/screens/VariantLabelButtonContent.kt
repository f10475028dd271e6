/*
 * Draws a variant's short label as bold 13sp text for a button's row content.
 */
package com.raltevo.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.raltevo.android.model.OverlayUiVariant

private class VariantLabelButtonContent(
    private val variant: OverlayUiVariant,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The row scope arrives as a parameter rather than a receiver, so it is brought into scope
        // here before Text runs.
        with(scope) {
            Text(
                text = variant.shortLabel(),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
