/*
 * Passes the creation to the store's upsert and returns whatever that call returns.
 */
package it.talsara.app

internal suspend fun StudioViewModel.upsertCreation(creation: Creation) = store.upsert(creation)
