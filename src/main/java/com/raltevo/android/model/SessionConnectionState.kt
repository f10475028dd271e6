/*
 * States of a session connection; SessionState starts at STOPPED by default.
 */
package com.raltevo.android.model

enum class SessionConnectionState {
    IDLE,
    CONNECTING,
    STREAMING,
    DEGRADED,
    ERROR,
    STOPPED,
}
