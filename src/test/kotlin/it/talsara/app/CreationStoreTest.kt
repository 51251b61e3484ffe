/*
 * Robolectric tests of CreationStore on a real application context. One test covers how
 * interrupted submissions are recovered and which statuses block deletion. The other checks that
 * file names and saved images are validated, and that a rejected image leaves the record
 * unchanged.
 */
package it.talsara.app

import androidx.test.core.app.ApplicationProvider
import it.talsara.core.ImageResult
import it.talsara.core.ProviderConfig
import it.talsara.shared.MediaKind
import it.talsara.shared.StudioDraft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreationStoreTest {
    private val store = CreationStore(ApplicationProvider.getApplicationContext())
    private val config = ProviderConfig("https://a.example/api/v1", "key", "picture", "motion")
    private val video = StudioDraft(kind = MediaKind.VIDEO)

    @Test
    fun interruptedSubmissionsBecomeUnknownAndLiveJobsCannotBeDeleted() {
        // A creation that is only started stays "submitting", which stands for a send cut off
        // before any job id.
        val lost = store.start(config, StudioDraft(), 0.03, "Catalogo provider", "USD")
        val running = store.start(config, video, 0.5, "Catalogo provider", "USD").copy(status = "in_progress", jobId = "job-1")
        store.upsert(running)
        val failed = store.start(config, video, 0.5, "Catalogo provider", "USD").copy(status = "failed", jobId = "job-2")
        store.upsert(failed)
        // A submitting creation may not be deleted.
        assertThrows(IllegalStateException::class.java) { store.delete(lost) }

        // Only "submitting" becomes "unknown"; a running job and a failed one keep their status,
        // as asserted next.
        store.recoverInterrupted()
        val byId = store.load().associateBy { it.id }
        assertEquals(listOf("unknown", "in_progress", "failed"), listOf(lost, running, failed).map { byId.getValue(it.id).status })
        // The model recorded comes from the config's video model, because the draft is a video.
        assertEquals("motion", byId.getValue(running.id).model)
        assertEquals(video, byId.getValue(running.id).draft)
        // In-progress jobs stay undeletable after recovery.
        assertThrows(IllegalStateException::class.java) { store.delete(running) }
        // The reloaded copy is deleted, because its status is now "unknown".
        store.delete(byId.getValue(lost.id))
        store.delete(failed)
        assertEquals(listOf(running.id), store.load().map { it.id })
    }

    @Test
    fun filesAreNamedByIdAndOnlyReadablePicturesAreSaved() {
        // A path that leaves the folder and a non-picture extension are both refused before any
        // file is touched.
        assertThrows(IllegalArgumentException::class.java) { store.file("../creations.json") }
        assertThrows(IllegalArgumentException::class.java) { store.file("00000000-0000-0000-0000-000000000000.gif") }
        val item = store.start(config, StudioDraft(), null, "", "USD")
        // Sixteen zero bytes are no readable picture, so saving throws.
        assertThrows(IllegalArgumentException::class.java) { store.saveImage(item, ImageResult(ByteArray(16), "image/png", null)) }
        // The failed save leaves the record in "submitting".
        assertEquals("submitting", store.load().single().status)
    }
}
