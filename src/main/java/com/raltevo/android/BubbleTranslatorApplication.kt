/*
 * Builds the container once, on first access, per application.
 */
package com.raltevo.android

import android.app.Application
import android.content.Context

class BubbleTranslatorApplication : Application() {
    val appContainer: AppContainer by lazy { AppContainer(this) }
}

/**
 * The cast fails unless the application is a BubbleTranslatorApplication.
 */
fun Context.appContainer(): AppContainer =
    (applicationContext as BubbleTranslatorApplication).appContainer
