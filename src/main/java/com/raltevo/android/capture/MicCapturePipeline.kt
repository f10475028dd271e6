/*
 * Records 16 kHz mono 16-bit microphone audio and republishes it as a flow of PCM frames. start()
 * starts an AudioRecord and an IO coroutine that reads chunks in a loop and emits copies. stop()
 * cancels that coroutine and releases the recorder. Failures go to onError instead of being
 * thrown.
 */
package com.raltevo.android.capture

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MicCapturePipeline(
    private val onError: (String) -> Unit,
) : CapturePipeline {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Replay is 0, so frames emitted with no collector are dropped, and tryEmit also drops a frame
     * once 8 are buffered.
     */
    private val frames = MutableSharedFlow<PcmFrame>(extraBufferCapacity = 8)
    private var audioRecord: AudioRecord? = null
    private var readerJob: Job? = null

    @SuppressLint("MissingPermission")
    override fun start() {
        // readerJob stays set after a read error, so start() does nothing until stop() clears it.
        if (readerJob != null) return

        // Negative error codes from getMinBufferSize are also lifted to the 4096-byte floor.
        val minBufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(4096)

        val record = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(minBufferSize)
            .build()

        if (record.state != AudioRecord.STATE_INITIALIZED) {
            onError("Microphone capture failed to initialize.")
            record.release()
            return
        }

        audioRecord = record
        record.startRecording()

        readerJob = scope.launch {
            // With 4096 bytes, each read asks for 2048 bytes: 1024 samples, or 64 ms at 16 kHz.
            val buffer = ByteArray(minBufferSize / 2)
            while (isActive) {
                val read = record.read(buffer, 0, buffer.size)
                when {
                    // copyOf trims the frame to the bytes read and detaches it from the reused
                    // buffer.
                    read > 0 -> frames.tryEmit(PcmFrame(buffer.copyOf(read)))
                    // A negative result is an error code; reading stops after reporting it.
                    read < 0 -> {
                        onError("Microphone capture read failed ($read).")
                        break
                    }
                }
            }
        }
    }

    override fun stop() {
        readerJob?.cancel()
        readerJob = null

        audioRecord?.let { record ->
            runCatching {
                record.stop()
                record.release()
            }
        }
        audioRecord = null
    }

    override fun observeFrames(): Flow<PcmFrame> = frames.asSharedFlow()
}
