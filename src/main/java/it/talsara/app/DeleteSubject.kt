/*
 * Removes a subject by passing it straight to the view model's subject store.
 */
package it.talsara.app

private suspend fun StudioViewModel.deleteSubject(subject: Subject) = subjectStore.delete(subject)
