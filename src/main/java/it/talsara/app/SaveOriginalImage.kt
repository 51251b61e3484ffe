/*
 * Saves the transparent image against a copy of the original creation with its note cleared.
 */
package it.talsara.app

import it.talsara.core.ImageResult

internal suspend fun StudioViewModel.saveOriginalImage(
    original: Creation,
    transparent: ImageResult,
): Creation = store.saveImage(original.copy(note = ""), transparent)
