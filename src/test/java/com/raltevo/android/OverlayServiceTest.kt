/*
 * Starts `TranslatorOverlayService` from the intent `TranslatorOverlayService.launch` sends, with
 * settings and an overlay anchor stored beforehand. The tests find the overlay windows through
 * Robolectric's window manager shadow and drive them with raw touch events and quick-settings
 * taps. They check the shown text against the runtime monitor, the stored settings and anchor, and
 * text-to-speech output. `StandInServer` handles the network side; teardown destroys the service
 * before closing the server.
 */
package com.raltevo.android

import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.raltevo.android.model.OverlayAnchorState
import com.raltevo.android.model.OverlayUiVariant
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.service.TranslatorOverlayService
import com.raltevo.android.standin.StandInServer
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The service as Android starts it from the intent the app's own launch helper sends. */
@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private lateinit var server: StandInServer
    /**
     * Stays null until `startService` runs, so teardown uses a safe call.
     */
    private var service: ServiceController<TranslatorOverlayService>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() {
        server = StandInServer(SONIOX_KEY, GEMINI_KEY)
    }

    @After
    fun stop() {
        service?.destroy()
        server.close()
    }

    private fun startService(settings: TranslatorSettings, anchor: OverlayAnchorState = OverlayAnchorState()) {
        storeSettings(settings, anchor)
        // `launch` only records a started-service intent in Robolectric. The controller is then
        // built from that exact intent, and `startCommand(0, 1)` delivers it as start id 1.
        TranslatorOverlayService.launch(app)
        service = Robolectric.buildService(TranslatorOverlayService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // Returns once the runtime monitor reports translation as active.
        waitFor("translation running") { container().runtimeMonitor.state.value.translationActive }
    }

    /**
     * Every view currently added through the service's `WindowManager`, taken from the shadow.
     */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service!!.get().getSystemService(WindowManager::class.java)).views

    /**
     * The first window with a text that contains `containing`; it throws if there is none.
     */
    private fun window(containing: String) = windows().first { view -> view.texts().any { containing in it } }

    /**
     * The bubble is the only window whose root is itself a `TextView`; `single()` fails if there
     * are none or several.
     */
    private fun bubble() = windows().filterIsInstance<TextView>().single()

    /**
     * Depth-first search for a `TextView` whose text equals `label` exactly; the first match in
     * child order wins.
     */
    private fun View.find(label: String): View? = when {
        this is TextView && text.toString() == label -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(label) }
        else -> null
    }

    /**
     * The click goes to the label's parent, and the window is found by its "UI " status text.
     */
    private fun tapInQuickSettings(label: String) {
        (window("UI ").find(label)!!.parent as View).performClick()
    }

    /**
     * Down time and event time are both "now" and the meta state is 0; one event is dispatched per
     * call.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun showsTheOverlayWhileRunningAndTheStopIntentRemovesIt() {
        startService(TranslatorSettings(sonioxApiKey = SONIOX_KEY))
        assertTrue(container().runtimeMonitor.state.value.serviceRunning)
        // While running there are two overlay windows, one of them showing the idle "Listening for
        // speech..." text.
        assertEquals(2, windows().size)
        window("Listening for speech...")

        // The stop intent is delivered as start id 2. It must remove every window and clear both
        // the running flag and the translation flag.
        service!!.withIntent(TranslatorOverlayService.stopIntent(app)).startCommand(0, 2)
        assertTrue(windows().isEmpty())
        assertFalse(container().runtimeMonitor.state.value.serviceRunning)
        assertFalse(container().runtimeMonitor.state.value.translationActive)
    }

    @Test
    fun micSpeechBecomesATranscriptRowThatQuickSettingsClears() {
        // The feed is installed before the service starts but opened only after translation runs,
        // so speech never arrives before the session exists.
        val feed = MicFeed(listOf(400)).install()
        startService(TranslatorSettings(sonioxApiKey = SONIOX_KEY, endpointDelayMs = 1000))
        feed.open = true
        waitFor("the final row") { container().runtimeMonitor.state.value.messageCount == 1 }
        waitFor("the row in the overlay") { windows().any { view -> view.texts().any { it.startsWith("vi:tone") } } }

        // A down and an up at the same point on the bubble count as a tap, which opens the
        // quick-settings window used next.
        touch(bubble(), MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(bubble(), MotionEvent.ACTION_UP, 10f, 10f)
        tapInQuickSettings("Clear")
        waitFor("the transcript cleared") { windows().any { view -> "Listening for speech..." in view.texts() } }
    }

    @Test
    fun quickSettingsStyleCycleAndTranslationToggleReachTheCore() {
        startService(TranslatorSettings(sonioxApiKey = SONIOX_KEY))
        touch(bubble(), MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(bubble(), MotionEvent.ACTION_UP, 10f, 10f)
        window("active  |  UI A")

        // Tapping "UI" moves from style A to B. Both the stored `uiVariant` and the status text
        // must show B.
        tapInQuickSettings("UI")
        waitFor("the next style stored and shown") { windows().any { view -> "active  |  UI B" in view.texts() } }
        assertEquals(OverlayUiVariant.B, storedSettings().uiVariant)

        // The translation toggle pauses the core. The status text shows "paused", and the
        // monitor's active flag goes false.
        tapInQuickSettings("Translation")
        waitFor("translation paused") { windows().any { view -> "paused  |  UI B" in view.texts() } }
        assertFalse(container().runtimeMonitor.state.value.translationActive)
    }

    @Test
    fun finalTranslationsAreSpokenOnlyWhileTheSettingIsOn() {
        // Two feed entries 4000 apart give two separate final rows, so the setting can be switched
        // off between them.
        val feed = MicFeed(listOf(400, 400), gapMs = 4000).install()
        startService(TranslatorSettings(sonioxApiKey = SONIOX_KEY, endpointDelayMs = 1000, speakTranslatedText = true))
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The engine's init callback is fired by hand with SUCCESS before any audio flows.
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        feed.open = true
        waitFor("the first translation spoken") { speech.spokenTextList.isNotEmpty() }
        assertTrue(speech.spokenTextList.single().startsWith("vi:tone"))
        assertEquals("vi", speech.currentLanguage.language)

        // Speaking is switched off through stored settings before the second row. The spoken list
        // must still hold only the first translation after that row arrives.
        storeSettings(storedSettings().copy(speakTranslatedText = false))
        waitFor("the second final row") { container().runtimeMonitor.state.value.messageCount == 2 }
        assertEquals(1, speech.spokenTextList.size)
    }

    @Test
    fun aBubbleDragStoresTheNewAnchor() {
        // Starts with the transcript hidden, and the anchor is read before the drag for
        // comparison.
        startService(TranslatorSettings(sonioxApiKey = SONIOX_KEY), OverlayAnchorState(transcriptVisible = false))
        val before = anchor()
        // A drag from (100, 100) to (60, 180) moves the bubble 40 px left and 80 px down in touch
        // terms.
        touch(bubble(), MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(bubble(), MotionEvent.ACTION_MOVE, 60f, 180f)
        touch(bubble(), MotionEvent.ACTION_UP, 60f, 180f)
        val params = bubble().layoutParams as WindowManager.LayoutParams
        // Waits until the stored `bubbleY` equals the window's y. Then y must differ from its
        // value before the drag, and the stored x must equal the window's x.
        waitFor("the anchor stored") { anchor().bubbleY == params.y }
        val after = anchor()
        assertNotEquals(before.bubbleY, after.bubbleY)
        assertEquals(params.x, after.bubbleX)
    }

    @Test
    fun aLongPressHidesThePanelAndAResizeOfTheShownPanelIsStored() {
        startService(TranslatorSettings(sonioxApiKey = SONIOX_KEY))
        // The resize handle is found by its label inside the transcript panel. The panel's layout
        // params come from the handle's root view.
        val resize = window("Listening for speech...").find("\u231F")!!
        val panel = resize.rootView.layoutParams as WindowManager.LayoutParams
        // A drag of (-30, 40) from the handle's origin resizes the panel. The stored width and
        // height must then equal the panel window's layout params.
        touch(resize, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(resize, MotionEvent.ACTION_MOVE, -30f, 40f)
        touch(resize, MotionEvent.ACTION_UP, -30f, 40f)
        waitFor("the panel size stored") { anchor().panelHeightPx == panel.height }
        assertEquals(panel.width, anchor().panelWidthPx)

        touch(bubble(), MotionEvent.ACTION_DOWN, 10f, 10f)
        // Idling the main looper for the long-press timeout plus 100 ms between down and up makes
        // this a long press rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        touch(bubble(), MotionEvent.ACTION_UP, 10f, 10f)
        // After the long press only one window, the bubble, remains, and the stored anchor records
        // the transcript as hidden.
        waitFor("the panel hidden") { windows().size == 1 }
        assertFalse(anchor().transcriptVisible)
    }

    /**
     * Blocks until `anchorFlow` emits, and returns its first value.
     */
    private fun anchor() = runBlocking { container().settingsRepository.anchorFlow.first() }
}
