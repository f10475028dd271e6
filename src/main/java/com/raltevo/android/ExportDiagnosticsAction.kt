/*
 * Callback that runs the diagnostics export in a coroutine on the given scope and, once export()
 * returns a file, shows its absolute path in a long toast.
 */
package com.raltevo.android

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExportDiagnosticsAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val file = container.diagnosticsExporter.export()
            // The toast only appears after export returns; if export throws, the coroutine ends
            // without showing one.
            Toast.makeText(activity, "Diagnostics saved to ${file.absolutePath}", Toast.LENGTH_LONG).show()
        }
    }
}
