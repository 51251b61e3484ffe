package it.talsara.shared

/** Sections grouping the actions; [title] is the user-visible section label. */
enum class ActionCategory(val title: String) {
    /**
     * Declaration order sets each section's ordinal and its position in entries().
     */
    EMOTIONS("Emozioni"),
    GESTURES("Gesti"),
    MOVEMENT("Movimento"),
    OBJECTS("Oggetti"),
    GAGS("Gag"),
    MAGIC("Magia"),
}
