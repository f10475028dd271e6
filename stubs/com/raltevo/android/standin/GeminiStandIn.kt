/*
 * Stand-in for Gemini Live (see StandInServer.kt): the key and model check (GET
 * /v1beta/models/{model}) and the Live WebSocket. It accepts only the key it was started with and
 * the models it knows, answers setup with setupComplete, and for each turn the client brackets with
 * activityStart / activityEnd sends an input transcription computed from that turn's audio (one
 * word per loud stretch, SpeechSegmenter) as each word ends, then at the turn's end the output
 * transcription from those words and the target language named in the system instruction
 * ("<language>:<word>"), then turnComplete. It keeps the kinds of message it received.
 */
package com.raltevo.android.standin

import java.util.Base64
import java.util.Collections
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class GeminiStandIn(private val apiKey: String, private val models: Set<String>) {
    /** "setup", "activityStart", "audio" and "activityEnd", in the order received. */
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun dispatch(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        val key = request.getHeader("x-goog-api-key") ?: url.queryParameter("key")
        return when {
            url.encodedPath.startsWith("/v1beta/models/") -> {
                val model = url.encodedPath.removePrefix("/v1beta/models/")
                when {
                    key != apiKey -> error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT")
                    model !in models ->
                        error(404, "models/$model is not found for API version v1beta.", "NOT_FOUND")
                    else -> MockResponse().setBody("""{"name":"models/$model"}""")
                }
            }
            url.encodedPath.startsWith("/ws/") -> MockResponse().withWebSocketUpgrade(Session(key == apiKey))
            else -> null
        }
    }

    private fun error(code: Int, message: String, status: String) = MockResponse().setResponseCode(code)
        .setBody("""{"error":{"code":$code,"message":"$message","status":"$status"}}""")

    private inner class Session(private val keyAccepted: Boolean) : WebSocketListener() {
        private var targetLanguage = ""
        private val segmenter = SpeechSegmenter()
        private val words = mutableListOf<String>()

        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            if (!keyAccepted) webSocket.close(1008, "API key not valid. Please pass a valid API key.")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = Json.parseToJsonElement(text).jsonObject
            message["setup"]?.jsonObject?.let { setup(webSocket, it) }
            val input = message["realtimeInput"]?.jsonObject ?: return
            when {
                "activityStart" in input -> {
                    received += "activityStart"
                    words.clear()
                }
                "audio" in input -> {
                    received += "audio"
                    val data = input["audio"]!!.jsonObject["data"]!!.jsonPrimitive.content
                    segmenter.feed(Base64.getDecoder().decode(data))?.let { heard(webSocket, it) }
                }
                "activityEnd" in input -> {
                    received += "activityEnd"
                    segmenter.flush()?.let { heard(webSocket, it) }
                    answerTurn(webSocket)
                }
            }
        }

        private fun setup(webSocket: WebSocket, setup: JsonObject) {
            received += "setup"
            val model = setup["model"]?.jsonPrimitive?.content.orEmpty().removePrefix("models/")
            if (model !in models) {
                webSocket.close(1008, "models/$model is not found for API version v1beta.")
                return
            }
            val instruction = setup["systemInstruction"]?.jsonObject?.get("parts")?.jsonArray
                ?.joinToString(" ") { it.jsonObject["text"]?.jsonPrimitive?.content.orEmpty() }.orEmpty()
            targetLanguage = Regex("Translate into ([^.]+)\\.").find(instruction)?.groupValues?.get(1).orEmpty()
            webSocket.send("""{"setupComplete":{}}""")
        }

        /** The input transcription streams word by word while the turn goes on. */
        private fun heard(webSocket: WebSocket, word: String) {
            webSocket.send(content("inputTranscription", (if (words.isEmpty()) "" else " ") + word))
            words += word
        }

        /** At the turn's end: the translation word by word, then turnComplete. */
        private fun answerTurn(webSocket: WebSocket) {
            words.forEachIndexed { index, word ->
                webSocket.send(content("outputTranscription", (if (index == 0) "" else " ") + "$targetLanguage:$word"))
            }
            words.clear()
            webSocket.send("""{"serverContent":{"turnComplete":true}}""")
        }

        private fun content(field: String, text: String) = buildJsonObject {
            put("serverContent", buildJsonObject { put(field, buildJsonObject { put("text", text) }) })
        }.toString()

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }
}
