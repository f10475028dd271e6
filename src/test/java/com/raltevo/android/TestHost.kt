package com.raltevo.android

import android.media.AudioRecord
import android.media.projection.MediaProjectionManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.raltevo.android.model.OverlayAnchorState
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.service.TranslatorCore
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

const val SONIOX_KEY = "soniox-test-key"
const val GEMINI_KEY = "gemini-test-key"

fun container(): AppContainer = RuntimeEnvironment.getApplication().appContainer()

/** TranslatorCore as the service builds it, started on the given settings and microphone. */
fun startTranslatorCore(settings: TranslatorSettings, feed: MicFeed): TranslatorCore {
    storeSettings(settings)
    feed.install()
    return TranslatorCore(
        settingsRepository = container().settingsRepository,
        runtimeMonitor = container().runtimeMonitor,
        mediaProjectionManager = RuntimeEnvironment.getApplication().getSystemService(MediaProjectionManager::class.java),
        translationEngineFactory = container().translationEngineFactory,
    ).also { it.startTranslation() }
}

/** The DataStore outlives a test's Application, so each test starts from the settings it names. */
fun storeSettings(settings: TranslatorSettings, anchor: OverlayAnchorState = OverlayAnchorState()) = runBlocking {
    container().settingsRepository.saveSettings(settings)
    container().settingsRepository.saveAnchor(anchor)
}

fun storedSettings(): TranslatorSettings = runBlocking {
    container().settingsRepository.settingsFlow.first()
}

/** Runs the main looper until condition holds; work on other threads goes on meanwhile. */
fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(15)
    }
}

fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/**
 * The microphone, fed through Robolectric's AudioRecord shadow: nothing until [open], then a
 * 440 Hz tone for each of [toneMs] with [gapMs] of silence between, then silence. Reads are paced
 * at four times real time.
 */
class MicFeed(private val toneMs: List<Int>, private val gapMs: Int = 600) : ShadowAudioRecord.AudioRecordSource {
    @Volatile var open = false
    private var sample = 0L

    fun install(): MicFeed = apply { ShadowAudioRecord.setSourceProvider { _: AudioRecord -> this } }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes / 32L / 4)
        if (!open) return 0
        for (i in 0 until sizeInBytes / 2) {
            val value = if (loudAt(sample++ / 16)) (8000 * sin(2 * PI * 440 * sample / 16_000)).toInt() else 0
            audioData[offsetInBytes + 2 * i] = value.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
        }
        return sizeInBytes
    }

    private fun loudAt(ms: Long): Boolean {
        var start = 0L
        toneMs.forEach { length ->
            if (ms in start until start + length) return true
            start += length + gapMs
        }
        return false
    }
}
