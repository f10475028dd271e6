/*
 * Checks the pure rules under the live transcript with fixed inputs and whole-result comparisons.
 * The rules are how TranscriptReducer folds provisional and final events into rows, how stored
 * settings are clamped, and how Gemini's incremental text merges and PCM amplitude is measured.
 */
package com.raltevo.android

import com.raltevo.android.model.CaptureSource
import com.raltevo.android.model.MessageStatus
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.service.TranscriptReducer
import com.raltevo.android.service.TranscriptReducerEvent
import com.raltevo.android.service.TranscriptState
import com.raltevo.android.translation.calculateRmsAmplitude
import com.raltevo.android.translation.mergeIncrementalText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the live transcript rests on: the reducer, the settings sanitiser, Gemini's text merge. */
@RunWith(RobolectricTestRunner::class)
class TranscriptRulesTest {
    private val reducer = TranscriptReducer()

    private fun TranscriptState.then(event: TranscriptReducerEvent) = reducer.reduce(this, event)

    @Test
    fun oneDraftPerSourceBecomesTheFinalRowAndABlankDraftIsDropped() {
        val draft = TranscriptState()
            .then(TranscriptReducerEvent.Provisional(CaptureSource.MIC, "hel", "", 1))
            .then(TranscriptReducerEvent.Provisional(CaptureSource.MIC, "hello", "xin", 2))
        val id = draft.messages.single().id
        // The final event's blank original keeps the draft's "hello", and the row keeps its id, so
        // the one draft is finalised in place.
        val final = draft.then(TranscriptReducerEvent.Finalized(CaptureSource.MIC, "", "xin chao", 3))
        assertEquals(listOf(Triple(id, "hello", MessageStatus.FINAL)), final.messages.map { Triple(it.id, it.originalText, it.status) })
        assertEquals(final, final.then(TranscriptReducerEvent.Provisional(CaptureSource.MIC, " ", "", 4)))
    }

    @Test
    fun aPlaybackEchoOfAMicRowReplacesItOnlyWithinTheWindow() {
        val mic = TranscriptState().then(TranscriptReducerEvent.Finalized(CaptureSource.MIC, "Hello, world!", "Xin chao", 10_000))
        // 14 500 − 10 000 = 4 500 ms, the edge of the echo window: a playback row differing only
        // in case and punctuation replaces the mic row, while at 14 501 ms both rows stay.
        val echo = mic.then(TranscriptReducerEvent.Finalized(CaptureSource.PLAYBACK, "hello world", "", 14_500))
        assertEquals(listOf(CaptureSource.PLAYBACK), echo.messages.map { it.source })
        val late = mic.then(TranscriptReducerEvent.Finalized(CaptureSource.PLAYBACK, "hello world", "", 14_501))
        assertEquals(2, late.messages.size)
        val micEcho = echo.then(TranscriptReducerEvent.Finalized(CaptureSource.MIC, "Hello world", "x", 15_000))
        assertEquals(echo, micEcho)
    }

    @Test
    fun storedSettingsAreSanitisedOnTheWayInAndOut() {
        storeSettings(TranslatorSettings(geminiSilenceDurationMs = 3000, languageB = " ", textSizeSp = 40f, endpointDelayMs = 500))
        val stored = storedSettings()
        // Each value comes back clamped: 3000 ms down to 350, blank languageB to "vi", 40 sp down
        // to 28, and 500 ms up to 1000.
        assertEquals(350, stored.geminiSilenceDurationMs)
        assertEquals("vi", stored.languageB)
        assertEquals(28f, stored.textSizeSp)
        assertEquals(1000, stored.endpointDelayMs)
    }

    @Test
    fun geminiTranscriptionDeltasMergeAndQuietAudioMeasuresLow() {
        // The merge takes a longer text that extends the current one, drops a delta already at its
        // end, appends a new one and ignores a blank one.
        assertEquals("Hello", mergeIncrementalText("Hel", "Hello"))
        assertEquals("Hello", mergeIncrementalText("Hello", "lo"))
        assertEquals("Help", mergeIncrementalText("Hel", "p"))
        assertEquals("Hel", mergeIncrementalText("Hel", " "))
        // Two little-endian samples of 0x8000 (−32768) give an RMS of 32768; the odd trailing byte
        // is not counted as a sample.
        assertEquals(32768.0, byteArrayOf(0x00, 0x80.toByte(), 0x00, 0x80.toByte(), 0x7F).calculateRmsAmplitude(), 0.0)
        assertEquals(0.0, byteArrayOf(0x10).calculateRmsAmplitude(), 0.0)
    }
}
