/*
 * Which of two ways a TranscriptMessage was translated: A_TO_B or its reverse.
 */
package com.raltevo.android.model

enum class TranslationDirection {
    A_TO_B,
    B_TO_A,
}
