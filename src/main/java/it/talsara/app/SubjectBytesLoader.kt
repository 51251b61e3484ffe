/*
 * Reads one subject's stored photo bytes on the IO dispatcher, refusing oversized files before
 * loading them into memory.
 */
package it.talsara.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SubjectBytesLoader(private val model: StudioViewModel, private val subject: Subject) {
    suspend operator fun invoke(): ByteArray = withContext(Dispatchers.IO) {
        // Throws if the subject id fails the store's id pattern.
        val file = model.subjectStore.file(subject)
        // Photos larger than 8 MiB are refused.
        require(file.length() <= MediaFiles.MAX_BYTES)
        file.readBytes()
    }
}
