package com.raltevo.android

import android.app.Application

class BubbleTranslatorApplication : Application() {
    /**
     * Built once on first access; lazy synchronizes by default, so every caller shares one
     * container.
     */
    val appContainer: AppContainer by lazy { AppContainer(this) }
}
