@file:JvmName("BubbleTranslatorApplicationKt")

package com.raltevo.android

import android.content.Context

/**
 * Throws ClassCastException unless the manifest's application class is
 * BubbleTranslatorApplication.
 */
fun Context.appContainer(): AppContainer =
    (applicationContext as BubbleTranslatorApplication).appContainer
