package it.talsara.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import it.talsara.shared.Scene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
class StudioPhotoTest {
    private val provider = StandInApp()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(provider).around(rule)

    @Before
    fun openStudioWithAPhoto() {
        rule.await { rule.vm.imageCaps != null && !rule.vm.syncing }
        rule.pickPhoto(provider)
        rule.onNodeWithText("Crea una foto").performClick()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun generate() {
        rule.mainClock.advanceTimeBy(5_000) // earlier notices go away
        tap("Crea la foto")
        // The gallery is read again after the run ends.
        rule.await { !rule.vm.busy && rule.vm.creations.none { it.status == "submitting" } }
    }

    @Test
    fun generatesAStyledPhotoOnASolidBackdrop() {
        tap("Anime")
        tap("Sfondo tinta unita")
        rule.onNodeWithContentDescription("Sfondo #FF967F").performScrollTo().performClick()
        generate()
        rule.waitForText("Foto pronta! La trovi nella tua raccolta.")

        val creation = rule.vm.creations.single()
        assertEquals("saved", creation.status)
        assertEquals(0.032, creation.cost!!, 1e-9)
        // decodeFile returns null for bytes that are not a decodable image, so this checks the
        // saved file is a readable picture.
        assertTrue(BitmapFactory.decodeFile(rule.vm.store.file(creation.filename!!).path) != null)
        val prompt = provider.standIn.requests.single().getString("prompt")
        // The prompt must carry the chosen style, the backdrop colour picked by its content
        // description, and the portrait text.
        assertTrue("Japanese anime illustration" in prompt && "backdrop #FF967F" in prompt && "A relaxed smiling portrait" in prompt)
    }

    /**
     * Transparent corners and an opaque centre show the backdrop was removed around an intact
     * subject.
     */
    private fun assertCutout(creation: Creation) {
        assertEquals("image/png", creation.mime)
        val png = BitmapFactory.decodeFile(rule.vm.store.file(creation.filename!!).path)
        assertEquals(0, Color.alpha(png.getPixel(0, 0)))
        assertEquals(0, Color.alpha(png.getPixel(png.width - 1, png.height - 1)))
        assertEquals(255, Color.alpha(png.getPixel(png.width / 2, png.height / 2)))
    }

    @Test
    fun transparentPngWithTheChromaKeyOrTheModelsOwnAlpha() {
        tap("Sfondo trasparente")
        generate()
        rule.waitForText("Foto pronta! La trovi nella tua raccolta.")
        val keyed = rule.vm.creations.single()
        assertTrue("chroma-key" in provider.standIn.requests.last().getString("prompt"))
        assertCutout(keyed)
        // The store folder holds exactly one file, the creation's own, so nothing else is left
        // there.
        assertEquals(listOf(keyed.filename), rule.vm.store.folder.list()!!.toList())

        // saveConfig switches to the alpha model. The wait below holds until the refreshed
        // capabilities report transparentBackground.
        rule.runOnUiThread { rule.vm.saveConfig(rule.vm.config.copy(imageModel = "standin/picture-alpha"), "", emptyMap(), "USD") }
        rule.await { !rule.vm.syncing && rule.vm.imageCaps?.transparentBackground == true }
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Crea una foto").performClick()
        generate()
        assertEquals("transparent", provider.standIn.requests.last().getString("background"))
        assertCutout(rule.vm.creations.first())
    }

    @Test
    fun refusedDraftsSendNothingAndAWrongKeyMarksTheEntryFailed() {
        tap("Allo stadio")
        generate()
        // The stadium scene needs a team name, so this draft is refused with a notice.
        rule.waitForText("Scrivi il nome della squadra (massimo 60 caratteri).")
        tap("Davanzale")
        // 1,001 characters is one past the 1,000 limit named in the message.
        rule.onNode(hasText("Dettagli") and hasSetTextAction()).performScrollTo().performTextInput("x".repeat(1_001))
        generate()
        rule.waitForText("Usa al massimo 1.000 caratteri nei dettagli.")
        // Neither refused draft produced a request or a gallery entry.
        assertTrue(provider.standIn.requests.isEmpty() && rule.vm.creations.isEmpty())

        rule.runOnUiThread {
            // Clearing the details and choosing the window scene makes the draft valid, so the
            // wrong key is the only problem left.
            rule.vm.update(rule.vm.draft.copy(details = "", scene = Scene.WINDOW))
            rule.vm.saveConfig(rule.vm.config.copy(apiKey = "wrong"), "", emptyMap(), "USD")
        }
        rule.await { !rule.vm.syncing }
        generate()
        rule.waitForText("API key non valida o modello non abilitato.")
        // The provider refusing the key leaves the entry with status rejected.
        assertEquals("rejected", rule.vm.creations.single().status)
    }
}
