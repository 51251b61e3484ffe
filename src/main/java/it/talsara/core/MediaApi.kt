/*
 * Talks to a generative-media HTTP provider for single images and asynchronous video jobs. Each
 * public call builds a request with `request`, runs it through `execute`, and reads the body with
 * a size-capped reader before parsing. `payload` validates a `StudioDraft` and an optional JPEG
 * into a JSON body. Videos follow `submit`, then repeated `poll` calls on the returned id, then
 * `download` of the MP4. The three catalog calls return raw JSON text and may run without an API
 * key.
 */
package it.talsara.core

import it.talsara.shared.MediaKind
import it.talsara.shared.ModelCapabilities
import it.talsara.shared.Scene
import it.talsara.shared.StudioDraft

import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class MediaApi(client: OkHttpClient = OkHttpClient()) {
    /**
     * Derived from the supplied client with `newBuilder`, which shares its pool and dispatcher.
     * Connection retries and all redirects are off, so each request is sent once to the configured
     * origin. The 210 s call timeout bounds the whole exchange, including the 180 s read window.
     */
    private val client: OkHttpClient = client.newBuilder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .callTimeout(210, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * `validate` runs before anything is built, so a bad config fails without network traffic. The
     * bearer header is added only for a non-blank key, and the key is trimmed.
     */
    private fun request(config: ProviderConfig, path: String, keyRequired: Boolean = true): Request.Builder {
        config.validate(keyRequired)
        return Request.Builder()
            .url(config.origin + path)
            .header("X-Title", "TalsaRa Android")
            .also { if (config.apiKey.isNotBlank()) it.header("Authorization", "Bearer ${config.apiKey.trim()}") }
    }

    internal fun payload(
        config: ProviderConfig,
        draft: StudioDraft,
        photo: ByteArray?,
        caps: ModelCapabilities?
    ): JSONObject {
        // `problem` returns a message or null; a message aborts the build before any field is set.
        draft.problem(photo != null, caps)?.let { throw IllegalArgumentException(it) }
        val body = JSONObject()
            .put("model", if (draft.kind == MediaKind.IMAGE) config.imageModel else config.videoModel)
            .put("prompt", draft.prompt(photo != null, caps?.transparentBackground == true))
        if (draft.kind == MediaKind.IMAGE) {
            body.put("n", 1)
            // With null caps, `orEmpty` yields an empty list, so no aspect ratio is sent for
            // images. Videos always send theirs.
            if (caps?.ratios.orEmpty().contains(draft.aspectRatio)) body.put("aspect_ratio", draft.aspectRatio)
            // After `caps?.transparentBackground == true` holds, `caps` is smart-cast to non-null,
            // which allows the plain `caps.pngOutput` access below.
            if (draft.scene == Scene.TRANSPARENT && caps?.transparentBackground == true) {
                body.put("background", "transparent")
                if (caps.pngOutput) body.put("output_format", "png")
            }
        } else {
            body.put("duration", draft.seconds)
                .put("resolution", draft.resolution)
                .put("aspect_ratio", draft.aspectRatio)
            if (caps?.supportsAudio == true) body.put("generate_audio", draft.audio)
        }
        photo?.let {
            // The range is 3 to 8,388,608 bytes. The lower bound guarantees the three indexed
            // reads on the next check exist.
            require(it.size in 3..(8 * 1024 * 1024)) { "Foto JPEG non valida (massimo 8 MB)." }
            // JPEG files start with the SOI marker FF D8 FF
            require(it[0] == 0xff.toByte() && it[1] == 0xd8.toByte() && it[2] == 0xff.toByte()) { "Foto JPEG non valida (massimo 8 MB)." }
            // The photo is sent as one base64 `data:` URL inside a single-element
            // `input_references` array.
            body.put("input_references", JSONArray().put(JSONObject()
                .put("type", "image_url")
                .put("image_url", JSONObject().put("url", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(it)))))
        }
        return body
    }

    suspend fun image(config: ProviderConfig, draft: StudioDraft, photo: ByteArray?, caps: ModelCapabilities?): ImageResult {
        val body = payload(config, draft, photo, caps)
        // The response may be read up to 24 MiB because the image arrives base64-encoded.
        // `parseImage` then caps the decoded bytes at 16 MiB.
        return execute(
            request(config, "/images").post(body.toString().toRequestBody(JSON)).build(),
            submitting = true
        ) { response -> parseImage(readJson(response, 24 * 1024 * 1024)) }
    }

    /**
     * `submitting = true` makes transport failures warn that the provider may have charged, and
     * turns listed 4xx codes into `RequestRejected`.
     */
    suspend fun submit(config: ProviderConfig, draft: StudioDraft, photo: ByteArray?, caps: ModelCapabilities?): RemoteJob {
        val body = payload(config, draft, photo, caps)
        return execute(
            request(config, "/videos").post(body.toString().toRequestBody(JSON)).build(),
            submitting = true
        ) { parseJob(readJson(it)) }
    }

    suspend fun poll(config: ProviderConfig, id: String): RemoteJob {
        // The id is interpolated into the URL path, so it must match `ID` first. The parsed job
        // must then echo the same id.
        require(ID.matches(id)) { "Identificativo video non valido." }
        return execute(request(config, "/videos/$id").get().build()) { parseJob(readJson(it)).also { job -> require(job.id == id) { "Risposta relativa a un altro video." } } }
    }

    suspend fun download(config: ProviderConfig, id: String, target: File) {
        // Writes directly into `target`. Any exception inside the try deletes the partial file and
        // rethrows.
        require(ID.matches(id))
        execute(request(config, "/videos/$id/content?index=0").get().build()) { response ->
                val source = response.body ?: throw IOException("Video vuoto.")
                val type = source.contentType()
                require(type != null && type.type == "video" && type.subtype == "mp4") { "Il provider non ha restituito un MP4." }
                // `contentLength` is -1 when unknown and passes here. The loop below enforces the
                // cap on bytes actually received.
                require(source.contentLength() <= MAX_VIDEO_BYTES) { "Video troppo grande." }
                try {
                    source.byteStream().use { input ->
                        target.outputStream().use { output ->
                            val buffer = ByteArray(32 * 1024)
                            // A running total stops the copy as soon as it passes
                            // `MAX_VIDEO_BYTES`, even when the declared length was absent.
                            var total = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                require(total <= MAX_VIDEO_BYTES) { "Video troppo grande." }
                                output.write(buffer, 0, read)
                            }
                            // At least 12 bytes are needed for the header check after the stream
                            // closes.
                            require(total >= 12) { "Video incompleto." }
                            // Forces the written bytes to storage before the file is reopened for
                            // verification.
                            output.fd.sync()
                        }
                    }
                    // An MP4 file carries the "ftyp" box type at offset 4
                    target.inputStream().use { input ->
                        val header = ByteArray(12)
                        require(input.read(header) == 12 && header.copyOfRange(4, 8).toString(Charsets.US_ASCII) == "ftyp") { "File MP4 non valido." }
                    }
                } catch (error: Exception) { target.delete(); throw error }
            }
    }

    /**
     * These catalog calls skip the key requirement. The JSON string is returned unparsed.
     */
    suspend fun videoCatalog(config: ProviderConfig): String =
        execute(request(config, "/videos/models", keyRequired = false).get().build()) {
            readJson(it, 4 * 1024 * 1024)
        }

    suspend fun imageCatalog(config: ProviderConfig): String =
        execute(request(config, "/images/models", keyRequired = false).get().build()) {
            readJson(it, 4 * 1024 * 1024)
        }

    /**
     * `imageModel` is placed into the path as it stands.
     */
    suspend fun imageEndpoints(config: ProviderConfig): String =
        execute(
            request(
                config,
                "/images/models/${config.imageModel}/endpoints",
                keyRequired = false
            ).get().build()
        ) {
            readJson(it, 2 * 1024 * 1024)
        }

    /**
     * Every failure while parsing or checking, including JSON errors and failed `require`s,
     * becomes the single IOException at the end.
     */
    internal fun parseImage(raw: String): ImageResult = try {
        val json = JSONObject(raw); require(json.isNull("error"))
        val data = json.getJSONArray("data"); require(data.length() == 1)
        val item = data.getJSONObject(0)
        val bytes = Base64.getDecoder().decode(item.getString("b64_json"))
        // The minimum of 12 bytes keeps the `RIFF`/`WEBP` reads at offsets 0 and 8 within bounds.
        require(bytes.size in 12..(16 * 1024 * 1024))
        // The first bytes are matched against PNG, JPEG and WebP signatures in that order.
        // Anything else throws.
        val mime = when {
            bytes.startsWith(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)) -> "image/png"
            bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte() &&
                bytes[2] == 0xff.toByte() -> "image/jpeg"
            String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
            else -> error("Unsupported raster")
        }
        ImageResult(bytes, mime, cost(json))
    } catch (e: Exception) {
        throw IOException("Il provider non ha restituito una singola immagine PNG, JPEG o WebP valida. Nessun nuovo invio automatico.")
    }

    /**
     * Only six statuses are accepted. A missing `id` or `status` throws a JSON exception, which
     * `execute` delivers as the call's failure.
     */
    internal fun parseJob(raw: String): RemoteJob { val q = JSONObject(raw); val id=q.getString("id"); val s=q.getString("status"); require(ID.matches(id) && s in setOf("pending","in_progress","completed","failed","cancelled","expired")) { "Risposta video non valida. Nessun nuovo invio automatico." }; return RemoteJob(id,s,cost(q)) }
    private fun ByteArray.startsWith(value: ByteArray) = size >= value.size && value.indices.all { this[it] == value[it] }
    // Reported cost, only when it is a finite non-negative number
    private fun cost(json: JSONObject): Double? {
        // `optDouble` yields NaN for an absent cost, and `isFinite` filters it out. For example, a
        // cost of -0.5 also becomes null.
        val value = json.optJSONObject("usage")?.optDouble("cost") ?: return null
        return value.takeIf { it.isFinite() && it >= 0.0 }
    }
    
    // Buffers at most limit + 1 bytes so oversized bodies are rejected without reading them fully
    private fun readJson(
        response: Response,
        limit: Int = 256 * 1024
    ): String {
        val body = response.body ?: throw IOException("Risposta vuota.")
        body.source().let {
            // Buffers up to limit + 1 bytes or until the body ends. With the 262,144-byte default,
            // a 300 KB body fills 262,145 bytes and is rejected. A 100 KB body is fully buffered
            // and accepted.
            it.request(limit + 1L)
            require(it.buffer.size <= limit) {
                "Risposta del provider troppo grande."
            }
            // Reads the remaining source as UTF-8, which here is everything that was buffered.
            return it.readUtf8()
        }
    }

    private suspend fun <T> execute(request: Request, submitting: Boolean = false, read: (Response) -> T): T = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Coroutine cancellation cancels the OkHttp call. The `isActive` checks in the callback
        // then skip resuming a cancelled continuation.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The message depends on `submitting`. The original IOException is kept as the
                // cause.
                if (continuation.isActive) continuation.resumeWith(Result.failure(IOException(if (submitting) "Invio interrotto: il provider potrebbe avere addebitato la richiesta. Controlla la sua console prima di riprovare." else "Connessione interrotta. Puoi riprendere il recupero dello stesso video o aggiornare il catalogo.", e)))
            }
            override fun onResponse(call: Call, response: Response) {
                val result = runCatching {
                    response.use { safe ->
                        if (!safe.isSuccessful) {
                            // Codes without their own branch, such as 413 or 5xx, get the generic
                            // message that includes the code.
                            val message = when (safe.code) {
                                400, 422 -> "Il provider non accetta queste opzioni. Aggiorna il catalogo."
                                401, 403 -> "API key non valida o modello non abilitato."
                                402 -> "Credito del provider insufficiente."
                                404 -> "Endpoint o modello non disponibile: controlla URL e modello."
                                429 -> "Limite del provider raggiunto. Riprova più tardi."
                                else -> "Il provider ha risposto HTTP ${safe.code}."
                            }
                            // For submits, these eight client-error codes raise `RequestRejected`.
                            // All other failures, and every failure on non-submit calls, raise
                            // IOException.
                            if (
                                submitting &&
                                safe.code in setOf(400, 401, 402, 403, 404, 413, 422, 429)
                            ) throw RequestRejected(message)
                            throw IOException(message)
                        }
                        // The reader runs inside `use`, so the response is closed after the body
                        // is consumed or on any throw.
                        read(safe)
                    }
                }
                // `runCatching` also captures the reader's `IllegalArgumentException`s, so they
                // reach the caller as the call's failure.
                if (continuation.isActive) continuation.resumeWith(result)
            }
        })
    }
    companion object {
        private val JSON = "application/json".toMediaType()
        /**
         * Allows 1 to 160 letters, digits, underscores or hyphens, so an id cannot add path
         * separators or query characters.
         */
        private val ID = Regex("[A-Za-z0-9_-]{1,160}")
        /**
         * 128 MiB, that is 134,217,728 bytes. The limit is public and applies to both the declared
         * length and the bytes counted.
         */
        const val MAX_VIDEO_BYTES = 128L * 1024 * 1024
    }
}
