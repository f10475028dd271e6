/*
 * Draws a full-width rounded card that shows a title and the current provider's label on the left
 * and one action button on the right. The card holds no state: serviceRunning picks between a STOP
 * button wired to onStop and a SERVICE button wired to onStart. The button therefore changes only
 * once the caller passes a new serviceRunning after handling the click.
 */
package com.raltevo.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.ui.theme.DesignColors
import com.raltevo.android.ui.theme.LocalIsDarkTheme
import com.raltevo.android.ui.theme.adaptiveGlassBorder

/**
 * Glass-style service control row — adapts to light / dark theme.
 */
@Composable
fun ServiceControlBar(
    serviceRunning: Boolean,
    provider: TranslationProvider,
    onStart: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read from the composition local, so the bar recomposes with the other fill colour when the
    // theme flag changes; the flag picks only the card fill here.
    val isDark = LocalIsDarkTheme.current
    val surfaceColor = if (isDark) DesignColors.ServiceBarDark else DesignColors.ServiceBarLight

    // The caller's modifier comes first, then fillMaxWidth and padding, so the card spans the
    // offered width minus 12dp on each side; border and shadow follow that inset shape.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(20.dp),
        color = surfaceColor,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, adaptiveGlassBorder())
    ) {
        // SpaceBetween puts the text column at the start and the button at the end, leaving any
        // spare width between them.
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "Service Control",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // Shows the provider's label as given, after the fixed prefix.
                Text(
                    text = "Provider: ${provider.label}",
                    color = DesignColors.NeonCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Exactly one button exists at a time; the STOP button uses a rose fill, while the
            // start button below uses purple, both with white text.
            if (serviceRunning) {
                Button(
                    onClick = onStop,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DesignColors.Rose500,
                        contentColor = Color.White
                    )
                ) {
                    Text("STOP", fontWeight = FontWeight.Black, fontSize = 13.sp)
                }
            } else {
                Button(
                    onClick = onStart,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DesignColors.NeonPurple,
                        contentColor = Color.White
                    )
                ) {
                    Text("SERVICE", fontWeight = FontWeight.Black, fontSize = 13.sp)
                }
            }
        }
    }
}
