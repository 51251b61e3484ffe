/*
 * Checks how Catalog turns provider listings into model capabilities. Video rates and
 * reference-image rates come from pricing SKUs, and image rates come from the pricing rows of
 * every endpoint. The cases below also show which unknown keys and missing or bad prices turn
 * priceComplete false.
 */
package it.talsara.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * Parses a listing with one full video model and one row without an id; single() fails unless
     * that row is dropped.
     */
    private fun video(skus: String) = Catalog.videos(
        """{"data":[{"id":"v","supported_resolutions":["480p","720p"],"supported_durations":[5],"pricing_skus":$skus},{"name":"no id"}]}""",
    ).single()

    @Test
    fun videoRatesPreferPerResolutionKeysAndTakeCentsAsHundredths() {
        val caps = video("""{"per-video-second":0.3,"cents_per_video_output_second_720p":9,"cents_per_image_input":0.5}""")
        // 480p has no key of its own and takes the plain per-second 0.3; 720p's 9 cents becomes
        // 0.09, and 0.5 cents per input image becomes 0.005.
        assertEquals(mapOf("480p" to 0.3, "720p" to 0.09), caps.videoRates)
        assertEquals(0.005, caps.inputImageRate, 1e-9)
        assertTrue(caps.priceComplete)
    }

    @Test
    fun unknownSkusAndBadPricesLeaveThePriceIncomplete() {
        assertFalse(video("""{"per-video-second":0.3,"surprise_fee":1}""").priceComplete)
        assertFalse(video("""{"per-video-second":0.3,"duration_seconds_1080p":1}""").priceComplete)
        // The negative 480p rate is dropped and the non-numeric input rate reads as 0.0; with 480p
        // left unpriced, the price is incomplete.
        val negative = video("""{"per-video-second-480p":-1,"per-video-second-720p":0.2,"cents_per_image_input":"x"}""")
        assertEquals(mapOf("720p" to 0.2), negative.videoRates)
        assertEquals(0.0, negative.inputImageRate, 0.0)
        assertFalse(negative.priceComplete)
    }

    private val images = """{"data":[{"id":"p","name":"Picture","supported_parameters":{"aspect_ratio":{"values":["1:1"]},
        "background":{"values":["transparent"]},"output_format":{"values":["png"]}}}]}"""

    /**
     * One endpoint per argument, each holding the given pricing rows.
     */
    private fun endpoints(vararg rows: String) = """{"data":{"endpoints":[${rows.joinToString { """{"pricing":[$it]}""" }}]}}"""

    @Test
    fun imagePriceNeedsOneAgreedPriceOverAllEndpoints() {
        val out = """{"unit":"image","billable":"output_image","cost_usd":0.04}"""
        val input = """{"unit":"image","billable":"input_image","cost_usd":0.01}"""
        // Both endpoints carry the same output and input prices, so those prices become the rates.
        val agreed = Catalog.image(images, "p", endpoints("$out,$input", "$out,$input"))!!
        assertEquals(0.04, agreed.imageRate!!, 0.0)
        assertEquals(0.01, agreed.inputImageRate, 0.0)
        assertEquals("Catalogo provider", agreed.source)
        assertTrue(agreed.transparentBackground && agreed.pngOutput)
        assertEquals(listOf("1:1"), agreed.ratios)

        // Endpoints that disagree, an endpoint with two output prices, one with no output price,
        // and no endpoint data at all each leave the image rate unpublished.
        for (variable in listOf(endpoints(out, input.replace("input_image", "output_image")), endpoints("$out,$out"), endpoints(input), null)) {
            val caps = Catalog.image(images, "p", variable)!!
            assertNull(caps.imageRate)
            assertEquals("Tariffa non pubblicata o variabile", caps.source)
        }
        // An id that is not in the listing gives null.
        assertNull(Catalog.image(images, "other", null))
    }
}
