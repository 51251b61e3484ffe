/*
 * Keeps subject photos as JPEG files in a folder and their metadata as one JSON array in a
 * separate file, both written through AtomicFile. Each of add, rename and delete loads the whole
 * list, changes it and rewrites the entire array; being synchronized with load, these steps do not
 * interleave.
 */
package it.talsara.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SubjectStore(context: Context) {
    private val folder = File(context.filesDir, "subjects").apply { mkdirs() }
    private val journal = AtomicFile(File(context.filesDir, "subjects.json"))

    @Synchronized fun load(): List<Subject> {
        // With no metadata file yet, the store is simply empty.
        if (!journal.baseFile.exists()) return emptyList()
        val items = JSONArray(journal.openRead().use { it.readBytes().toString(Charsets.UTF_8) })
        return (0 until items.length()).map { Subject(items.getJSONObject(it).getString("id"), items.getJSONObject(it).getString("name"), items.getJSONObject(it).getLong("created"), items.getJSONObject(it).getString("fingerprint")) }.sortedByDescending { it.created }
    }

    private fun write(subjects: List<Subject>) {
        val array = JSONArray(subjects.map { JSONObject().put("id", it.id).put("name", it.name).put("created", it.created).put("fingerprint", it.fingerprint) })
        val output = journal.startWrite()
        // A failed write is discarded, leaving the previous file in place, and the error is
        // rethrown.
        try { output.write(array.toString().toByteArray(Charsets.UTF_8)); journal.finishWrite(output) } catch (e: Exception) { journal.failWrite(output); throw e }
    }

    fun file(subject: Subject): File {
        // Only 36 hex digits or hyphens, as in a UUID string, are allowed, so the file name holds
        // no path separators.
        require(Regex("[a-f0-9-]{36}").matches(subject.id)) { "Soggetto non valido." }
        return File(folder, subject.filename)
    }

    @Synchronized fun add(jpeg: ByteArray): Subject {
        // Accept at most 8 MiB and require the JPEG start-of-image marker.
        require(jpeg.size in 3..MediaFiles.MAX_BYTES && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte()) { "Foto soggetto non valida." }
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) }
        val existing = load()
        // A duplicate is reused only while its photo file still exists; otherwise a new entry is
        // added.
        existing.firstOrNull { it.fingerprint == fingerprint && file(it).exists() }?.let { return it }
        // Takes the lowest unused default number: with Soggetto 1 and 3 taken, this yields 2.
        val number = generateSequence(1) { it + 1 }.first { candidate -> existing.none { it.name == "Soggetto $candidate" } }
        val subject = Subject(UUID.randomUUID().toString(), "Soggetto $number", System.currentTimeMillis(), fingerprint)
        val target = file(subject)
        val photo = AtomicFile(target)
        val output = photo.startWrite()
        try { output.write(jpeg); photo.finishWrite(output) } catch (e: Exception) { photo.failWrite(output); throw e }
        // The photo is removed again if the metadata cannot be saved.
        try { write(existing + subject) } catch (e: Exception) { photo.delete(); throw e }
        return subject
    }

    @Synchronized fun rename(subject: Subject, name: String) {
        val clean = name.trim()
        // The trimmed name must be 1 to 60 characters with no control characters.
        require(clean.isNotEmpty() && clean.length <= 60 && clean.none { it.isISOControl() }) { "Scegli un nome da 1 a 60 caratteri." }
        val subjects = load()
        require(subjects.any { it.id == subject.id }) { "Soggetto non trovato." }
        write(subjects.map { if (it.id == subject.id) it.copy(name = clean) else it })
    }

    @Synchronized fun delete(subject: Subject) {
        val target = file(subject)
        // An already missing photo is accepted; only a failed delete stops before the list
        // changes.
        if (target.exists() && !target.delete()) error("Impossibile eliminare la foto.")
        write(load().filterNot { it.id == subject.id })
    }
}
