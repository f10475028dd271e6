/*
 * Contract for audio sources that start, stop and stream PCM frames.
 */
package com.raltevo.android.capture

import kotlinx.coroutines.flow.Flow

interface CapturePipeline {
    fun start()
    fun stop()
    fun observeFrames(): Flow<PcmFrame>
}
