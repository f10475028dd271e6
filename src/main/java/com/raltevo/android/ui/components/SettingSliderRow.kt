/*
 * Draws a full-width column with a header row and a Material 3 slider under it. The header puts
 * the label at the start and the formatted value at the end. The slider is controlled: it shows
 * the `value` it is given and reports drags through `onValueChange`. The caller must store each
 * reported value and recompose, or the thumb and the value text stay where they were.
 */
package com.raltevo.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.raltevo.android.ui.theme.DesignColors

/**
 * A labelled slider; valueLabel formats the current value shown beside the label.
 */
@Composable
fun SettingSliderRow(
    label: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    valueLabel: (Float) -> String
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // SpaceBetween pins the label to the start and the value text to the end, whatever their
        // lengths.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Formats the same `value` the slider shows, so this text changes only when the caller
            // feeds back a new value.
            Text(valueLabel(value), fontSize = 12.sp, color = DesignColors.NeonCyan)
        }
        // No `steps` argument is passed, so the slider is continuous and reports fractional
        // floats; any rounding is left to the callback.
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = valueRange,
            colors = SliderDefaults.colors(thumbColor = DesignColors.NeonCyan, activeTrackColor = DesignColors.NeonPurple)
        )
    }
}
