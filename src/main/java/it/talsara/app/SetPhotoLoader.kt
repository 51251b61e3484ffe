/*
 * Reads the photo at a URI on the IO dispatcher, stores it, and returns its bytes paired with the
 * resulting subject.
 */
package it.talsara.app

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SetPhotoLoader(private val model: StudioViewModel, private val uri: Uri) {
    suspend operator fun invoke(): Pair<ByteArray, Subject> = withContext(Dispatchers.IO) {
        val jpeg = MediaFiles.readPhoto(model.getApplication<Application>(), uri)
        // The store may hand back an earlier subject with identical bytes.
        jpeg to model.subjectStore.add(jpeg)
    }
}
