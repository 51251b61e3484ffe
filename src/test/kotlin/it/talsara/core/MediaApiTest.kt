/*
 * Exercises MediaApi against a MockWebServer that speaks HTTPS on a free localhost port. The tests
 * cover building request payloads, reading image answers, telling rejected requests apart from
 * other failures, checking job answers and downloading the finished MP4. Each test enqueues the
 * canned answers it needs, and the server is shut down after every test.
 */
package it.talsara.core

import it.talsara.shared.Action
import it.talsara.shared.MediaKind
import it.talsara.shared.ModelCapabilities
import it.talsara.shared.Scene
import it.talsara.shared.StudioDraft
import it.talsara.stubs.ProviderStandIn
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaApiTest {
    // Canned answers over HTTPS, trusted as the provider stand-in's certificate is.
    private val server = MockWebServer().apply {
        // Reading ProviderStandIn.serverCertificates also sets this JVM's javax.net.ssl
        // trust-store properties to a store that holds only this certificate.
        useHttps(ProviderStandIn.serverCertificates.sslSocketFactory(), false)
        // Port 0 lets the system pick a free port, which config reads back.
        start(InetAddress.getByName("localhost"), 0)
    }
    private val api = MediaApi()
    private val config = ProviderConfig("https://localhost:${server.port}/api/v1", "key", "img", "vid")
    /**
     * Four bytes that start like a JPEG; payload accepts them, while parseImage refuses them
     * unless they are padded to 12 bytes.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 1)
    private val video = StudioDraft(kind = MediaKind.VIDEO, actions = listOf(Action.WAVE), seconds = 5)
    private val videoCaps = ModelCapabilities("vid", "V", listOf("720p"), listOf(5), listOf("9:16"))

    @After
    fun stop() = server.shutdown()

    private fun answer(code: Int, body: String, type: String = "application/json") =
        server.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body))

    @Test
    fun payloadSendsOnlyWhatTheModelTakes() {
        val draft = StudioDraft(scene = Scene.TRANSPARENT, aspectRatio = "1:1")
        // The model lists only 9:16, so the draft's 1:1 ratio is not sent, and without native
        // transparency neither background nor output_format is sent. The transparent scene falls
        // back to chroma-key wording in the prompt, and the photo goes as a base64 data URL.
        val plain = api.payload(config, draft, jpeg, ModelCapabilities("img", "I", ratios = listOf("9:16")))
        assertFalse(plain.has("aspect_ratio") || plain.has("background") || plain.has("output_format"))
        assertTrue("chroma-key" in plain.getString("prompt"))
        assertEquals(
            "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg),
            plain.getJSONArray("input_references").getJSONObject(0).getJSONObject("image_url").getString("url"),
        )
        // With 1:1, transparency and PNG all supported, all three options are sent as fields and
        // the prompt drops chroma-key; a null photo sends no input_references.
        val alpha = api.payload(config, draft, null, ModelCapabilities("img", "I", ratios = listOf("1:1"), transparentBackground = true, pngOutput = true))
        assertEquals(listOf("1:1", "transparent", "png"), listOf("aspect_ratio", "background", "output_format").map(alpha::getString))
        assertFalse(alpha.has("input_references") || "chroma-key" in alpha.getString("prompt"))

        // generate_audio is sent only to models with supportsAudio, and then as false for a draft
        // without audio.
        assertFalse(api.payload(config, video, jpeg, videoCaps).has("generate_audio"))
        assertFalse(api.payload(config, video, jpeg, videoCaps.copy(supportsAudio = true)).getBoolean("generate_audio"))
        assertEquals("vid", api.payload(config, video, jpeg, videoCaps).getString("model"))
        // Asking for audio from a model without the control throws IllegalArgumentException.
        assertThrows("Il modello non espone il controllo audio.", IllegalArgumentException::class.java) {
            api.payload(config, video.copy(audio = true), jpeg, videoCaps)
        }
        // Refused photos: one that does not start like a JPEG, and a JPEG of 8 × 1024 × 1024 + 1 =
        // 8,388,609 bytes, one past 8 MiB.
        for (photo in listOf(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47), jpeg.copyOf(8 * 1024 * 1024 + 1))) {
            assertThrows(IllegalArgumentException::class.java) { api.payload(config, StudioDraft(), photo, null) }
        }
    }

    /**
     * Builds an images answer holding one base64 picture, with extra text spliced in after the
     * data array and a usage cost of 0.04.
     */
    private fun image(bytes: ByteArray, extra: String = "") =
        """{"data":[{"b64_json":"${Base64.getEncoder().encodeToString(bytes)}"}]$extra,"usage":{"cost":0.04}}"""

    @Test
    fun imageAnswersMustHoldOneKnownPicture() {
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 0, 0, 0, 0)
        val webp = "RIFF0000WEBP".toByteArray()
        // The MIME type is read from the picture's bytes, since the answer has no field for it.
        assertEquals("image/png", api.parseImage(image(png)).mime)
        assertEquals("image/webp", api.parseImage(image(webp)).mime)
        val jpegResult = api.parseImage(image(jpeg.copyOf(12)))
        assertEquals("image/jpeg" to 0.04, jpegResult.mime to jpegResult.cost)
        // Refused: GIF bytes, an error object next to the data, the unpadded four-byte JPEG, and
        // an empty data array.
        for (bad in listOf(image("GIF89a000000".toByteArray()), image(png, ""","error":{"code":1}"""), image(jpeg), """{"data":[]}""")) {
            assertThrows(IOException::class.java) { api.parseImage(bad) }
        }
    }

    @Test
    fun refusalsWhileSubmittingAreRequestRejectedElsewhereIOException() = runBlocking {
        // A 401 while creating an image is a RequestRejected carrying the key-or-model message.
        answer(401, "{}")
        val rejected = runCatching { api.image(config, StudioDraft(), jpeg, null) }.exceptionOrNull()
        assertTrue(rejected is RequestRejected && rejected.message == "API key non valida o modello non abilitato.")
        // A 500 on submit is a plain IOException naming the status, not a RequestRejected.
        answer(500, "{}")
        val broken = runCatching { api.submit(config, video, jpeg, videoCaps) }.exceptionOrNull()
        assertTrue(broken !is RequestRejected && broken is IOException && broken.message == "Il provider ha risposto HTTP 500.")
        // The same 401 while polling is not reported as RequestRejected.
        answer(401, "{}")
        assertFalse(runCatching { api.poll(config, "job-1") }.exceptionOrNull() is RequestRejected)
    }

    @Test
    fun jobsMustBeValidAndAboutTheSameVideo() = runBlocking {
        // A submit answer with status queued is refused with IllegalArgumentException.
        answer(200, """{"id":"job-1","status":"queued"}""")
        assertTrue(runCatching { api.submit(config, video, jpeg, videoCaps) }.exceptionOrNull() is IllegalArgumentException)
        // An answer about job-2 to a poll of job-1 is refused.
        answer(200, """{"id":"job-2","status":"completed","usage":{"cost":0.5}}""")
        assertEquals("Risposta relativa a un altro video.", runCatching { api.poll(config, "job-1") }.exceptionOrNull()?.message)
        answer(200, """{"id":"job-1","status":"in_progress"}""")
        // An in_progress job without usage gives a null cost.
        assertEquals(RemoteJob("job-1", "in_progress", null), api.poll(config, "job-1"))
        // The malformed id is refused before sending: only three requests reached the server, one
        // for each enqueued answer.
        assertTrue(runCatching { api.poll(config, "../models") }.exceptionOrNull() is IllegalArgumentException)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun downloadKeepsOnlyACompleteMp4() = runBlocking {
        val target = File.createTempFile("clip", ".download")
        // 24 bytes in all: a size of 24, then ftypisom, a zero and isommp41, so the ftyp box spans
        // the whole body.
        val mp4 = Buffer().writeInt(24).writeUtf8("ftypisom").writeInt(0).writeUtf8("isommp41")
        // clone() keeps mp4 unread for the error case below that reuses it.
        server.enqueue(MockResponse().setHeader("Content-Type", "video/mp4").setBody(mp4.clone()))
        api.download(config, "job-1", target)
        assertEquals(24L, target.length())
        // Downloads ask for the job's content with index=0.
        assertEquals("/api/v1/videos/job-1/content?index=0", server.takeRequest().path)

        // A wrong content type, a body too short for a box, and a body whose first box is not ftyp
        // each give their own message.
        val cases = listOf(
            MockResponse().setHeader("Content-Type", "application/json").setBody(mp4.clone()) to "Il provider non ha restituito un MP4.",
            MockResponse().setHeader("Content-Type", "video/mp4").setBody("short") to "Video incompleto.",
            MockResponse().setHeader("Content-Type", "video/mp4").setBody("0000moovmoovmoov") to "File MP4 non valido.",
        )
        // Removed first, so the exists checks below show that each failed download leaves no file.
        target.delete()
        for ((response, message) in cases) {
            server.enqueue(response)
            assertEquals(message, runCatching { api.download(config, "job-1", target) }.exceptionOrNull()?.message)
            assertFalse(target.exists())
        }
    }
}
