package com.raltevo.android.model

/** The two independent capture channels. */
enum class CaptureSource {
    /**
     * Any new constant must be added to every exhaustive when over sources.
     */
    MIC,
    PLAYBACK
}
