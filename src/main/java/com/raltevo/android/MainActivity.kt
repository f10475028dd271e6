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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.raltevo.android.diagnostics.DiagnosticsState
import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.service.TranslatorOverlayService
import com.raltevo.android.translation.ApiKeyTestResult
import com.raltevo.android.ui.components.ApiKeyStatus
import com.raltevo.android.ui.screens.MainScreen
import com.raltevo.android.ui.screens.PermissionState
import com.raltevo.android.ui.theme.BubbleTranslatorTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var mediaProjectionManager: MediaProjectionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContent because the projection launcher's callback path reads it through
        // createProjectionIntent.
        mediaProjectionManager = getSystemService(MediaProjectionManager::class.java)
        handleDebugAutomation(intent)

        setContent {
            // Survives recreation such as rotation, but is not written to settings, so a new
            // process starts in light mode.
            var isDarkMode by rememberSaveable { mutableStateOf(false) }
            BubbleTranslatorTheme(darkTheme = isDarkMode) {
                TranslatorScreen(
                    isDarkMode = isDarkMode,
                    onToggleDarkMode = { isDarkMode = !isDarkMode },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent() so later reads see the newest Intent, not the one that first created
        // the activity.
        setIntent(intent)
        handleDebugAutomation(intent)
    }

    @Composable
    private fun TranslatorScreen(
        isDarkMode: Boolean,
        onToggleDarkMode: () -> Unit,
    ) {
        val container = appContainer()
        // The default settings appear until the repository emits its first value.
        val settings by container.settingsRepository.settingsFlow.collectAsStateWithLifecycle(
            initialValue = TranslatorSettings(),
        )
        val diagnostics by container.runtimeMonitor.state.collectAsStateWithLifecycle(
            initialValue = DiagnosticsState(),
        )
        val scope = rememberCoroutineScope()
        val canOverlay = remember { mutableStateOf(Settings.canDrawOverlays(this)) }
        val hasMicPermission = remember {
            mutableStateOf(
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
            )
        }
        val hasNotificationPermission = remember {
            mutableStateOf(
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
            )
        }

        val currentProvider = settings.translationProvider
        val currentKey = when (currentProvider) {
            com.raltevo.android.model.TranslationProvider.SONIOX -> settings.sonioxApiKey
            com.raltevo.android.model.TranslationProvider.GEMINI -> settings.geminiApiKey
        }
        // Keyed on provider and stored key, so switching provider or a new stored value resets the
        // field and drops any unsaved typing. While settings still hold their initial defaults,
        // the field shows the default key, then resets once the real one arrives.
        val apiKeyInput = remember(currentProvider, currentKey) { mutableStateOf(currentKey) }
        val geminiModelInput = remember(settings.geminiModelId) { mutableStateOf(settings.geminiModelId) }
        val apiKeyStatus = remember { mutableStateOf(ApiKeyStatus.IDLE) }
        val apiKeyMessage = remember { mutableStateOf("") }

        val lifecycleOwner = LocalLifecycleOwner.current

        // Refresh permission state whenever the screen comes back to the foreground.
        DisposableEffect(lifecycleOwner) {
            // Overlay access is granted on a system settings page that returns no result, so the
            // only way to see the change is to re-read every permission on resume.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    canOverlay.value = Settings.canDrawOverlays(this@MainActivity)
                    hasMicPermission.value =
                        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    hasNotificationPermission.value =
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer keeps a replaced lifecycle owner from firing stale callbacks
            // into this composition.
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        fun runApiKeyCheck(saveOnSuccess: Boolean) {
            val trimmed = apiKeyInput.value.trim()
            // The provider is read when the button is pressed and captured by the coroutine. A
            // test that finishes after the user switches provider still writes to the provider it
            // started with.
            val provider = settings.translationProvider
            if (trimmed.isBlank()) {
                if (saveOnSuccess) {
                    scope.launch {
                        container.settingsRepository.updateSettings { current ->
                            when (provider) {
                                TranslationProvider.SONIOX -> current.copy(sonioxApiKey = "")
                                TranslationProvider.GEMINI -> current.copy(
                                    geminiApiKey = "",
                                    geminiModelId = geminiModelInput.value.trim(),
                                )
                            }
                        }
                    }
                    // A blank save skips the test and reports SAVED right away, before the
                    // launched write has finished.
                    apiKeyStatus.value = ApiKeyStatus.SAVED
                    apiKeyMessage.value = "Saved empty API key."
                } else {
                    apiKeyStatus.value = ApiKeyStatus.ERROR
                    apiKeyMessage.value = "Enter an API key before testing."
                }
                return
            }
            // Runs in the composition's scope, so leaving this screen cancels a test in progress
            // and nothing is saved.
            scope.launch {
                apiKeyStatus.value = ApiKeyStatus.TESTING
                apiKeyMessage.value = "Testing ${provider.label} API key..."
                val result = when (provider) {
                    TranslationProvider.SONIOX -> container.sonioxApiTester.test(trimmed)
                    TranslationProvider.GEMINI -> container.geminiApiTester.test(
                        trimmed,
                        geminiModelInput.value.trim(),
                    )
                }
                when (result) {
                    ApiKeyTestResult.Success -> {
                        // A test-only run never persists anything, even on success.
                        if (!saveOnSuccess) {
                            apiKeyStatus.value = ApiKeyStatus.SUCCESS
                            apiKeyMessage.value = "API key validated successfully."
                        } else {
                            container.settingsRepository.updateSettings { current ->
                                when (provider) {
                                    TranslationProvider.SONIOX -> current.copy(sonioxApiKey = trimmed)
                                    TranslationProvider.GEMINI -> current.copy(
                                        geminiApiKey = trimmed,
                                        geminiModelId = geminiModelInput.value.trim(),
                                    )
                                }
                            }
                            apiKeyStatus.value = ApiKeyStatus.SAVED
                            apiKeyMessage.value = "API key saved and verified."
                        }
                    }
                    is ApiKeyTestResult.Failure -> {
                        apiKeyStatus.value = ApiKeyStatus.ERROR
                        // The failure message comes from the tester and is shown as is.
                        apiKeyMessage.value = result.message
                    }
                }
            }
        }

        val microphonePermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
        ) { granted -> hasMicPermission.value = granted }

        val notificationPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
        ) { granted -> hasNotificationPermission.value = granted }

        val projectionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartActivityForResult(),
        ) { result: ActivityResult ->
            val resultData = result.data
            // The projection can start only with RESULT_OK and a non-null data Intent. Otherwise
            // the service starts mic-only if mic capture is enabled, and does not start at all if
            // it is not.
            if (result.resultCode == Activity.RESULT_OK && resultData != null) {
                TranslatorOverlayService.launch(this, result.resultCode, resultData)
            } else {
                val message = if (settings.micCaptureEnabled) {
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

        MainScreen(
            settings = settings,
            diagnostics = diagnostics,
            permissionState = PermissionState(
                canOverlay = canOverlay.value,
                hasMicPermission = hasMicPermission.value,
                hasNotificationPermission = hasNotificationPermission.value,
            ),
            apiKeyInput = apiKeyInput.value,
            geminiModelInput = geminiModelInput.value,
            apiKeyStatus = apiKeyStatus.value,
            apiKeyMessage = apiKeyMessage.value,
            isOverlayRunning = diagnostics.serviceRunning,
            isDarkMode = isDarkMode,
            onToggleDarkMode = onToggleDarkMode,
            onUpdateSettings = { updated ->
                scope.launch { container.settingsRepository.updateSettings { updated } }
            },
            onApiKeyChange = {
                apiKeyInput.value = it
                apiKeyStatus.value = ApiKeyStatus.IDLE
                apiKeyMessage.value = ""
            },
            onGeminiModelChange = {
                geminiModelInput.value = it
                apiKeyStatus.value = ApiKeyStatus.IDLE
                apiKeyMessage.value = ""
            },
            onTestApiKey = { runApiKeyCheck(false) },
            onSaveApiKey = { runApiKeyCheck(true) },
            onRequestPermission = { type ->
                when (type) {
                    "overlay" -> openOverlaySettings()
                    "microphone" -> microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    "notification" -> {
                        // The runtime request exists only from API 33; on older versions this
                        // branch does nothing, which matches the state already reporting granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }
            },
            onStartOverlay = {
                projectionLauncher.launch(createProjectionIntent())
            },
            onStopOverlay = {
                startService(TranslatorOverlayService.stopIntent(this))
            },
            onSetOverlayEnabled = {
                scope.launch {
                    container.settingsRepository.toggleOverlay()
                }
            },
        )
    }

    private fun openOverlaySettings() {
        startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName"),
            ),
        )
    }

    private fun createProjectionIntent(): Intent {
        // From API 34 the config asks for the whole default display, instead of letting the user
        // choose between a single app and the full screen.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mediaProjectionManager.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay(),
            )
        } else {
            mediaProjectionManager.createScreenCaptureIntent()
        }
    }

    private fun handleDebugAutomation(intent: Intent?) {
    }

    private suspend fun applyDebugSettingsOverride(container: AppContainer, intent: Intent) {
        val providerCode = intent.getStringExtra(EXTRA_DEBUG_PROVIDER)
        val sonioxApiKey = intent.getStringExtra(EXTRA_DEBUG_API_KEY).orEmpty().trim()
        val geminiModelId = intent.getStringExtra(EXTRA_DEBUG_MODEL_ID).orEmpty().trim()
        // Kept as null when the extra is absent, so the stored value survives; the default only
        // applies if the extra is present but not a Boolean.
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

        // If no extras are present, nothing is written and nothing is logged.
        val hasOverrides = providerCode != null ||
            sonioxApiKey.isNotBlank() ||
            geminiModelId.isNotBlank() ||
            micCaptureEnabled != null ||
            playbackCaptureEnabled != null
        if (!hasOverrides) return

        // Any override also sets the provider to whatever fromCode returns, even when no provider
        // code was sent.
        val provider = TranslationProvider.fromCode(providerCode)
        container.settingsRepository.updateSettings { current ->
            current.copy(
                translationProvider = provider,
                sonioxApiKey = if (sonioxApiKey.isBlank()) current.sonioxApiKey else sonioxApiKey,
                geminiModelId = if (geminiModelId.isBlank()) current.geminiModelId else geminiModelId,
                micCaptureEnabled = micCaptureEnabled ?: current.micCaptureEnabled,
                playbackCaptureEnabled = playbackCaptureEnabled ?: current.playbackCaptureEnabled,
            )
        }
        Log.i(DEBUG_TAG, "debug settings override applied for provider=${provider.code}")
    }

    companion object {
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
