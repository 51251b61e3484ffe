package it.talsara.app

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import it.talsara.core.MediaApi
import it.talsara.shared.Action
import it.talsara.shared.MediaKind
import it.talsara.shared.ModelCapabilities
import it.talsara.shared.StudioDraft
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class StudioVideoTest {
    private val provider = StandInApp()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(provider).around(rule)

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** The next poll is 30 s away on the main looper's clock. */
    private fun nextPoll(status: String) {
        // idleFor moves the main looper's clock forward and runs the tasks that fall due,
        // including the poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        rule.await { rule.vm.creations.firstOrNull()?.status == status }
    }

    @Test
    fun submitsPollsAndDownloadsAMiniVideo() {
        rule.await { rule.vm.videoModels.isNotEmpty() && !rule.vm.syncing }
        rule.onNodeWithText("Crea un mini video").performClick()
        tap("Crea il mini video")
        rule.waitForText("Aggiungi una foto per creare il tuo mini video.")
        assertTrue(provider.standIn.requests.isEmpty())

        rule.pickPhoto(provider)
        val search = rule.onNode(hasText("Cerca un’azione") and hasSetTextAction())
        // Each action is typed into the search box, and then its clickable result is tapped.
        // Excluding the text field keeps the search box, which holds the same text, from matching.
        for (action in listOf("Sorridi", "Saluta con la mano", "Balla felice")) {
            search.performScrollTo().performTextReplacement(action)
            rule.onNode(hasText(action) and hasClickAction() and !hasSetTextAction()).performScrollTo().performClick()
        }
        tap("720p")
        tap("9:16")
        assertEquals(listOf(Action.WAVE, Action.DANCE), rule.vm.draft.actions)
        tap("Crea il mini video")

        // The job is stored before the first poll.
        rule.await { rule.vm.creations.firstOrNull()?.status == "pending" }
        val request = provider.standIn.requests.single()
        assertEquals(listOf(6, "720p", "9:16"), listOf(request.getInt("duration"), request.getString("resolution"), request.getString("aspect_ratio")))
        nextPoll("in_progress")
        nextPoll("saved")
        rule.waitForText("Video pronto! Apri la raccolta e condividilo.")
        val clip = rule.vm.creations.single()
        assertEquals("video/mp4", clip.mime)
        // Bytes 4 to 7 of an MP4 file hold the 'ftyp' box type, so this confirms the download is
        // an MP4 container.
        assertEquals("ftyp", rule.vm.store.file(clip.filename!!).readBytes().copyOfRange(4, 8).toString(Charsets.US_ASCII))
        // Traced: 0.09 a second × 6 s = 0.54, plus 0.002, gives 0.542.
        assertEquals(0.09 * 6 + 0.002, clip.cost!!, 1e-9)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class ResumeVideoTest {
    /** The app was closed while its job was still pending at the provider. */
    private val provider = StandInApp(prepare = {
        val config = SettingsStore(app).load()
        val draft = StudioDraft(kind = MediaKind.VIDEO, actions = listOf(Action.WAVE), seconds = 2)
        val caps = ModelCapabilities("standin/motion", "Motion", listOf("720p"), listOf(2), listOf("9:16"))
        val photo = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0)
        val job = runBlocking { MediaApi().submit(config, draft, photo, caps) }
        CreationStore(app).run { upsert(start(config, draft, 0.18, "Catalogo provider", "USD").copy(status = job.status, jobId = job.id)) }
    })
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(provider).around(rule)

    @Test
    fun recuperaResumesAPendingJob() {
        rule.onNodeWithText("Raccolta").performClick()
        // While queued, the entry shows its status and offers no delete button.
        rule.onNodeWithText("In coda").assertExists()
        rule.onNodeWithContentDescription("Elimina").assertDoesNotExist()
        rule.onNodeWithText("Recupera").performClick()
        // Each 30 s step on the main looper lets one poll run. The entry must reach in_progress
        // and then saved, after which the resume button is gone.
        for (status in listOf("in_progress", "saved")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            rule.await { rule.vm.creations.single().status == status }
        }
        rule.waitForText("Video pronto! Apri la raccolta e condividilo.")
        rule.onNodeWithText("Recupera").assertDoesNotExist()
        assertEquals("video/mp4", rule.vm.creations.single().mime)
    }
}
