/*
 * Drives `MainActivity` with Robolectric and Compose test APIs. Settings are stored before launch,
 * or while the screen is running, through `storeSettings`. The tests check the API key test and
 * save flow, the order in which the start button checks its requirements, the diagnostics export,
 * and the `debug_action` intents. Each test gets its own `StandInServer`, closed in `@After`.
 * Checks that depend on screen coroutines go through `waitFor`, because those coroutines run on
 * the main thread rather than on the Compose test clock.
 */
package com.raltevo.android

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.raltevo.android.model.DEFAULT_GEMINI_LIVE_MODEL_ID
import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.service.TranslatorOverlayService
import com.raltevo.android.standin.StandInServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    // The screen's coroutines run on the main thread as in the app, not on Compose's test dispatcher.
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() {
        server = StandInServer(SONIOX_KEY, GEMINI_KEY)
    }

    @After
    fun stopStandIns() = server.close()

    /**
     * Settings are stored before `ActivityScenario` launches the activity, so they are what the
     * activity first reads. Each `shownText` is then awaited in turn.
     */
    private fun launch(settings: TranslatorSettings, vararg shownText: String) {
        storeSettings(settings)
        ActivityScenario.launch(MainActivity::class.java)
        shownText.forEach { waitForText(it) }
    }

    /**
     * `onAllNodesWithText` matches whole text by default. The wait ends once at least one node
     * shows exactly this text.
     */
    private fun waitForText(text: String) =
        waitFor("\"$text\" on screen") { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Invokes the node's semantic click action directly instead of sending touch input.
     */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    private fun openSettingsTab() {
        // Matches the top bar's tab pills: clickable nodes with no Role whose bottom edge lies
        // above 60 px. Index 1 is the second pill, which leads to the screen titled "Admin &
        // Config".
        compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher("settings tab") {
            SemanticsActions.OnClick in it.config &&
                androidx.compose.ui.semantics.SemanticsProperties.Role !in it.config && it.boundsInRoot.bottom < 60f
        })[1].performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Admin & Config")
    }

    @Test
    fun testAndSaveTheKeyAgainstTheProvider() {
        launch(TranslatorSettings())
        openSettingsTab()
        // `onNode` needs exactly one match, so this assumes the settings tab shows a single
        // editable text field.
        val field = compose.onNode(hasSetTextAction())

        field.performTextInput("not-the-key")
        compose.onNodeWithText("Test").tap()
        waitForText("Invalid API key.")

        field.performTextClearance()
        field.performTextInput(SONIOX_KEY)
        compose.onNodeWithText("Test").tap()
        waitForText("API key validated successfully.")
        // A successful test does not store anything: the stored Soniox key is still empty until
        // Save is tapped.
        assertEquals("", storedSettings().sonioxApiKey)

        compose.onNodeWithText("Save").tap()
        waitForText("API key saved and verified.")
        assertEquals(SONIOX_KEY, storedSettings().sonioxApiKey)

        field.performTextClearance()
        // Saving an empty field is allowed. It gives its own message, and the stored key becomes
        // empty again.
        compose.onNodeWithText("Save").tap()
        waitForText("Saved empty API key.")
        waitFor("the key cleared") { storedSettings().sonioxApiKey.isEmpty() }
    }

    @Test
    fun startHandlesTheFirstUnmetRequirement() {
        launch(TranslatorSettings())
        compose.onNodeWithText("SERVICE").tap()
        // With default settings, tapping SERVICE only shows a toast asking for a Soniox key.
        assertEquals("Save and validate a Soniox API key first.", ShadowToast.getTextOfLatestToast())

        // Once Gemini is chosen with a key, the key requirement is met. The next tap then opens
        // the overlay permission screen and shows its toast instead.
        storeSettings(TranslatorSettings(translationProvider = TranslationProvider.GEMINI, geminiApiKey = GEMINI_KEY))
        waitForText("Provider: Gemini Live")
        compose.onNodeWithText("SERVICE").tap()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertEquals("Grant overlay permission first.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startWithEverythingGrantedAndMicOnlyStartsTheService() {
        // Overlay, microphone and notification permissions are all granted, so no requirement is
        // left to block the start.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        launch(TranslatorSettings(sonioxApiKey = SONIOX_KEY, micCaptureEnabled = true), "Provider: Soniox")
        waitFor("the key loaded") { storedSettings().sonioxApiKey == SONIOX_KEY }
        compose.onNodeWithText("SERVICE").tap()
        val started = shadowOf(app).nextStartedService
        assertEquals(TranslatorOverlayService::class.java.name, started.component?.className)
        // The service start is checked through the intent Robolectric recorded, and the toast text
        // must begin with "Started mic-only.".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Started mic-only."))
    }

    @Test
    fun copyLogWritesTheDiagnosticsFile() {
        // `languageA` is set to "ja" so the exported file has a known `languageA=ja` line to look
        // for.
        launch(TranslatorSettings(languageA = "ja"))
        openSettingsTab()
        compose.onNodeWithText("Copy Log").tap()
        // The export path shows up on the runtime monitor's state once the file is written; the
        // toast then names that same absolute path.
        waitFor("the export") { container().runtimeMonitor.state.value.lastExportPath != null }
        val file = File(container().runtimeMonitor.state.value.lastExportPath!!)
        assertTrue(file.readText().contains("languageA=ja"))
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Diagnostics saved to ${file.absolutePath}" }
    }

    @Test
    fun debugIntentsTestAndSaveStartAndStop() {
        storeSettings(TranslatorSettings())
        val testAndSave = Intent(app, MainActivity::class.java)
            .putExtra("debug_action", "test_and_save")
            .putExtra("debug_provider", "gemini")
            .putExtra("debug_api_key", GEMINI_KEY)
            .putExtra("debug_model_id", DEFAULT_GEMINI_LIVE_MODEL_ID)
        // `setup()` takes the activity through its start-up lifecycle with the test_and_save
        // intent. That alone should store the Gemini key and switch the provider to Gemini.
        val activity = Robolectric.buildActivity(MainActivity::class.java, testAndSave).setup()
        waitFor("the tested key stored") { storedSettings().geminiApiKey == GEMINI_KEY }
        assertEquals(TranslationProvider.GEMINI, storedSettings().translationProvider)

        // `newIntent` sends a second intent to the same activity. start_service stores the Soniox
        // key and provider, leaves the Gemini key from the step before, and starts the service.
        activity.newIntent(
            Intent(app, MainActivity::class.java)
                .putExtra("debug_action", "start_service")
                .putExtra("debug_provider", "soniox")
                .putExtra("debug_api_key", SONIOX_KEY)
                .putExtra("debug_playback_capture", false),
        )
        waitFor("the service started") { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(TranslatorOverlayService::class.java.name, started.component?.className)
        assertEquals(SONIOX_KEY, storedSettings().sonioxApiKey)
        assertEquals(GEMINI_KEY, storedSettings().geminiApiKey)
        assertEquals(TranslationProvider.SONIOX, storedSettings().translationProvider)

        // stop_service also goes through `startService`, with an intent whose action equals
        // `TranslatorOverlayService.stopIntent`.
        activity.newIntent(Intent(app, MainActivity::class.java).putExtra("debug_action", "stop_service"))
        waitFor("the stop intent") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(TranslatorOverlayService.stopIntent(app).action, shadowOf(app).nextStartedService.action)
    }
}
