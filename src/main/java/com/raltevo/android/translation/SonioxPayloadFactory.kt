/*
 * Builds the single configuration object that opens a Soniox real-time stream. It sets mono 16-bit
 * little-endian PCM at the capture SAMPLE_RATE, endpoint detection, speaker diarization, language
 * identification, and one-way translation into the target language.
 */
package com.raltevo.android.translation

import com.raltevo.android.capture.SAMPLE_RATE
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SonioxPayloadFactory {
    private val json = Json

    fun buildConfig(config: TranslationStreamConfig): JsonObject = buildJsonObject {
        put("api_key", config.apiKey)
        put("model", "stt-rt-v4")
        put("audio_format", "pcm_s16le")
        put("sample_rate", SAMPLE_RATE)
        put("num_channels", 1)
        put("enable_endpoint_detection", true)
        put("max_endpoint_delay_ms", config.endpointDelayMs)
        put("enable_speaker_diarization", true)
        put("enable_language_identification", true)

        // With "auto", language_hints is omitted and detection is left to identification. Any
        // other code becomes a one-element array, for example "de" gives ["de"].
        if (config.sourceLang != "auto") {
            put("language_hints", json.parseToJsonElement("""["${config.sourceLang}"]"""))
        }

        put("translation", buildJsonObject {
            put("type", "one_way")
            put("target_language", config.targetLang)
        })
    }
}
