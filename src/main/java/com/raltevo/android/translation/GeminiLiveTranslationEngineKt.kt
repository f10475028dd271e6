@file:JvmName("GeminiLiveTranslationEngineKt")

package com.raltevo.android.translation

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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
