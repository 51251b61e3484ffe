/*
 * Stores a copy of the creation whose status is "rejected" for a RequestRejected exception and
 * "unknown" for any other exception.
 */
package it.talsara.app

import it.talsara.core.RequestRejected

internal suspend fun StudioViewModel.markFailed(creation: Creation, e: Exception) {
    store.upsert(
        creation.copy(
            status = if (e is RequestRejected) "rejected" else "unknown",
        ),
    )
}
