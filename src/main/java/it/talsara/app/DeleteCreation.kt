/*
 * Removes a creation by passing it straight to the view model's store.
 */
package it.talsara.app

private suspend fun StudioViewModel.deleteCreation(creation: Creation) = store.delete(creation)
