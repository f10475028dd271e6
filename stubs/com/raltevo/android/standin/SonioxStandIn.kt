/*
 * Stand-in for Soniox (see StandInServer.kt): the key check (GET /v1/models) and the real-time
 * WebSocket (/transcribe-websocket). It accepts only the key it was started with, reads the
 * session config, and answers the audio with one word per loud stretch (SpeechSegmenter), non-final
 * as each stretch ends, final with an <end> token after max_endpoint_delay_ms of quiet; each word's
 * translation token is "<target_language>:<word>".
 */
package com.raltevo.android.standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class SonioxStandIn(private val apiKey: String) {
    fun dispatch(request: RecordedRequest): MockResponse? {
        val path = request.path.orEmpty()
        return when {
            path.startsWith("/v1/models") ->
                if (request.getHeader("Authorization") == "Bearer $apiKey") {
                    MockResponse().setBody("""{"models":[{"id":"stt-rt-v4"}]}""")
                } else {
                    MockResponse().setResponseCode(401)
                        .setBody("""{"status_code":401,"error_type":"unauthenticated","message":"Invalid API key."}""")
                }
            path.startsWith("/transcribe-websocket") ->
                MockResponse().withWebSocketUpgrade(Session(request.getHeader("Authorization")))
            else -> null
        }
    }

    private inner class Session(private val authorization: String?) : WebSocketListener() {
        private var config: JsonObject? = null
        private val segmenter = SpeechSegmenter()
        private val words = mutableListOf<String>()

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text.isEmpty()) {
                endUtterance(webSocket)
                webSocket.send("""{"finished":true}""")
                webSocket.close(1000, null)
            } else if (config == null) {
                val received = Json.parseToJsonElement(text).jsonObject
                val key = received["api_key"]?.jsonPrimitive?.content ?: authorization?.removePrefix("Bearer ")
                if (key != apiKey) {
                    webSocket.send("""{"error_code":401,"error_message":"Invalid API key."}""")
                    webSocket.close(1000, null)
                    return
                }
                config = received
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val config = config ?: return
            segmenter.feed(bytes.toByteArray())?.let { word ->
                words += word
                webSocket.send(tokens(final = false).toString())
            }
            val endpointDelay = config["max_endpoint_delay_ms"]?.jsonPrimitive?.intOrNull ?: 2000
            if (words.isNotEmpty() && segmenter.silenceMs >= endpointDelay) endUtterance(webSocket)
        }

        private fun endUtterance(webSocket: WebSocket) {
            if (words.isEmpty()) return
            webSocket.send(tokens(final = true).toString())
            words.clear()
        }

        private fun tokens(final: Boolean) = buildJsonObject {
            val target = config?.get("translation")?.jsonObject?.get("target_language")?.jsonPrimitive?.content
            put("tokens", buildJsonArray {
                words.forEach { add(token(" $it", final, "original")) }
                // Where Soniox returns an actual translation, these translation tokens only prefix
                // each word with the target language code.
                words.forEach { add(token(" $target:$it", final, "translation")) }
                if (final) add(token("<end>", true, "none"))
            })
        }

        private fun token(text: String, final: Boolean, status: String) = buildJsonObject {
            put("text", text)
            put("is_final", final)
            put("translation_status", status)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }
}
