/*
 * Saves an image against a copy of the creation whose note depends on the draft's scene.
 */
package it.talsara.app

import it.talsara.core.ImageResult
import it.talsara.shared.Scene
import it.talsara.shared.StudioDraft

internal suspend fun StudioViewModel.saveWithTransparencyNote(
    creation: Creation,
    requestDraft: StudioDraft,
    image: ImageResult,
): Creation = store.saveImage(
    creation.copy(note = if (requestDraft.scene == Scene.TRANSPARENT) {
        "Preparazione trasparenza non completata: originale conservato."
    } else {
        ""
    }),
    image,
)
