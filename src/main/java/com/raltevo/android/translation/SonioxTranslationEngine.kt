package com.raltevo.android.translation

import com.raltevo.android.model.SessionConnectionState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString

/**
 * Soniox real-time transcription with one-way translation. Final tokens gather until an endpoint
 * token ends the utterance; non-final tokens only ever show in provisional text.
 */
class SonioxTranslationEngine(
    client: OkHttpClient = OkHttpClient(),
) : WebSocketTranslationEngine<SonioxTranslationEngine.Utterance>(client) {
    class Utterance {
        val original = StringBuilder()
        val translation = StringBuilder()
    }

    override fun newState(config: TranslationStreamConfig) = Utterance()

    override fun buildRequest(config: TranslationStreamConfig): Request = Request.Builder()
        .url(ServiceEndpoints.resolve(WEBSOCKET_URL))
        .header("Authorization", "Bearer ${config.apiKey}")
        .build()

    override fun onOpen(stream: Stream, socket: WebSocket) {
        socket.send(SonioxPayloadFactory.buildConfig(stream.config).toString())
        stream.connection(SessionConnectionState.STREAMING)
    }

    override fun sendAudio(stream: Stream, socket: WebSocket, pcmChunk: ByteArray) {
        socket.send(pcmChunk.toByteString())
    }

    /** An empty text message tells Soniox the audio has ended. */
    override fun finish(stream: Stream, socket: WebSocket) {
        socket.send("")
        socket.close(1000, null)
    }

    override fun onServerMessage(stream: Stream, message: JsonObject) {
        message.getText("error_message")?.let {
            stream.fail(it)
            return
        }
        val utterance = stream.state
        val pendingOriginal = StringBuilder()
        val pendingTranslation = StringBuilder()
        (message["tokens"] as? JsonArray)?.forEach { element ->
            val token = element.jsonObject
            val text = token.getText("text") ?: return@forEach
            val translated = token.getText("translation_status") == "translation"
            when {
                text == END_TOKEN || text == FIN_TOKEN -> {
                    if (utterance.original.isNotBlank() || utterance.translation.isNotBlank()) {
                        stream.emit(
                            TranslationEvent.Final(
                                stream.id,
                                stream.config.source,
                                utterance.original.toString().trim(),
                                utterance.translation.toString().trim(),
                            ),
                        )
                    }
                    utterance.original.clear()
                    utterance.translation.clear()
                }
                token["is_final"]?.jsonPrimitive?.booleanOrNull == true ->
                    (if (translated) utterance.translation else utterance.original).append(text)
                else -> (if (translated) pendingTranslation else pendingOriginal).append(text)
            }
        }
        val original = (utterance.original.toString() + pendingOriginal).trim()
        val translation = (utterance.translation.toString() + pendingTranslation).trim()
        if (original.isNotEmpty() || translation.isNotEmpty()) {
            stream.emit(TranslationEvent.Provisional(stream.id, stream.config.source, original, translation))
        }
        if (message["finished"]?.jsonPrimitive?.booleanOrNull == true) {
            stream.connection(SessionConnectionState.STOPPED)
        }
    }

    private companion object {
        const val WEBSOCKET_URL = "wss://stt-rt.soniox.com/transcribe-websocket"
        const val END_TOKEN = "<end>"
        const val FIN_TOKEN = "<fin>"
    }
}
