/*
 * Robolectric UI test that drives MainActivity end to end with the StandInApp rule. It makes two
 * photos and checks the gallery card text. It then shares, exports, previews and deletes one
 * creation, and remixes the other. Each step is confirmed through intents, files or view-model
 * state.
 */
package it.talsara.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import it.talsara.shared.Scene
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class GalleryTest {
    private val provider = StandInApp()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * StandInApp is the outer rule, so it is in place before the compose rule starts the activity
     * and ends after it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(provider).around(rule)

    private fun generate(scene: String) {
        rule.onNodeWithText(scene).performScrollTo().performClick()
        // Advancing the clock lets any snackbar from the previous run time out before the next
        // tap.
        rule.mainClock.advanceTimeBy(5_000) // earlier notices go away
        rule.onNodeWithText("Crea la foto").performScrollTo().performClick()
        // Waits until generation is no longer busy and no creation is still submitting.
        rule.await { !rule.vm.busy && rule.vm.creations.none { it.status == "submitting" } }
    }

    private fun first(description: String) = rule.onAllNodesWithContentDescription(description)[0]

    @Test
    fun opensSharesSavesRemixesAndDeletesCreations() {
        rule.await { rule.vm.imageCaps != null && !rule.vm.syncing }
        rule.pickPhoto(provider)
        rule.onNodeWithText("Crea una foto").performClick()
        generate("Spiaggia")
        generate("Bosco")
        // The list is newest first, so the second photo, Bosco, comes first.
        val (forest, beach) = rule.vm.creations
        rule.onNodeWithText("Raccolta").performClick()

        rule.onNodeWithText("Foto · Bosco").assertExists()
        // The amounts match money's Italian format: 0.032 with three decimals.
        for (line in listOf(SimpleDateFormat("d MMM yyyy · HH:mm", Locale.ITALY).format(Date(forest.created)), "Stima all’invio: 0,032 USD", "Costo provider: 0,032 USD")) {
            rule.onAllNodesWithText(line)[0].assertExists()
        }

        // No preview is open until a card is tapped.
        rule.onAllNodesWithContentDescription("Anteprima").fetchSemanticsNodes().let { assertEquals(0, it.size) }
        val file = rule.vm.store.file(forest.filename!!)
        first("Condividi").performClick()
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        val send = shadowOf(provider.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The Uri's authority is the package name and its path is under creations.
        assertEquals(Uri.parse("content://it.talsara.app/creations/${file.name}"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(send.type == "image/jpeg" && send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        first("Salva").performClick()
        // The export starts a document picker for a result; the reply below is a file Uri that
        // plays the created document.
        val create = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        val document = File(provider.app.cacheDir, "exported.jpg")
        shadowOf(rule.activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
        // The copy runs on the IO dispatcher, so the test waits for the full length before
        // comparing bytes.
        rule.await { document.exists() && document.length() == file.length() }
        assertArrayEquals(file.readBytes(), document.readBytes())

        // The preview, with its status pill, opens the creation.
        rule.onAllNodesWithText("Salvato")[0].performClick()
        rule.onNodeWithContentDescription("Anteprima").assertExists()
        rule.onNodeWithText("Chiudi").performClick()

        // The first tap is the card's delete icon; the second is the dialog's confirm button.
        first("Elimina").performClick()
        rule.onNodeWithText("Elimina").performClick()
        rule.await { rule.vm.creations == listOf(beach) }
        assertFalse(file.exists())

        // Changing the scene first shows that remix replaces the whole draft.
        rule.runOnUiThread { rule.vm.update(rule.vm.draft.copy(scene = Scene.CITY)) }
        first("Remix").performClick()
        // Waits until importing has finished and two subjects exist.
        rule.await { !rule.vm.importing && rule.vm.subjects.size == 2 }
        // The draft now equals the remixed creation's draft, scene included.
        assertEquals(beach.draft, rule.vm.draft)
        rule.onNodeWithText("Crea la foto").assertExists()
    }
}
