/*
 * Passes the creation to store.upsert, exactly as upsertCreation does.
 */
package it.talsara.app

internal suspend fun StudioViewModel.upsertCreationResult(creation: Creation) = store.upsert(creation)
