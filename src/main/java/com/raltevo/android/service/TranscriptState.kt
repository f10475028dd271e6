/*
 * Immutable transcript snapshot; the empty message list is the initial state.
 */
package com.raltevo.android.service

import com.raltevo.android.model.TranscriptMessage

data class TranscriptState(
    val messages: List<TranscriptMessage> = emptyList(),
)
