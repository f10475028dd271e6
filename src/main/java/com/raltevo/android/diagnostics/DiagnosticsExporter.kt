package com.raltevo.android.diagnostics

import android.content.Context
import com.raltevo.android.data.SettingsRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Writes the current settings and runtime state to a text file in the app's files directory.
 * API keys are written only as set or not set.
 */
class DiagnosticsExporter(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val runtimeMonitor: RuntimeMonitor,
) {
    suspend fun export(): File {
        val settings = settingsRepository.settingsFlow.first()
        val state = runtimeMonitor.state.value
        val file = File(context.filesDir, "diagnostics-${System.currentTimeMillis()}.txt")
        withContext(Dispatchers.IO) {
            file.writeText(
                buildString {
                    appendLine("settings=" + settings.copy(
                        sonioxApiKey = if (settings.sonioxApiKey.isBlank()) "" else "<set>",
                        geminiApiKey = if (settings.geminiApiKey.isBlank()) "" else "<set>",
                    ))
                    appendLine("state=$state")
                    state.recentErrors.forEach { appendLine("error=$it") }
                },
            )
        }
        runtimeMonitor.setLastExportPath(file.absolutePath)
        return file
    }
}
