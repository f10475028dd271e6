/*
 * Part of the stand-ins for the Soniox and Gemini Live servers (see StandInServer.kt): the audio
 * analysis both use to compute their transcripts from the PCM they receive.
 */
package com.raltevo.android.standin

import kotlin.math.sqrt

/**
 * Splits 16 kHz mono 16-bit little-endian PCM into words: one word per loud stretch, named after
 * the stretch's pitch (estimated from zero crossings), e.g. "tone440".
 */
class SpeechSegmenter(private val loudRms: Double = 500.0) {
    /** Milliseconds of quiet since the last loud chunk. */
    var silenceMs = 0
        private set
    private var crossings = 0
    private var samples = 0
    private var previous = 0

    /** Feeds one chunk; returns the word that this chunk's quiet ended, if any. */
    fun feed(pcm: ByteArray): String? {
        val values = IntArray(pcm.size / 2) { (pcm[2 * it + 1].toInt() shl 8) or (pcm[2 * it].toInt() and 0xFF) }
            .map { it.toShort().toInt() }
        val rms = if (values.isEmpty()) 0.0 else sqrt(values.sumOf { it.toDouble() * it } / values.size)
        if (rms > loudRms) {
            values.forEach { value ->
                if ((previous < 0) != (value < 0)) crossings++
                previous = value
            }
            samples += values.size
            silenceMs = 0
            return null
        }
        silenceMs += pcm.size / BYTES_PER_MS
        return flush()
    }

    /** Ends a loud stretch still open, as when a turn is cut while speech goes on. */
    fun flush(): String? {
        if (samples == 0) return null
        val hertz = crossings.toLong() * SAMPLE_RATE / (2L * samples)
        crossings = 0
        samples = 0
        return "tone${(hertz + 5) / 10 * 10}"
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val BYTES_PER_MS = 32
    }
}
