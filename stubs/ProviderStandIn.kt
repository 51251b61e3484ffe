/*
 * Serves the media API over HTTPS on a localhost port, with answer() routing by method and path
 * under /api/v1. The model listings and image endpoints are open, while generation, polling and
 * download need the Bearer key. Image requests are checked against the model's ratios and formats,
 * and are answered with a drawn picture whose backdrop follows the prompt and a cost from the
 * model's prices. Video submissions create a Job that moves on one status per poll, gains a usage
 * cost once completed, and only then downloads as an MP4 holding its request. Reading
 * serverCertificates replaces this JVM's trust-store properties.
 */
package it.talsara.stubs

// STAND-IN, not the real provider: the OpenRouter-style media API that the app calls cannot be had
// here, so this small HTTPS server on localhost answers the calls core/MediaApi.kt makes, each answer
// computed from the request. HTTP and TLS come from OkHttp's mockwebserver and okhttp-tls; the
// picture it "renders" is one solid shape on a backdrop, not a generated image.

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ProviderStandIn(val key: String = "stand-in-key") {
    class VideoModel(val id: String, val name: String, val resolutions: List<String>, val durations: List<Int>, val ratios: List<String>, val audio: Boolean, val skus: Map<String, Double>)
    class ImageModel(val id: String, val name: String, val ratios: List<String>, val transparent: Boolean, val output: Double, val reference: Double)
    class Job(val id: String, val model: VideoModel, val request: JSONObject, var polls: Int = 0)

    val videoModels = listOf(
        VideoModel("standin/motion", "Motion (stand-in)", listOf("480p", "720p"), (2..12).toList(), listOf("9:16", "1:1", "16:9"), true,
            mapOf("cents_per_video_output_second_480p" to 5.0, "cents_per_video_output_second_720p" to 9.0, "cents_per_image_input" to 0.2)),
        VideoModel("standin/motion-lite", "Motion Lite (stand-in)", listOf("480p"), listOf(5, 10), listOf("16:9"), false, mapOf("per-video-second" to 0.04)),
    )
    val imageModels = listOf(
        ImageModel("standin/picture", "Picture (stand-in)", listOf("9:16", "1:1", "16:9", "3:4", "4:3"), false, 0.03, 0.002),
        ImageModel("standin/picture-alpha", "Picture Alpha (stand-in)", listOf("1:1", "9:16"), true, 0.05, 0.0),
    )

    /** Every generation request received, for whoever wants to read what the app sent. */
    val requests = CopyOnWriteArrayList<JSONObject>()
    val jobs = mutableMapOf<String, Job>()
    private val server = MockWebServer()

    /** The base URL to type in the app's settings. */
    val url get() = "https://localhost:${server.port}/api/v1"

    fun start(): ProviderStandIn {
        server.useHttps(serverCertificates.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("localhost"), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.removePrefix("/api/v1")
        val authorized = request.getHeader("Authorization") == "Bearer $key"
        return when {
            request.method == "GET" && path == "/videos/models" -> json(JSONObject().put("data", JSONArray(videoModels.map(::videoJson))))
            request.method == "GET" && path == "/images/models" -> json(JSONObject().put("data", JSONArray(imageModels.map(::imageJson))))
            request.method == "GET" && path.startsWith("/images/models/") && path.endsWith("/endpoints") ->
                imageModels.find { it.id == path.removePrefix("/images/models/").removeSuffix("/endpoints") }?.let { json(endpointsJson(it)) } ?: error(404, "Unknown model")
            !authorized -> error(401, "Invalid API key")
            request.method == "POST" && path == "/images" -> image(JSONObject(request.body.readUtf8()))
            request.method == "POST" && path == "/videos" -> submit(JSONObject(request.body.readUtf8()))
            request.method == "GET" && path.startsWith("/videos/") && path.endsWith("/content") -> content(path.removePrefix("/videos/").removeSuffix("/content"))
            request.method == "GET" && path.startsWith("/videos/") -> poll(path.removePrefix("/videos/"))
            else -> error(404, "Not found")
        }
    }

    private fun videoJson(m: VideoModel) = JSONObject().put("id", m.id).put("name", m.name)
        .put("supported_resolutions", JSONArray(m.resolutions)).put("supported_durations", JSONArray(m.durations))
        .put("supported_aspect_ratios", JSONArray(m.ratios)).put("generate_audio", m.audio).put("pricing_skus", JSONObject(m.skus))

    private fun imageJson(m: ImageModel) = JSONObject().put("id", m.id).put("name", m.name).put(
        "supported_parameters", JSONObject()
            .put("aspect_ratio", JSONObject().put("values", JSONArray(m.ratios)))
            .put("output_format", JSONObject().put("values", JSONArray(listOf("png", "jpeg"))))
            .apply { if (m.transparent) put("background", JSONObject().put("values", JSONArray(listOf("transparent", "opaque")))) },
    )

    private fun endpointsJson(m: ImageModel): JSONObject {
        val pricing = JSONArray().put(JSONObject().put("unit", "image").put("billable", "output_image").put("cost_usd", m.output))
        if (m.reference > 0) pricing.put(JSONObject().put("unit", "image").put("billable", "input_image").put("cost_usd", m.reference))
        return JSONObject().put("data", JSONObject().put("endpoints", JSONArray().put(JSONObject().put("pricing", pricing))))
    }

    private fun image(body: JSONObject): MockResponse {
        requests += body
        val model = imageModels.find { it.id == body.optString("model") } ?: return error(404, "Unknown model")
        val ratio = body.optString("aspect_ratio", "1:1")
        val transparent = body.optString("background") == "transparent"
        val format = body.optString("output_format", if (transparent) "png" else "jpeg")
        if (ratio !in model.ratios || (transparent && !model.transparent) || format !in listOf("png", "jpeg")) {
            return error(400, "Unsupported options")
        }
        val prompt = body.getString("prompt")
        val backdrop = when {
            transparent -> null
            "chroma-key" in prompt -> Color(0x00FF00)
            else -> Regex("backdrop #([0-9A-Fa-f]{6})").find(prompt)?.let { Color(it.groupValues[1].toInt(16)) } ?: Color(0x6C7A89)
        }
        val (w, h) = ratio.split(":").map(String::toInt).let { (a, b) -> if (a >= b) 512 to 512 * b / a else 512 * a / b to 512 }
        val png = format == "png"
        val picture = BufferedImage(w, h, if (png) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply {
            if (backdrop != null) { color = backdrop; fillRect(0, 0, w, h) }
            // The subject: one solid figure in the middle, away from every edge.
            color = Color(0x8267D5)
            fillOval(w / 4, h / 6, w / 2, h * 2 / 3)
            dispose()
        }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(picture, if (png) "png" else "jpeg", it) }.toByteArray()
        val cost = model.output + if (body.has("input_references")) model.reference else 0.0
        return json(
            JSONObject().put("data", JSONArray().put(JSONObject().put("b64_json", Base64.getEncoder().encodeToString(bytes))))
                .put("usage", JSONObject().put("cost", cost)),
        )
    }

    private fun submit(body: JSONObject): MockResponse {
        requests += body
        val model = videoModels.find { it.id == body.optString("model") } ?: return error(404, "Unknown model")
        if (body.optInt("duration") !in model.durations || body.optString("resolution") !in model.resolutions ||
            body.optString("aspect_ratio") !in model.ratios || (body.has("generate_audio") && !model.audio)
        ) return error(422, "Unsupported options")
        val job = synchronized(jobs) { Job("job-${jobs.size + 1}", model, body).also { jobs[it.id] = it } }
        return json(jobJson(job))
    }

    /** Each poll moves the job on: pending, then in_progress, then completed. */
    private fun poll(id: String): MockResponse {
        val job = synchronized(jobs) { jobs[id] } ?: return error(404, "Unknown job")
        job.polls++
        return json(jobJson(job))
    }

    private fun status(job: Job) = when (job.polls) { 0 -> "pending"; 1 -> "in_progress"; else -> "completed" }

    private fun jobJson(job: Job): JSONObject {
        val json = JSONObject().put("id", job.id).put("status", status(job))
        if (status(job) == "completed") {
            val resolution = job.request.getString("resolution")
            val perSecond = job.model.skus["cents_per_video_output_second_$resolution"]?.div(100) ?: job.model.skus["per-video-second"] ?: 0.0
            val input = if (job.request.has("input_references")) (job.model.skus["cents_per_image_input"] ?: 0.0) / 100 else 0.0
            json.put("usage", JSONObject().put("cost", perSecond * job.request.getInt("duration") + input))
        }
        return json
    }

    /** A small MP4: an ftyp box, then an mdat box holding the job's request. */
    private fun content(id: String): MockResponse {
        val job = synchronized(jobs) { jobs[id] } ?: return error(404, "Unknown job")
        if (status(job) != "completed") return error(409, "Not ready")
        val payload = job.request.toString().toByteArray()
        val mp4 = Buffer()
            .writeInt(24).writeUtf8("ftyp").writeUtf8("isom").writeInt(0x200).writeUtf8("isom").writeUtf8("mp41")
            .writeInt(8 + payload.size).writeUtf8("mdat").write(payload)
        return MockResponse().setHeader("Content-Type", "video/mp4").setBody(mp4)
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString())

    companion object {
        /** One certificate for localhost, made at start; this JVM's trust store holds it alone. */
        val serverCertificates: HandshakeCertificates by lazy {
            val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
            val trustStore = File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("stand-in", certificate.certificate)
                trustStore.outputStream().use { store(it, "stand-in".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            HandshakeCertificates.Builder().heldCertificate(certificate).build()
        }
    }
}
