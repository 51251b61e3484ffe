/*
 * Checks how SettingsStore keys manual prices: by base URL, by the model of the media kind and,
 * for video, by resolution. Saving a null price removes the entry.
 */
package it.talsara.app

import androidx.test.core.app.ApplicationProvider
import it.talsara.core.ProviderConfig
import it.talsara.shared.MediaKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val store = SettingsStore(ApplicationProvider.getApplicationContext())
    private val config = ProviderConfig("https://a.example/api/v1", "key", "picture", "motion")

    @Test
    fun manualPricesBelongToOriginModelAndResolution() {
        // A photo price has no resolution: saved under "" and read with the draft's resolution.
        store.manualPrice(config, MediaKind.IMAGE, "", 0.2)
        assertEquals(0.2, store.manualPrice(config, MediaKind.IMAGE, "720p")!!, 0.0)
        // A different imageModel finds nothing, so the image model is part of a photo price's key.
        assertNull(store.manualPrice(config.copy(imageModel = "other"), MediaKind.IMAGE, ""))

        store.manualPrice(config, MediaKind.VIDEO, "720p", 0.05)
        assertEquals(0.05, store.manualPrice(config, MediaKind.VIDEO, "720p")!!, 0.0)
        // 480p, another base URL and another video model each miss the 720p price, so all three
        // belong to the key.
        assertNull(store.manualPrice(config, MediaKind.VIDEO, "480p"))
        assertNull(store.manualPrice(config.copy(baseUrl = "https://b.example/api/v1"), MediaKind.VIDEO, "720p"))
        assertNull(store.manualPrice(config.copy(videoModel = "other"), MediaKind.VIDEO, "720p"))
        // The image model does not key a video price.
        assertEquals(0.05, store.manualPrice(config.copy(imageModel = "other"), MediaKind.VIDEO, "720p")!!, 0.0)

        // Saving null clears the stored price, and reading it back gives null.
        store.manualPrice(config, MediaKind.VIDEO, "720p", null)
        assertNull(store.manualPrice(config, MediaKind.VIDEO, "720p"))
    }
}
