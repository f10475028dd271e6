/*
 * Effect body that keeps three permission flags in sync with the system. It registers a lifecycle
 * observer that re-reads overlay, microphone and notification permission each time the owner
 * resumes. It returns a disposal that unregisters that observer, so each run of the effect
 * attaches exactly one observer and removes it on dispose.
 */
package com.raltevo.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class TranslatorScreenLifecycleEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val activity: MainActivity,
    private val overlayGranted: MutableState<Boolean>,
    private val micGranted: MutableState<Boolean>,
    private val notificationsGranted: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
            // Permissions may change in system settings, so re-read them on every resume.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    overlayGranted.value = Settings.canDrawOverlays(activity)
                    micGranted.value =
                        activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                    // Below Android 13 notifications need no runtime grant, so the flag is simply
                    // true there.
                    notificationsGranted.value =
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                }
            }
            // A newly added observer is brought up to the lifecycle's current state, so if the
            // owner is already resumed it receives ON_RESUME at once and the flags are filled in
            // immediately.
            lifecycleOwner.lifecycle.addObserver(observer)
            return object : DisposableEffectResult {
                override fun dispose() {
                    // Unregistering on dispose stops the observer from writing to these state
                    // objects after the effect has left composition.
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
            }
    }
}
