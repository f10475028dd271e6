/*
 * Four message render modes; nothing in this code attaches behaviour to them.
 */
package com.raltevo.android.overlay

enum class MessageRenderMode {
    BUBBLE,
    BAR,
    COMPACT_BUBBLE,
    PLAIN,
}
