/*
 * Contract for a streaming translation backend: open a stream, then address it by id to send PCM,
 * observe events and close it.
 */
package com.raltevo.android.translation

import kotlinx.coroutines.flow.Flow

interface TranslationEngine {
    fun openStream(config: TranslationStreamConfig): StreamHandle
    fun sendPcm(streamId: String, pcmChunk: ByteArray)
    fun closeStream(streamId: String)
    fun observeEvents(streamId: String): Flow<TranslationEvent>
    fun closeAll()
}
