/*
 * Deletes the stored file of a creation, and does nothing when its filename is null.
 */
package it.talsara.app

internal suspend fun StudioViewModel.deleteOriginalFile(original: Creation) =
    original.filename?.let { store.file(it).delete() }
