package com.raltevo.android.model

/**
 * Only source is required; strings default to empty and detail to null.
 */
data class SessionState(
    val source: CaptureSource,
    val streamId: String = "",
    val sourceLang: String = "",
    val targetLang: String = "",
    val connectionState: SessionConnectionState = SessionConnectionState.STOPPED,
    val detail: String? = null,
)
