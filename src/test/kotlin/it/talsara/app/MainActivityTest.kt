package it.talsara.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val provider = StandInApp()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(provider).around(rule)

    @Test
    fun startsOnHomeAndOpensEveryPage() {
        rule.onNodeWithText("Crea una foto").assertIsDisplayed()
        // Each pair is a tab label and a text expected on its page. The list ends on Home, so the
        // steps after the loop start from the home page.
        listOf(
            "Soggetti" to "Importa foto",
            "Raccolta" to "Le tue foto e i tuoi mini video compariranno qui.",
            "Provider" to "Connessione",
            "Home" to "Crea un mini video",
        ).forEach { (tab, content) ->
            rule.onNodeWithText(tab).performClick()
            rule.onNodeWithText(content).assertIsDisplayed()
        }
        rule.inList("La tua raccolta").assertIsDisplayed()
        rule.onNodeWithText("Crea una foto").performClick()
        rule.onNodeWithText("Crea la foto").assertExists()
    }
}
