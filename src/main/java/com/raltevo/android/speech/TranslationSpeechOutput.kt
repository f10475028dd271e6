package com.raltevo.android.speech

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale
import java.util.UUID

/**
 * Speaks translations with Android's TextToSpeech in the target language. Text that arrives before
 * the engine has initialised is dropped.
 */
class TranslationSpeechOutput(context: Context) {
    private var ready = false
    private val textToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
    }

    fun speak(text: String, languageCode: String) {
        if (!ready) return
        textToSpeech.language = Locale.forLanguageTag(languageCode)
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, UUID.randomUUID().toString())
    }

    fun stop() {
        textToSpeech.stop()
    }

    fun shutdown() {
        textToSpeech.shutdown()
    }
}
