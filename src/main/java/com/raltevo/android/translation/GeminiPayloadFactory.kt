/*
 * Builds the JSON messages for a Gemini Live session: one setup message, then base64 audio chunks
 * framed by activity start and end markers. The setup turns automatic activity detection off, so
 * speech boundaries come only from the activityStart and activityEnd messages built here.
 */
package com.raltevo.android.translation

import android.util.Base64
import com.raltevo.android.model.DEFAULT_GEMINI_LIVE_MODEL_ID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object GeminiPayloadFactory {
    fun buildSetup(config: TranslationStreamConfig): JsonObject = buildJsonObject {
        put("setup", buildJsonObject {
            // A blank model id falls back to the default constant, and either is prefixed with
            // "models/".
            put("model", "models/${config.modelId.ifBlank { DEFAULT_GEMINI_LIVE_MODEL_ID }}")
            put("generationConfig", buildJsonObject {
                put("responseModalities", buildJsonArray {
                    add(JsonPrimitive("AUDIO"))
                })
                // The low temperature and the 256-token cap keep replies short and close to the
                // input.
                put("temperature", 0.2)
                put("maxOutputTokens", 256)
            })
            put("realtimeInputConfig", buildJsonObject {
                put("automaticActivityDetection", buildJsonObject {
                    put("disabled", true)
                })
            })
            // The systemInstruction key is left out entirely when the instruction is blank, rather
            // than sent empty.
            if (config.systemInstruction.isNotBlank()) {
                put("systemInstruction", buildJsonObject {
                    put("parts", buildJsonArray {
                        add(buildJsonObject {
                            put("text", config.systemInstruction)
                        })
                    })
                })
            }
            // These empty objects switch on transcription of both the input audio and the audio
            // replies.
            put("inputAudioTranscription", buildJsonObject {})
            put("outputAudioTranscription", buildJsonObject {})
        })
    }

    fun buildAudioInput(pcmChunk: ByteArray): JsonObject = buildJsonObject {
        put("realtimeInput", buildJsonObject {
            put("audio", buildJsonObject {
                // NO_WRAP keeps the base64 free of line breaks inside the JSON string. The mime
                // type declares 16 kHz PCM, so chunks must already be at that rate.
                put("data", Base64.encodeToString(pcmChunk, Base64.NO_WRAP))
                put("mimeType", "audio/pcm;rate=16000")
            })
        })
    }

    fun buildActivityStart(): JsonObject = buildJsonObject {
        put("realtimeInput", buildJsonObject {
            put("activityStart", buildJsonObject { })
        })
    }

    fun buildActivityEnd(): JsonObject = buildJsonObject {
        put("realtimeInput", buildJsonObject {
            put("activityEnd", buildJsonObject { })
        })
    }
}
