package com.raltevo.android.translation

import com.raltevo.android.model.SessionConnectionState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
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

internal fun JsonObject.getObject(key: String): JsonObject? {
    return this[key]?.jsonObject
}

internal fun JsonObject.getText(key: String): String? {
    return this[key]?.jsonPrimitive?.contentOrNull
}

internal fun JsonArray.joinTexts(): String {
    return mapNotNull { it.textValue() }
        .joinToString(separator = "")
}

/**
 * jsonObject throws if an array element is not a JSON object.
 */
private fun JsonElement.textValue(): String? {
    return jsonObject["text"]?.jsonPrimitive?.contentOrNull
}

/**
 * Examples: ("Hel", "Hello") gives "Hello"; ("Hello", "lo") gives "Hello"; ("Hel", "p") gives
 * "Help"; blank incoming keeps current.
 */
internal fun mergeIncrementalText(
    current: String,
    incoming: String,
): String {
    return when {
        incoming.isBlank() -> current
        current.isBlank() -> incoming
        incoming.startsWith(current) -> incoming
        current.endsWith(incoming) -> current
        else -> current + incoming
    }
}

/**
 * Expects 16-bit little-endian samples; a trailing odd byte is ignored, and fewer than 2 bytes
 * gives 0.0.
 */
internal fun ByteArray.calculateRmsAmplitude(): Double {
    if (size < 2) return 0.0
    var sum = 0.0
    var count = 0
    var i = 0
    while (i + 1 < size) {
        // Little-endian 16-bit PCM
        val sample = (this[i + 1].toInt() shl 8) or (this[i].toInt() and 0xFF)
        // toShort keeps the 16-bit sign, so bytes 0x00, 0x80 give -32768.
        val sampleShort = sample.toShort().toDouble()
        sum += sampleShort * sampleShort
        count++
        i += 2
    }
    return if (count > 0) kotlin.math.sqrt(sum / count) else 0.0
}
