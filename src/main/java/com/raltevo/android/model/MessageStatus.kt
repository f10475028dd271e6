/*
 * Two-value status marking a message as provisional or final.
 */
package com.raltevo.android.model

enum class MessageStatus {
    PROVISIONAL,
    FINAL
}
