/*
 * Loads the subject list from the view model's subject store and returns it.
 */
package it.talsara.app

private suspend fun StudioViewModel.loadSubjects(): List<Subject> = subjectStore.load()
