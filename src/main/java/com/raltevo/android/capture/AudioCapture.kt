/*
 * Fixes the 16 kHz sample rate that both capture pipelines record at.
 */
package com.raltevo.android.capture

import android.media.AudioFormat

internal const val SAMPLE_RATE = 16_000
private const val CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
