/*
 * Launches `MainActivity` through `createAndroidComposeRule` and checks the main screen. The theme
 * toggle must change a heading's text colour and restore it when pressed again. The tab pills must
 * switch between the provider and config screens. A dashboard language pick and a text size change
 * must be stored in their corrected form.
 */
package com.raltevo.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import com.raltevo.android.model.TranslatorSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * `GetTextLayoutResult` fills the list passed to its action. `single()` fails unless exactly
     * one layout comes back, and that layout's style colour is returned.
     */
    private fun textColor(text: String): Color {
        val results = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
        return results.single().layoutInput.style.color
    }

    @Test
    fun launchesToTheMainScreenWithWorkingTabsAndThemeToggle() {
        compose.onNodeWithText("Translation Ecosystem Provider").assertIsDisplayed()
        compose.onNodeWithText("SERVICE").assertIsDisplayed()

        // The heading colour is read before the toggle, after it, and after a second toggle. The
        // pair must differ, and the third reading must match the first.
        val light = textColor("Service Control")
        compose.onNodeWithContentDescription("Toggle theme").performClick()
        val dark = textColor("Service Control")
        assertNotEquals(light, dark)
        compose.onNodeWithContentDescription("Toggle theme").performClick()
        assertEquals(light, textColor("Service Control"))

        // The tab pills: the top bar's clickables that carry no role (the icon buttons do).
        val tabs = SemanticsMatcher("tab pill") {
            SemanticsActions.OnClick in it.config && SemanticsProperties.Role !in it.config && it.boundsInRoot.bottom < 60f
        }
        // Index 1 is the second pill, the config screen; index 0 goes back to the provider screen.
        compose.onAllNodes(tabs)[1].performClick()
        compose.onNodeWithText("Admin & Config").assertIsDisplayed()
        compose.onAllNodes(tabs)[0].performClick()
        compose.onNodeWithText("Translation Ecosystem Provider").assertIsDisplayed()
    }

    @Test
    fun dashboardChangesAreStoredSanitised() {
        storeSettings(TranslatorSettings())
        // Waits until the stored default settings reach the screen, shown by the "Vietnamese"
        // text.
        waitFor("the stored settings on screen") { compose.onAllNodesWithText("Vietnamese").fetchSemanticsNodes().isNotEmpty() }

        // `performScrollTo` brings the "Vietnamese" entry on screen before it is clicked, which
        // offers "Auto Detect".
        compose.onNodeWithText("Vietnamese").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Auto Detect").performClick()
        waitFor("the output language stored") { storedSettings().languageB != "auto" }
        // Choosing "Auto Detect" for the output language does not store "auto": the stored
        // `languageB` ends up "vi".
        assertEquals("vi", storedSettings().languageB)

        // The first node with `SetProgress` is taken to be the text size slider. Setting it to 10
        // stores 12 and shows "12 sp", so the value is raised to 12. The wait ends once the size
        // is no longer 16.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        waitFor("the text size stored") { storedSettings().textSizeSp != 16f }
        assertEquals(12f, storedSettings().textSizeSp)
        compose.onNodeWithText("12 sp").assertExists()
    }
}
