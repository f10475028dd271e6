/*
 * Draws one full-width row that pairs a permission label with its status. If the permission is
 * enabled, the status is a mint-tinted badge; otherwise it is a button that requests the
 * permission. The caller supplies both the enabled state and the request callback. The row passes
 * its own id back, so a single callback can serve several rows.
 */
package com.raltevo.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltevo.android.ui.theme.DesignColors

/**
 * The row keeps no state, so it switches to the badge only when the caller passes enabled as true.
 */
@Composable
private fun PermissionRow(
    label: String,
    enabled: Boolean,
    onRequest: (String) -> Unit,
    id: String,
) {
    // SpaceBetween pushes the label to the start and the status control to the far end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        if (enabled) {
            // The badge uses the same mint at 15% alpha for the fill and 30% for the border.
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = DesignColors.NeonMint.copy(alpha = 0.15f),
                border = BorderStroke(1.dp, DesignColors.NeonMint.copy(alpha = 0.3f)),
            ) {
            }
        } else {
            // Asks for the permission identified by id
            TextButton(onClick = { onRequest(id) }) {
            }
        }
    }
}
