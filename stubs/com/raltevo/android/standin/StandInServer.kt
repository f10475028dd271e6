/*
 * Stand-in for the Soniox and Gemini Live servers, which can't be had here: one MockWebServer on
 * 127.0.0.1 that answers the paths both providers' clients use (WebSocket sessions and the key
 * checks), computing every reply from what it receives. Starting it points the app's clients at
 * it through the one setting, the system property ServiceEndpoints.OVERRIDE_PROPERTY.
 */
package com.raltevo.android.standin

import com.raltevo.android.model.DEFAULT_GEMINI_LIVE_MODEL_ID
import com.raltevo.android.translation.ServiceEndpoints
import java.io.Closeable
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInServer(
    sonioxKey: String,
    geminiKey: String,
    geminiModels: Set<String> = setOf(DEFAULT_GEMINI_LIVE_MODEL_ID),
) : Closeable {
    val soniox = SonioxStandIn(sonioxKey)
    val gemini = GeminiStandIn(geminiKey, geminiModels)
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                soniox.dispatch(request) ?: gemini.dispatch(request) ?: MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty(ServiceEndpoints.OVERRIDE_PROPERTY, "http://127.0.0.1:${server.port}")
    }

    override fun close() {
        System.clearProperty(ServiceEndpoints.OVERRIDE_PROPERTY)
        server.shutdown()
    }
}
