package com.raltevo.android

import com.raltevo.android.model.DEFAULT_GEMINI_LIVE_MODEL_ID
import com.raltevo.android.model.MessageStatus
import com.raltevo.android.model.SessionConnectionState
import com.raltevo.android.model.TranslationProvider
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.service.TranslatorCore
import com.raltevo.android.standin.StandInServer
import com.raltevo.android.translation.ApiKeyTestResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TranslatorCore as the service builds it, against the Gemini Live stand-in. */
@RunWith(RobolectricTestRunner::class)
class GeminiLiveTranslationTest {
    private lateinit var server: StandInServer
    /**
     * Nullable because the tester test never starts a core, so teardown has to use a safe call.
     */
    private var core: TranslatorCore? = null

    @Before
    fun startStandIns() {
        server = StandInServer(SONIOX_KEY, GEMINI_KEY)
    }

    @After
    fun stop() {
        core?.destroy()
        server.close()
    }

    /**
     * 300 ms of silence ends a turn. `maxTurnMs` defaults to 3000 and is lowered only by the test
     * that needs a turn cut.
     */
    private fun gemini(apiKey: String = GEMINI_KEY, maxTurnMs: Int = 3000) = TranslatorSettings(
        translationProvider = TranslationProvider.GEMINI,
        geminiApiKey = apiKey,
        geminiSilenceDurationMs = 300,
        geminiMaxTurnDurationMs = maxTurnMs,
    )

    private fun start(settings: TranslatorSettings, feed: MicFeed) =
        startTranslatorCore(settings, feed).also { core = it }

    /** Starts translation and, once the session is set up, lets the mic speak. */
    private fun speak(settings: TranslatorSettings, feed: MicFeed): TranslatorCore {
        val core = start(settings, feed)
        waitFor("the setup") { "setup" in server.gemini.received }
        Thread.sleep(300)
        feed.open = true
        return core
    }

    private fun finals(core: TranslatorCore) = core.transcriptMessages.value.filter { it.status == MessageStatus.FINAL }

    @Test
    fun speechThenSilenceIsBracketedAndGivesProvisionalThenFinalRows() {
        // One 500-entry feed, which should give exactly one turn and so one final row.
        val core = speak(gemini(), MicFeed(listOf(500)))
        waitFor("a provisional row") { core.transcriptMessages.value.any { it.status == MessageStatus.PROVISIONAL } }
        waitFor("the final row") { finals(core).isNotEmpty() }
        val row = finals(core).single()
        assertTrue(row.originalText, row.originalText.matches(Regex("tone\\d+")))
        assertEquals("Vietnamese:${row.originalText}", row.translatedText)
        val received = server.gemini.received.toList()
        // The expected order is setup, then one activityStart, with activityEnd as the last
        // message.
        assertEquals(listOf("setup", "activityStart"), received.take(2))
        assertEquals("activityEnd", received.last())
        assertEquals(1, received.count { it == "activityStart" })
    }

    @Test
    fun aTurnLongerThanTheMaximumIsCutInTwo() {
        // With a 1000 ms maximum turn, a single 1700 entry is longer than one turn, so the core
        // must close it and open a second one. That gives two starts, two ends and two final rows.
        val core = speak(gemini(maxTurnMs = 1000), MicFeed(listOf(1700)))
        waitFor("two final rows") { finals(core).size == 2 }
        assertEquals(2, server.gemini.received.count { it == "activityStart" })
        assertEquals(2, server.gemini.received.count { it == "activityEnd" })
    }

    @Test
    fun aWrongKeyEndsTheSessionInError() {
        // An empty feed sends no speech, so the error must come from the key being rejected.
        start(gemini(apiKey = "not-the-key"), MicFeed(emptyList()))
        val monitor = container().runtimeMonitor
        waitFor("the session in ERROR") { monitor.state.value.micSession.connectionState == SessionConnectionState.ERROR }
        assertEquals(listOf("API key not valid. Please pass a valid API key."), monitor.state.value.recentErrors)
    }

    @Test
    fun theTesterTellsAWrongKeyFromAnUnknownModel() = runBlocking {
        val tester = container().geminiApiTester
        assertEquals(ApiKeyTestResult.Success, tester.test(GEMINI_KEY, DEFAULT_GEMINI_LIVE_MODEL_ID))
        assertEquals(
            ApiKeyTestResult.Failure("API key not valid. Please pass a valid API key."),
            tester.test("not-the-key", DEFAULT_GEMINI_LIVE_MODEL_ID),
        )
        assertEquals(
            ApiKeyTestResult.Failure("models/no-such-model is not found for API version v1beta."),
            tester.test(GEMINI_KEY, "no-such-model"),
        )
    }
}
