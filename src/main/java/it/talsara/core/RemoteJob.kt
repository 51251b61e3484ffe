/*
 * Holds a remote job's id, its status text and an optional cost.
 */
package it.talsara.core

data class RemoteJob(
    val id: String,
    val status: String,
    val cost: Double?,
)
