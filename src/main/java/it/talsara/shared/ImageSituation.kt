/*
 * Lists the still-image situations, each pairing an Italian [title] with an English [direction]
 * that describes a single pose rather than a motion. Unlike Action, a situation carries no
 * duration and no category. Some names and titles echo Action constants, but the two enums are
 * independent.
 */
package it.talsara.shared

/** The situations available for still images. */
enum class ImageSituation(val title: String, val direction: String) {
    PORTRAIT("Ritratto sorridente", "A relaxed smiling portrait, with a natural confident pose."),
    CHEER("Tifa la propria squadra", "The character cheers joyfully for their team, both arms raised, within the selected setting."),
    FLAG("Con la bandiera della squadra", "The character proudly holds a small team flag, its fabric spread clearly, in the selected setting."),
    ICE_CREAM("Con un gelato", "The character holds a miniature ice cream cone with a delighted expression."),
    COFFEE("Pausa caffè", "The character holds a tiny espresso cup, enjoying a relaxed coffee break."),
    BOOK("Legge un libro", "The character is absorbed in an open book, with indistinct marks instead of readable text."),
    RAISE_HAND("Alza la mano per parlare", "The character raises one open hand to ask for permission to speak, with an attentive expression."),
    DANCE("In posa da ballo", "The character strikes a lively dance pose, with balanced anatomy and a joyful expression."),
    HAPPY("Felicissimo", "The character beams with joy, with a wide natural smile and open arms."),
    SURPRISED("Sorpreso", "The character looks amazed, eyebrows raised and hands near the cheeks."),
    SAD("Triste", "The character looks sad, shoulders lowered and gaze downcast."),
    PROUD("Fiero di sé", "The character stands proudly, hands on hips, chin slightly raised."),
    HEART("Cuore con le mani", "The character forms a clear heart shape with both hands at chest height."),
    THUMBS_UP("Pollice in su", "The character gives a clear thumbs-up gesture with a friendly smile."),
    MAGIC("Una scintilla magica", "A tiny warm glowing spark floats between the character's cupped hands."),
    FLOWER("Con un fiore", "The character holds a miniature flower near the face with a gentle smile.");

    /**
     * True only for CHEER and FLAG, the two situations whose direction refers to the character's
     * team. For example, FLAG.requiresTeam is true and PORTRAIT.requiresTeam is false. A new
     * team-themed constant must be added to this check by hand.
     */
    val requiresTeam get() = this == CHEER || this == FLAG
}
