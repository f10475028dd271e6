/*
 * One chunk of captured PCM bytes, stamped in milliseconds when the frame is built.
 */
package com.raltevo.android.capture

data class PcmFrame(
    val bytes: ByteArray,
    val timestamp: Long = System.currentTimeMillis(),
)
