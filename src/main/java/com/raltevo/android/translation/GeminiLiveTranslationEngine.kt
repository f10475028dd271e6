package com.raltevo.android.translation

import com.raltevo.android.model.SessionConnectionState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

/**
 * Gemini Live with automatic activity detection off: the engine brackets each turn itself from the
 * audio level, ending it after geminiSilenceDurationMs of quiet or at geminiMaxTurnDurationMs.
 * Audio is timed by its length (16 kHz mono 16-bit: 32 bytes a millisecond).
 */
class GeminiLiveTranslationEngine(
    client: OkHttpClient = OkHttpClient(),
) : WebSocketTranslationEngine<GeminiLiveTranslationEngine.Turn>(client) {
    class Turn {
        @Volatile var setupComplete = false
        var speaking = false
        var turnMs = 0
        var quietMs = 0
        var input = ""
        var output = ""
    }

    override fun newState(config: TranslationStreamConfig) = Turn()

    override fun buildRequest(config: TranslationStreamConfig): Request = Request.Builder()
        .url(ServiceEndpoints.resolve("$WEBSOCKET_URL?key=${config.apiKey}"))
        .build()

    override fun onOpen(stream: Stream, socket: WebSocket) {
        socket.send(GeminiPayloadFactory.buildSetup(stream.config).toString())
    }

    override fun sendAudio(stream: Stream, socket: WebSocket, pcmChunk: ByteArray) {
        val turn = stream.state
        // Audio before the server's setupComplete would be refused, so it is dropped.
        if (!turn.setupComplete) return
        val loud = pcmChunk.calculateRmsAmplitude() > SPEECH_RMS
        val chunkMs = pcmChunk.size / BYTES_PER_MS
        synchronized(turn) {
            if (!turn.speaking) {
                if (!loud) return
                socket.send(GeminiPayloadFactory.buildActivityStart().toString())
                turn.speaking = true
                turn.turnMs = 0
                turn.quietMs = 0
            }
            socket.send(GeminiPayloadFactory.buildAudioInput(pcmChunk).toString())
            turn.turnMs += chunkMs
            turn.quietMs = if (loud) 0 else turn.quietMs + chunkMs
            if (turn.quietMs >= stream.config.geminiSilenceDurationMs ||
                turn.turnMs >= stream.config.geminiMaxTurnDurationMs
            ) {
                socket.send(GeminiPayloadFactory.buildActivityEnd().toString())
                turn.speaking = false
            }
        }
    }

    override fun finish(stream: Stream, socket: WebSocket) {
        synchronized(stream.state) {
            if (stream.state.speaking) socket.send(GeminiPayloadFactory.buildActivityEnd().toString())
            stream.state.speaking = false
        }
        socket.close(1000, null)
    }

    override fun onServerMessage(stream: Stream, message: JsonObject) {
        val turn = stream.state
        if (message.containsKey("setupComplete")) {
            turn.setupComplete = true
            stream.connection(SessionConnectionState.STREAMING)
        }
        message.getObject("error")?.let { error ->
            stream.fail(error.getText("message") ?: "Gemini Live reported an error.")
            return
        }
        val content = message.getObject("serverContent") ?: return
        val input = content.getObject("inputTranscription")?.getText("text").orEmpty()
        val output = content.getObject("outputTranscription")?.getText("text").orEmpty() +
            ((content.getObject("modelTurn")?.get("parts") as? JsonArray)?.joinTexts().orEmpty())
        if (input.isNotBlank() || output.isNotBlank()) {
            turn.input = mergeIncrementalText(turn.input, input)
            turn.output = mergeIncrementalText(turn.output, output)
            stream.emit(TranslationEvent.Provisional(stream.id, stream.config.source, turn.input.trim(), turn.output.trim()))
        }
        if (content["turnComplete"]?.jsonPrimitive?.booleanOrNull == true) {
            if (turn.input.isNotBlank() || turn.output.isNotBlank()) {
                stream.emit(TranslationEvent.Final(stream.id, stream.config.source, turn.input.trim(), turn.output.trim()))
            }
            turn.input = ""
            turn.output = ""
        }
    }

    private companion object {
        const val WEBSOCKET_URL =
            "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"
        const val BYTES_PER_MS = 32
        /** RMS of 16-bit samples above which a chunk counts as speech. */
        const val SPEECH_RMS = 500.0
    }
}
