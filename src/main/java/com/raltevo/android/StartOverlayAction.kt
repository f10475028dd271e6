/*
 * Start button callback that walks a fixed chain of preconditions and acts on the first one not
 * met: a blank API key, overlay permission, microphone permission, notification permission on
 * Android 13 and later, or no capture source enabled. Each press performs at most one step, so
 * after granting a permission the user presses again to move on. Once all pass, it either starts
 * the overlay service directly for microphone-only capture or launches the screen-capture consent
 * intent when playback capture is on.
 */
package com.raltevo.android

import android.Manifest
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.service.TranslatorOverlayService

/**
 * activeApiKey is a plain String fixed when the action is built, while the State fields are read
 * fresh on each press.
 */
internal class StartOverlayAction(
    private val activity: MainActivity,
    private val activeApiKey: String,
    private val settings: State<TranslatorSettings>,
    private val overlayGranted: MutableState<Boolean>,
    private val micGranted: MutableState<Boolean>,
    private val notificationsGranted: MutableState<Boolean>,
    private val requestMicPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val requestNotifications: ManagedActivityResultLauncher<String, Boolean>,
    private val projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
            // The when stops at the first true branch: with a blank key and no overlay permission,
            // only the key toast shows.
            when {
                activeApiKey.isBlank() -> {
                    Toast.makeText(
                        activity,
                        "Save and validate a ${settings.value.translationProvider.label} API key first.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }

                !overlayGranted.value -> {
                    activity.openOverlaySettings()
                    Toast.makeText(activity, "Grant overlay permission first.", Toast.LENGTH_SHORT).show()
                }

                !micGranted.value -> {
                    // Only starts the request; the grant arrives later through the launcher's
                    // callback, not in this method.
                    requestMicPermission.launch(Manifest.permission.RECORD_AUDIO)
                }

                // Below API 33 this branch is skipped, because POST_NOTIFICATIONS is a runtime
                // permission only from Android 13.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsGranted.value -> {
                    requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                }

                !settings.value.micCaptureEnabled && !settings.value.playbackCaptureEnabled -> {
                    Toast.makeText(activity, "Enable microphone or playback capture first.", Toast.LENGTH_SHORT).show()
                }

                // Microphone capture must be on here, since the previous branch already caught
                // both sources being off.
                !settings.value.playbackCaptureEnabled -> {
                    TranslatorOverlayService.launch(activity)
                    Toast.makeText(activity, "Started mic-only. Turn on playback capture if you need app audio.", Toast.LENGTH_SHORT).show()
                }

                else -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        Toast.makeText(
                            activity,
                            "Choose Entire screen in the next system dialog for full-device translation.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    // Playback capture needs the user's consent through this intent; what happens
                    // after consent is left to the launcher's result callback.
                    projectionLauncher.launch(activity.createProjectionIntent())
                }
            }
        }
}
