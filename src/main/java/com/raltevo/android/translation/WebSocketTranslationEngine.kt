package com.raltevo.android.translation

import com.raltevo.android.model.SessionConnectionState
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * One OkHttp WebSocket per stream; the provider engines fill in the request, the protocol's
 * messages and a per-stream state S. Events are buffered until the stream's collector reads them.
 */
abstract class WebSocketTranslationEngine<S : Any>(
    private val client: OkHttpClient,
) : TranslationEngine {
    inner class Stream(val id: String, val config: TranslationStreamConfig, val state: S) : WebSocketListener() {
        val events = Channel<TranslationEvent>(Channel.UNLIMITED)
        @Volatile var socket: WebSocket? = null
        @Volatile private var failed = false

        fun emit(event: TranslationEvent) {
            events.trySend(event)
        }

        fun connection(state: SessionConnectionState) =
            emit(TranslationEvent.ConnectionChanged(id, config.source, state))

        /** Reports the first failure only: ERROR, then the message. */
        fun fail(message: String) {
            if (failed) return
            failed = true
            connection(SessionConnectionState.ERROR)
            emit(TranslationEvent.Error(id, config.source, message))
        }

        override fun onOpen(webSocket: WebSocket, response: Response) =
            this@WebSocketTranslationEngine.onOpen(this, webSocket)

        override fun onMessage(webSocket: WebSocket, text: String) = handle(text)

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = handle(bytes.utf8())

        private fun handle(text: String) {
            val json = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            onServerMessage(this, json)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (code != 1000 && reason.isNotBlank()) fail(reason)
            webSocket.close(1000, null)
            if (!failed) connection(SessionConnectionState.STOPPED)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            fail(t.message ?: "Connection to the translation server failed.")
    }

    private val streams = ConcurrentHashMap<String, Stream>()

    protected abstract fun newState(config: TranslationStreamConfig): S
    protected abstract fun buildRequest(config: TranslationStreamConfig): Request
    protected abstract fun onOpen(stream: Stream, socket: WebSocket)
    protected abstract fun onServerMessage(stream: Stream, message: JsonObject)
    protected abstract fun sendAudio(stream: Stream, socket: WebSocket, pcmChunk: ByteArray)
    protected abstract fun finish(stream: Stream, socket: WebSocket)

    override fun openStream(config: TranslationStreamConfig): StreamHandle {
        val stream = Stream(UUID.randomUUID().toString(), config, newState(config))
        streams[stream.id] = stream
        stream.connection(SessionConnectionState.CONNECTING)
        stream.socket = client.newWebSocket(buildRequest(config), stream)
        return StreamHandle(stream.id)
    }

    override fun sendPcm(streamId: String, pcmChunk: ByteArray) {
        val stream = streams[streamId] ?: return
        stream.socket?.let { sendAudio(stream, it, pcmChunk) }
    }

    override fun closeStream(streamId: String) {
        val stream = streams.remove(streamId) ?: return
        stream.socket?.let { finish(stream, it) }
        stream.events.close()
    }

    override fun observeEvents(streamId: String): Flow<TranslationEvent> =
        streams[streamId]?.events?.receiveAsFlow() ?: emptyFlow()

    override fun closeAll() {
        streams.keys.toList().forEach(::closeStream)
    }
}
