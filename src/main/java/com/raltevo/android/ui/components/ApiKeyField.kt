package com.raltevo.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltevo.android.ui.theme.DesignColors

/**
 * Key field with Test and Save; the status message below takes its colour from status.
 */
@Composable
fun ApiKeyField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    status: ApiKeyStatus,
    statusMessage: String,
    onTest: () -> Unit,
    onSave: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = { Text(placeholder) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onTest, enabled = status != ApiKeyStatus.TESTING) { Text("Test") }
            Button(
                onClick = onSave,
                enabled = status != ApiKeyStatus.TESTING,
                colors = ButtonDefaults.buttonColors(containerColor = DesignColors.NeonPurple)
            ) { Text("Save") }
        }
        if (statusMessage.isNotBlank()) {
            val color = when (status) {
                ApiKeyStatus.SUCCESS, ApiKeyStatus.SAVED -> DesignColors.NeonMint
                ApiKeyStatus.ERROR -> MaterialTheme.colorScheme.error
                ApiKeyStatus.IDLE, ApiKeyStatus.TESTING -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(statusMessage, fontSize = 12.sp, color = color)
        }
    }
}
