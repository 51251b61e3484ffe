/*
 * Loads the saved subjects, newest first, on the IO dispatcher so file reads avoid the calling
 * thread.
 */
package it.talsara.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SetPhotoSubjectLoader(private val model: StudioViewModel) {
    suspend operator fun invoke(): List<Subject> = withContext(Dispatchers.IO) {
        model.subjectStore.load()
    }
}
