/*
 * Builds one set of app services from a Context, handing the same settings repository and runtime
 * monitor to the diagnostics exporter.
 */
package com.raltevo.android

import android.content.Context
import com.raltevo.android.data.SettingsRepository
import com.raltevo.android.diagnostics.DiagnosticsExporter
import com.raltevo.android.diagnostics.RuntimeMonitor
import com.raltevo.android.translation.GeminiApiTester
import com.raltevo.android.translation.SonioxApiTester
import com.raltevo.android.translation.TranslationEngineFactory

class AppContainer(context: Context) {
    val settingsRepository = SettingsRepository(context)
    val runtimeMonitor = RuntimeMonitor()
    /**
     * Properties initialize in declaration order, so this must stay below the two values it
     * receives, or it would get nulls.
     */
    val diagnosticsExporter = DiagnosticsExporter(
        context = context,
        settingsRepository = settingsRepository,
        runtimeMonitor = runtimeMonitor
    )
    val sonioxApiTester = SonioxApiTester()
    val geminiApiTester = GeminiApiTester()
    val translationEngineFactory = TranslationEngineFactory()
}
