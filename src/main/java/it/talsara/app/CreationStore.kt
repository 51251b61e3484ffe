/*
 * Persists creation records as one JSON array in an AtomicFile journal and keeps media files in a
 * creations folder. Every change goes through load, which reads the whole journal, then edits the
 * list and passes it to write, which rewrites the journal. These steps share the instance lock, so
 * calls on one store don't interleave. start records a submitting row before work begins.
 * saveImage stores the bytes, then marks the row saved. recoverInterrupted turns leftover
 * submitting rows into unknown.
 */
package it.talsara.app

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AtomicFile
import it.talsara.core.ImageResult
import it.talsara.core.ProviderConfig
import it.talsara.shared.MediaKind
import it.talsara.shared.StudioDraft
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CreationStore(context: Context) {
    val folder = File(context.filesDir, "creations").apply { mkdirs() }
    /**
     * AtomicFile makes each rewrite replace the journal in one step, so a failed write leaves the
     * last finished content in place.
     */
    private val journal = AtomicFile(File(context.filesDir, "creations.json"))

    @Synchronized fun load(): List<Creation> {
        if (!journal.baseFile.exists()) return emptyList()
        val rows = JSONArray(journal.openRead().use { it.readBytes().toString(Charsets.UTF_8) })
        return (0 until rows.length()).map { row ->
            val o = rows.getJSONObject(row)
            // Absent optional fields come back as null: optString yields blank text and optDouble
            // yields NaN, which the blank and isFinite checks reject.
            Creation(
                o.getString("id"), MediaKind.valueOf(o.getString("kind")), draftFromJson(o.getJSONObject("draft")),
                o.getString("origin"), o.getString("model"), o.getLong("created"), o.getString("status"),
                o.optString("job").takeIf { it.isNotBlank() }, o.optString("filename").takeIf { it.isNotBlank() },
                o.optString("mime").takeIf { it.isNotBlank() }, o.optDouble("estimate").takeIf { it.isFinite() },
                o.optDouble("cost").takeIf { it.isFinite() }, o.optString("priceSource"),
                o.optString("estimateCurrency", "USD"), o.optString("note"),
            )
        }.sortedByDescending { it.created }
    }

    @Synchronized private fun write(items: List<Creation>) {
        // JSONObject.put with a null value drops the key, which load then reads back as null.
        val rows = JSONArray(items.map { item ->
            JSONObject().put("id", item.id).put("kind", item.kind.name).put("draft", draftJson(item.draft))
                .put("origin", item.origin).put("model", item.model).put("created", item.created).put("status", item.status)
                .put("job", item.jobId).put("filename", item.filename).put("mime", item.mime)
                .put("estimate", item.estimate).put("cost", item.cost).put("priceSource", item.priceSource)
                .put("estimateCurrency", item.estimateCurrency).put("note", item.note)
        })
        val handle = journal.startWrite()
        try {
            handle.write(rows.toString().toByteArray(Charsets.UTF_8))
            journal.finishWrite(handle)
        } catch (error: Exception) {
            // Discards the partial new content so the previous journal survives, then rethrows the
            // error to the caller.
            journal.failWrite(handle)
            throw error
        }
    }

    /**
     * Replaces any row with the same id; the new row goes last, and load re-sorts by time.
     */
    @Synchronized fun upsert(item: Creation) = write(load().filterNot { it.id == item.id } + item)
    @Synchronized fun start(config: ProviderConfig, draft: StudioDraft, estimate: Double?, source: String, currency: String): Creation {
        // The model follows the draft kind, and the random UUID is 36 characters, which is the
        // length file() requires for names.
        val item = Creation(UUID.randomUUID().toString(), draft.kind, draft, config.origin, if (draft.kind == MediaKind.IMAGE) config.imageModel else config.videoModel, System.currentTimeMillis(), "submitting", estimate = estimate, priceSource = source, estimateCurrency = currency)
        upsert(item)
        return item
    }

    @Synchronized fun recoverInterrupted() = write(load().map { if (it.status == "submitting") it.copy(status = "unknown") else it })
    @Synchronized fun delete(item: Creation) {
        // In-flight jobs cannot be deleted; the row is removed before the media file.
        if (item.recoverable || item.status == "submitting") throw IllegalStateException("Il lavoro è ancora in corso.")
        write(load().filterNot { it.id == item.id })
        item.filename?.let { file(it).delete() }
    }

    fun file(name: String): File {
        // Only 36 lowercase hex or hyphen characters plus a known extension are accepted, so a
        // name cannot carry path separators out of the folder.
        require(name.matches(Regex("[a-f0-9-]{36}\\.(png|jpg|webp|mp4|download)"))) { "Nome file non valido." }
        return File(folder, name)
    }

    fun saveImage(item: Creation, image: ImageResult): Creation {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size, bounds)
        // Only the header is decoded; 8000×4000 is exactly 32,000,000 pixels and passes, while
        // 8001×4000 fails.
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 32_000_000) { "Immagine non leggibile o troppo grande." }
        // Any mime other than PNG or JPEG is stored with a webp extension.
        val ext = when (image.mime) { "image/png" -> "png"; "image/jpeg" -> "jpg"; else -> "webp" }
        val target = file("${item.id}.$ext")
        val atomic = AtomicFile(target)
        val stream = atomic.startWrite()
        try {
            stream.write(image.bytes)
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            atomic.failWrite(stream)
            throw error
        }
        // The row is marked saved only after the file write has finished.
        val saved = item.copy(status = "saved", filename = target.name, mime = image.mime, cost = image.cost)
        upsert(saved)
        return saved
    }
}
