package com.raltevo.android

import com.raltevo.android.model.MessageStatus
import com.raltevo.android.model.SessionConnectionState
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

/** TranslatorCore as the service builds it, against the Soniox stand-in. */
@RunWith(RobolectricTestRunner::class)
class SonioxTranslationTest {
    private lateinit var server: StandInServer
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

    private fun startCore(settings: TranslatorSettings, feed: MicFeed) =
        startTranslatorCore(settings, feed).also { core = it }

    @Test
    fun speechThenSilenceGivesAProvisionalThenAFinalRow() {
        val feed = MicFeed(listOf(400))
        // 1000 ms is the lowest endpoint delay the stored settings keep (500 is raised to 1000),
        // so the final row comes soon after the tone stops.
        val core = startCore(TranslatorSettings(sonioxApiKey = SONIOX_KEY, endpointDelayMs = 1000), feed)
        feed.open = true
        waitFor("a provisional row") { core.transcriptMessages.value.any { it.status == MessageStatus.PROVISIONAL } }
        waitFor("the final row") { core.transcriptMessages.value.any { it.status == MessageStatus.FINAL } }
        // single() shows that the final row replaced the provisional one rather than being added
        // after it.
        val row = core.transcriptMessages.value.single()
        assertTrue(row.originalText, row.originalText.matches(Regex("tone\\d+")))
        assertEquals("vi:${row.originalText}", row.translatedText)
        assertEquals(SessionConnectionState.STREAMING, container().runtimeMonitor.state.value.micSession.connectionState)
    }

    @Test
    fun aWrongKeyEndsTheSessionInError() {
        startCore(TranslatorSettings(sonioxApiKey = "not-the-key"), MicFeed(emptyList()))
        val monitor = container().runtimeMonitor
        waitFor("the session in ERROR") { monitor.state.value.micSession.connectionState == SessionConnectionState.ERROR }
        assertEquals("Invalid API key.", monitor.state.value.micSession.detail)
        assertEquals(listOf("Invalid API key."), monitor.state.value.recentErrors)
    }

    @Test
    fun theTesterProvesTheKey() = runBlocking {
        assertEquals(ApiKeyTestResult.Success, container().sonioxApiTester.test(SONIOX_KEY))
        assertEquals(ApiKeyTestResult.Failure("Invalid API key."), container().sonioxApiTester.test("not-the-key"))
    }
}
