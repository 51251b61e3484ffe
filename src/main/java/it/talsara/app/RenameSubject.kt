/*
 * Renames a subject by passing it and the new name to the subject store.
 */
package it.talsara.app

private suspend fun StudioViewModel.renameSubject(subject: Subject, name: String) = subjectStore.rename(subject, name)
