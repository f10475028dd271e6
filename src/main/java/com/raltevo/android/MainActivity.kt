/*
 * Hosts the translator's Compose screen, which reads settings and diagnostics from the app
 * container and tracks overlay, microphone and notification permissions in local state. User
 * actions on MainScreen are handed to action objects, which get the activity, scope, container and
 * shared state holders. Starting capture goes through a screen-capture consent result that
 * launches TranslatorOverlayService with or without a projection token. Intents carrying a debug
 * action extra are handled on both creation and new intents, and they can write settings
 * overrides. runApiKeyCheck tests a drafted key against the selected provider and, in its forced
 * mode, saves it.
 */
package com.raltevo.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.raltevo.android.diagnostics.DiagnosticsState
import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.model.activeApiKey
import com.raltevo.android.service.TranslatorOverlayService
import com.raltevo.android.translation.ApiKeyTestResult
import com.raltevo.android.ui.components.ApiKeyStatus
import com.raltevo.android.ui.screens.MainScreen
import com.raltevo.android.ui.screens.PermissionState
import com.raltevo.android.ui.theme.BubbleTranslatorTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so createProjectionIntent is only safe to call once
     * onCreate has run.
     */
    private lateinit var mediaProjectionManager: MediaProjectionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaProjectionManager = getSystemService(MediaProjectionManager::class.java)
        // Handles the launch intent here, and onNewIntent handles intents delivered to an already
        // running activity.
        handleDebugAutomation(intent)

        setContent {
            // The same state object feeds the theme and is passed to MainActivityContent, so a
            // change made there recolors the whole tree.
            val isDarkMode = rememberSaveable { DarkModeStateFactory() }
            BubbleTranslatorTheme(darkTheme = isDarkMode.value) {
                MainActivityContent(this, isDarkMode)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent)
        handleDebugAutomation(intent)
    }

    @Composable
    internal fun TranslatorScreen(
        isDarkMode: Boolean,
        onToggleTheme: () -> Unit,
    ) {
        val container = appContainer()
        // Kept as a State as well as delegated, because the action objects read its value when
        // they run rather than the value at composition.
        val settingsState = container.settingsRepository.settingsFlow.collectAsStateWithLifecycle(
            initialValue = TranslatorSettings(),
        )
        val settings by settingsState
        val diagnostics by container.runtimeMonitor.state.collectAsStateWithLifecycle(
            initialValue = DiagnosticsState(),
        )
        val scope = rememberCoroutineScope()
        // Remembered without keys, so it changes only through the lifecycle effect or the
        // permission launcher callbacks.
        val canOverlay = remember { mutableStateOf(Settings.canDrawOverlays(this)) }
        val hasMicPermission = remember {
            mutableStateOf(
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
            )
        }
        val hasNotificationPermission = remember {
            // Below API 33 (TIRAMISU) there is no runtime notification permission to ask for, so
            // the check counts as granted.
            mutableStateOf(
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
            )
        }

        val currentProvider = settings.translationProvider
        // Exhaustive over both providers; adding a provider needs a branch here and in
        // runApiKeyCheck.
        val currentKey = when (currentProvider) {
            TranslationProvider.SONIOX -> settings.sonioxApiKey
            TranslationProvider.GEMINI -> settings.geminiApiKey
        }
        // Keyed on provider and stored key, so switching provider or saving a new key resets the
        // draft and drops unsaved edits; for example, typing a draft under SONIOX and then
        // switching to GEMINI shows geminiApiKey.
        val apiKeyInput = remember(currentProvider, currentKey) { mutableStateOf(currentKey) }
        // Resets to the stored model id whenever that setting changes.
        val geminiModelInput = remember(settings.geminiModelId) { mutableStateOf(settings.geminiModelId) }
        // Not keyed, so the last test status and message remain after a provider switch until a
        // draft handler or a check changes them.
        val apiKeyStatus = remember { mutableStateOf(ApiKeyStatus.IDLE) }
        val apiKeyMessage = remember { mutableStateOf("") }

        val lifecycleOwner = LocalLifecycleOwner.current

        // Refresh permission state whenever the screen comes back to the foreground.
        DisposableEffect(
            lifecycleOwner,
            TranslatorScreenLifecycleEffect(lifecycleOwner, this, canOverlay, hasMicPermission, hasNotificationPermission),
        )

        val microphonePermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = MicPermissionResultHandler(hasMicPermission),
        )

        val notificationPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = NotificationPermissionCallback(hasNotificationPermission),
        )

        val projectionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartActivityForResult(),
        ) { result: ActivityResult ->
            val resultData = result.data
            // Only an OK result with data carries the projection token the service needs for
            // playback capture.
            if (result.resultCode == Activity.RESULT_OK && resultData != null) {
                TranslatorOverlayService.launch(this, result.resultCode, resultData)
            } else {
                // settings is a delegate over settingsState, so this reads the value current when
                // the result arrives, not the value from composition.
                val message = if (settings.micCaptureEnabled) {
                    // Starts the service without a projection token; when the mic is off, nothing
                    // is started and only the message is shown.
                    TranslatorOverlayService.launch(this)
                    "Playback capture canceled. Started mic-only."
                } else {
                    "Playback capture is required when microphone is off."
                }
                Toast.makeText(
                    this,
                    message,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }

        // Permission flags are copied into a PermissionState on each recomposition, while
        // StartOverlayAction gets the mutable holders and settingsState, so it can check them when
        // the button is pressed.
        MainScreen(
            settings = settings,
            diagnostics = diagnostics,
            permissions = PermissionState(
                overlay = canOverlay.value,
                microphone = hasMicPermission.value,
                notification = hasNotificationPermission.value,
            ),
            apiKeyDraft = apiKeyInput.value,
            geminiModelDraft = geminiModelInput.value,
            apiKeyStatus = apiKeyStatus.value,
            apiKeyStatusMessage = apiKeyMessage.value,
            serviceRunning = diagnostics.serviceRunning,
            isDarkMode = isDarkMode,
            onToggleDarkMode = onToggleTheme,
            onSettingsChanged = UpdateSettingsAction(scope, container),
            onApiKeyChanged = ApiKeyDraftChangeHandler(apiKeyInput, apiKeyStatus, apiKeyMessage),
            onGeminiModelChanged = GeminiModelChangeHandler(geminiModelInput, apiKeyStatus, apiKeyMessage),
            onApiKeyTest = ApiKeyCheckAction(
                scope, apiKeyInput, settingsState, container, geminiModelInput, apiKeyStatus, apiKeyMessage,
            ),
            onApiKeySave = ApiKeyForceCheckAction(
                scope, apiKeyInput, settingsState, container, geminiModelInput, apiKeyStatus, apiKeyMessage,
            ),
            onRequestPermission = { type ->
                when (type) {
                    "overlay" -> openOverlaySettings()
                    "microphone" -> microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    "notification" -> {
                        // On older versions the tap does nothing, because the permission was
                        // already counted as granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }
            },
            onStart = StartOverlayAction(
                activity = this,
                activeApiKey = settings.activeApiKey(),
                settings = settingsState,
                overlayGranted = canOverlay,
                micGranted = hasMicPermission,
                notificationsGranted = hasNotificationPermission,
                requestMicPermission = microphonePermissionLauncher,
                requestNotifications = notificationPermissionLauncher,
                projectionLauncher = projectionLauncher,
            ),
            onStop = {
                startService(TranslatorOverlayService.stopIntent(this))
            },
            onExportDiagnostics = ExportDiagnosticsAction(scope, container, this),
        )
    }

    /**
     * The result is not returned here; the lifecycle effect rechecks canDrawOverlays when the user
     * comes back.
     */
    internal fun openOverlaySettings() {
        startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName"),
            ),
        )
    }

    internal fun createProjectionIntent(): Intent {
        // On API 34 and above the request is built with a configuration for the default display.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mediaProjectionManager.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay(),
            )
        } else {
            mediaProjectionManager.createScreenCaptureIntent()
        }
    }

    private fun handleDebugAutomation(intent: Intent?) {
        // Intents without the action extra return early, so a normal launch does no debug work.
        val action = intent?.getStringExtra(EXTRA_DEBUG_ACTION) ?: return
        // Runs in lifecycleScope, so it starts after onCreate returns and is cancelled if the
        // activity is destroyed.
        lifecycleScope.launch { handleDebugAutomation(action, intent, appContainer()) }
    }

    internal suspend fun applyDebugSettingsOverride(container: AppContainer, intent: Intent) {
        val providerCode = intent.getStringExtra(EXTRA_DEBUG_PROVIDER)
        // Missing and whitespace-only values both end up blank, and blank counts as no override.
        val apiKey = intent.getStringExtra(EXTRA_DEBUG_API_KEY).orEmpty().trim()
        val geminiModelId = intent.getStringExtra(EXTRA_DEBUG_MODEL_ID).orEmpty().trim()
        // hasExtra separates absent from false; the default passed to getBooleanExtra applies only
        // when the extra exists with a non-boolean type.
        val micCaptureEnabled = if (intent.hasExtra(EXTRA_DEBUG_MIC_CAPTURE)) {
            intent.getBooleanExtra(EXTRA_DEBUG_MIC_CAPTURE, true)
        } else {
            null
        }
        val playbackCaptureEnabled = if (intent.hasExtra(EXTRA_DEBUG_PLAYBACK_CAPTURE)) {
            intent.getBooleanExtra(EXTRA_DEBUG_PLAYBACK_CAPTURE, false)
        } else {
            null
        }

        // Any single extra is enough, so a provider code alone still triggers a write with a blank
        // key and model.
        val hasOverrides = providerCode != null ||
            apiKey.isNotBlank() ||
            geminiModelId.isNotBlank() ||
            micCaptureEnabled != null ||
            playbackCaptureEnabled != null
        if (!hasOverrides) return

        // providerCode can be null here when only other extras were given, and that null goes to
        // fromCode.
        val provider = TranslationProvider.fromCode(providerCode)
        container.settingsRepository.updateSettings(
            DebugSettingsOverride(provider, apiKey, micCaptureEnabled, playbackCaptureEnabled, geminiModelId),
        )
        // Logs only the provider code, so the key from the extras does not appear in the log.
        Log.i(DEBUG_TAG, "debug settings override applied for provider=${provider.code}")
    }

    companion object {
        /**
         * Intent extra names read by the debug handling and by applyDebugSettingsOverride.
         */
        private const val EXTRA_DEBUG_ACTION = "debug_action"
        private const val EXTRA_DEBUG_PROVIDER = "debug_provider"
        private const val EXTRA_DEBUG_API_KEY = "debug_api_key"
        private const val EXTRA_DEBUG_MODEL_ID = "debug_model_id"
        private const val EXTRA_DEBUG_MIC_CAPTURE = "debug_mic_capture"
        private const val EXTRA_DEBUG_PLAYBACK_CAPTURE = "debug_playback_capture"
        private const val DEBUG_ACTION_TEST_AND_SAVE = "test_and_save"
        private const val DEBUG_ACTION_START_SERVICE = "start_service"
        private const val DEBUG_ACTION_STOP_SERVICE = "stop_service"
        private const val DEBUG_TAG = "TranslatorDebugAutomation"
    }
}

/**
 * With forceFromControls false it only validates the draft; with true it saves on success and, for
 * a blank draft, saves an empty key without testing.
 */
internal fun runApiKeyCheck(
    scope: CoroutineScope,
    apiKeyDraft: MutableState<String>,
    settings: State<TranslatorSettings>,
    container: AppContainer,
    geminiModelDraft: MutableState<String>,
    apiKeyStatus: MutableState<ApiKeyStatus>,
    apiKeyStatusMessage: MutableState<String>,
    forceFromControls: Boolean,
) {
    val trimmed = apiKeyDraft.value.trim()
    val provider = settings.value.translationProvider
    // A blank draft never reaches a provider tester.
    if (trimmed.isBlank()) {
        if (forceFromControls) {
            // The clear is written in a coroutine, while SAVED is set right away without waiting
            // for the write.
            scope.launch {
                container.settingsRepository.updateSettings(ClearApiKeyUpdate(provider, geminiModelDraft))
            }
            apiKeyStatus.value = ApiKeyStatus.SAVED
            apiKeyStatusMessage.value = "Saved empty API key."
        } else {
            apiKeyStatus.value = ApiKeyStatus.ERROR
            apiKeyStatusMessage.value = "Enter an API key before testing."
        }
        return
    }
    // Status changes run inside the coroutine, so TESTING is shown until the tester returns.
    scope.launch {
        apiKeyStatus.value = ApiKeyStatus.TESTING
        apiKeyStatusMessage.value = "Testing ${provider.label} API key..."
        // provider was read before launch, so switching provider during a test does not change
        // which tester runs or where the key is saved.
        val result = when (provider) {
            TranslationProvider.SONIOX -> container.sonioxApiTester.test(trimmed)
            TranslationProvider.GEMINI -> container.geminiApiTester.test(
                trimmed,
                geminiModelDraft.value.trim(),
            )
        }
        when (result) {
            ApiKeyTestResult.Success -> {
                if (!forceFromControls) {
                    apiKeyStatus.value = ApiKeyStatus.SUCCESS
                    apiKeyStatusMessage.value = "API key validated successfully."
                } else {
                    // The settings write finishes before SAVED is shown, so the message appears
                    // only after the key has been stored.
                    container.settingsRepository.updateSettings(SaveApiKeyUpdate(provider, trimmed, geminiModelDraft))
                    apiKeyStatus.value = ApiKeyStatus.SAVED
                    apiKeyStatusMessage.value = "API key saved and verified."
                }
            }
            is ApiKeyTestResult.Failure -> {
                // On failure nothing is saved, even in forced mode, and the tester's message is
                // shown as is.
                apiKeyStatus.value = ApiKeyStatus.ERROR
                apiKeyStatusMessage.value = result.message
            }
        }
    }
}
