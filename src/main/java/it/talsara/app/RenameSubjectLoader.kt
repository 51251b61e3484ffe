/*
 * Reads the stored subject list on the IO dispatcher, keeping file access off the calling thread.
 */
package it.talsara.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class RenameSubjectLoader(private val model: StudioViewModel) {
    suspend operator fun invoke(): List<Subject> = withContext(Dispatchers.IO) {
        model.subjectStore.load()
    }
}
