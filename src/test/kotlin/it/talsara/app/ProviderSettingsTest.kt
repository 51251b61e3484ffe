package it.talsara.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import it.talsara.core.ProviderConfig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class ProviderSettingsTest {
    // A new user: the URL setting points at this machine, no key yet.
    private val provider = StandInApp(withKey = false)
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(provider).around(rule)

    /**
     * inList scrolls the lazy list until a node with the label is composed. Its result is dropped
     * and the node is queried again with a set-text action, so plain text that shares the label
     * does not match.
     */
    private fun field(label: String) = rule.inList(label).let { rule.onNode(hasText(label) and hasSetTextAction()) }

    @Test
    fun savesTheProviderRefreshesTheCatalogAndPricesTheStudio() {
        val standIn = provider.standIn
        rule.onNodeWithText("Provider").performClick()
        rule.onNodeWithText("Provider personalizzato").performClick()
        field("URL API").performTextInput("http://localhost/api/v1")
        field("API key").performTextInput(standIn.key)
        // The key field hides its input until the visibility toggle is pressed, so the key's text
        // is absent before the click and present after it.
        rule.onNodeWithText(standIn.key).assertDoesNotExist()
        rule.inList(hasContentDescription("Mostra o nascondi API key")).performClick()
        rule.onNodeWithText(standIn.key).assertExists()
        field("Modello foto").performTextReplacement("standin/picture")

        rule.inList("Salva").performClick()
        rule.waitForText("Inserisci un URL API HTTPS senza credenziali, query o frammenti.")
        // The refused save leaves the stored key empty, as StandInApp(withKey = false) wrote it.
        assertEquals("", SettingsStore(provider.app).load().apiKey)

        field("URL API").performTextReplacement(standIn.url)
        field("Tariffa foto").performTextInput("abc")
        rule.inList("Salva").performClick()
        rule.waitForText("Le tariffe devono essere numeri positivi o zero.")
        assertEquals("", SettingsStore(provider.app).load().apiKey)

        // Clearing the rate lets the save pass, so an empty rate is accepted while non-numeric
        // text is not.
        field("Tariffa foto").performTextReplacement("")
        rule.inList("Salva").performClick()
        rule.waitForText("Provider salvato.")
        rule.await { !rule.vm.syncing && rule.vm.catalogNotice == "Catalogo aggiornato" }
        // A restart reads the same settings back.
        assertEquals(ProviderConfig(standIn.url, standIn.key, "standin/picture", "standin/motion"), SettingsStore(provider.app).load())

        // The studio prices with the stand-in's catalog: a photo at 0.03, 2 s of 720p video at 0.09.
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Crea una foto").performClick()
        rule.onNodeWithText("Stima: 0,03 USD").performScrollTo()
        rule.onNodeWithText("Catalogo provider · ", substring = true).assertExists()
        rule.onNodeWithText("Mini video").performScrollTo().performClick()
        // 0,18 is the 2 s clip at 0.09 a second. Amounts are shown with a decimal comma.
        rule.onNodeWithText("Stima: 0,18 USD").performScrollTo()
        rule.onNodeWithText("12 s · Motion (stand-in)").assertExists()

        // Manual rates take over: 0.2 a photo, 0.05 a second of 720p (0.07 of 480p).
        rule.onNodeWithText("Provider").performClick()
        // The photo rate is typed with a comma and the video rates with a dot, and the estimates
        // below show that both parse.
        field("Tariffa foto").performTextInput("0,2")
        field("Tariffa 720p al secondo (USD)").performTextInput("0.05")
        field("Tariffa 480p al secondo (USD)").performTextInput("0.07")
        rule.inList("Salva").performClick()
        rule.await { !rule.vm.syncing && rule.vm.catalogNotice == "Catalogo aggiornato" }
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Crea un mini video").performClick()
        // 0,10 = 2 s × 0.05, the 720p manual rate, so the 480p rate plays no part in a 720p draft.
        rule.onNodeWithText("Stima: 0,10 USD").performScrollTo()
        rule.onNodeWithText("Tariffa manuale · USD").assertExists()
        rule.onNodeWithText("Foto").performScrollTo().performClick()
        rule.onNodeWithText("Stima: 0,20 USD").performScrollTo()

        // Another video model starts with no rates: those saved belong to standin/motion.
        rule.onNodeWithText("Provider").performClick()
        rule.onNodeWithText("0.07").assertExists()
        rule.inList("standin/motion-lite").performClick()
        // Calling field here only scrolls the 480p rate field back into composition, so the
        // absence check looks at the new model's form.
        field("Tariffa 480p al secondo (USD)")
        rule.onNodeWithText("0.07").assertDoesNotExist()
    }
}
