/*
 * The start (README): does the host's part and no more. It starts the stand-in servers from
 * stubs/ (which point the app's clients at them), launches MainActivity under Robolectric as
 * Android would, with the real Application and AppContainer, prints the texts the main screen
 * shows and, where Robolectric's native graphics load, saves a PNG of it to target/start/.
 * Run by `mvn -q test -Dstart -Dtest=StartApp`; surefire leaves it out of the test run.
 */
package com.raltevo.android.start

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.raltevo.android.MainActivity
import com.raltevo.android.standin.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val standIns = StandInServer(sonioxKey = "local-soniox-key", geminiKey = "local-gemini-key")

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() = standIns.use {
        compose.waitForIdle()
        println("Stand-ins: Soniox key local-soniox-key, Gemini key local-gemini-key")
        println("Main screen texts:")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("  $it") }
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            println("No PNG: Robolectric's native graphics do not load on this machine.")
            return@use
        }
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        val png = File("target/start/main-screen.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
