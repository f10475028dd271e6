/*
 * Names five API key states: idle, testing, success, error and saved.
 */
package com.raltevo.android.ui.components

enum class ApiKeyStatus {
    IDLE, TESTING, SUCCESS, ERROR, SAVED
}
