package it.talsara.app

/**
 * Does nothing and yields null when the creation has no filename.
 */
private suspend fun StudioViewModel.deleteOriginalFile(original: Creation) =
    original.filename?.let { store.file(it).delete() }
