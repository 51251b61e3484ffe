package it.talsara.shared

/** One planned action with its start and end boundaries. */
data class ActionBeat(val action: Action, val from: Int, val until: Int)
