/*
 * Draws one full-width row with a label and a Material 3 Switch, centred vertically. The switch is
 * controlled: it shows `checked` and hands each flip to `onCheckedChange`. Nothing here keeps
 * state, so a caller that does not store the new value leaves the switch where it was.
 */
package com.raltevo.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltevo.android.ui.theme.DesignColors

/**
 * A label with a switch; the switch shows checked and reports each flip, the caller stores it.
 */
@Composable
fun SettingToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The 2 dp of vertical padding spaces rows apart when several are stacked.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // `weight(1f)` gives the label all the width the switch does not use, so a long label
        // wraps instead of pushing the switch out of the row.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f)
        )
        // Only the checked track colour is overridden; every other switch colour stays at the
        // `SwitchDefaults` value.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = DesignColors.NeonPurple)
        )
    }
}
