/*
 * Pairs a language code with the label shown for it.
 */
package com.raltevo.android.model

data class LanguageOption(
    val code: String,
    val label: String
)
