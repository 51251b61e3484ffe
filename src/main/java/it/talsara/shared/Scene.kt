/*
 * Lists the backdrops a user can pick, each pairing an Italian title and subtitle with an English
 * direction phrase that describes the setting. The constants carry no behavior of their own.
 * Declaration order fixes each ordinal and the order of entries() and values(), so inserting or
 * moving a constant shifts both.
 */
package it.talsara.shared

/**
 * All three properties are required strings, so a new backdrop must supply each. Each direction
 * reads as a phrase that follows a subject, and most begin with a preposition.
 */
enum class Scene(val title: String, val subtitle: String, val direction: String) {
    /**
     * Names only a flat single-color backdrop; the color itself is not part of the phrase.
     */
    SOLID(
        title = "Sfondo tinta unita",
        subtitle = "Un colore, tutta la scena",
        direction = "against a seamless flat solid-color background",
    ),
    /**
     * Its direction names no setting at all, only an isolated subject, and its subtitle limits it
     * to photos in PNG form.
     */
    TRANSPARENT(
        title = "Sfondo trasparente",
        subtitle = "Solo foto · PNG",
        direction = "isolated subject with no scenery",
    ),
    CITY(
        title = "Street vibes",
        subtitle = "Golden hour in città",
        direction = "on a lively city street at golden hour",
    ),
    STUDIO(
        title = "Studio pop",
        subtitle = "Forme e colori",
        direction = "in a colorful studio with playful sculptural shapes",
    ),
    WINDOW(
        title = "Davanzale",
        subtitle = "Legno e luce calda",
        direction = "sitting on a wooden window sill, soft-focus natural background through the window, warm daylight",
    ),
    DESK(
        title = "Scrivania",
        subtitle = "Tra matite giganti",
        direction = "on a wooden desk among giant pencils and notebooks, cozy desk lamp lighting and shallow depth of field",
    ),
    FOREST(
        title = "Bosco",
        subtitle = "Muschio e lucciole",
        direction = "on a moss-covered tree stump in an enchanted forest, giant leaves, subtle fireflies and soft shafts of sunlight",
    ),
    BEACH(
        title = "Spiaggia",
        subtitle = "Sabbia e tramonto",
        direction = "on a giant seashell on a sandy beach, tiny ocean waves in the background and golden sunset light",
    ),
    CAFE(
        title = "Caffetteria",
        subtitle = "Una pausa in miniatura",
        direction = "on a cafe table beside a giant ceramic coffee cup, warm bokeh lights and a welcoming softly blurred cafe background",
    ),
    /**
     * Unlike the other directions, this one also asks to keep the person's original clothing.
     */
    SPACE(
        title = "Spazio",
        subtitle = "Una finestra sulle stelle",
        direction = "on the interior ledge of a space station window, Earth and stars in the background, cinematic blue and warm lighting; preserve the person's original clothing",
    ),
    /**
     * Far longer than the rest: it fixes the stand layout (pitch in front of and below the
     * supporters, terraces rising behind them) and puts the camera in a lower aisle looking back
     * up at the face. The background must show seats and roof rather than the field, and the
     * character must stay the same size as nearby supporters.
     */
    FOOTBALL_FIELD(
        title = "Allo stadio",
        subtitle = "In curva con la tua squadra",
        direction = "among fellow supporters in the curved spectator stands of a football stadium under bright stadium lighting. Stadium layout: the pitch is in front of the spectators and below their seating rows; the terraces rise behind them, away from the pitch. Seat fronts, the main character's resting body orientation and the surrounding supporters face inward toward the pitch, never outward toward the back wall. Place the camera in a lower aisle on the pitch-facing side of the character, looking upward and back toward the stands for a frontal or three-quarter view of the face. The pitch is behind the camera and may remain off-screen; the background behind the character shows ascending rows of supporters, seats and the stadium roof, not the playing field. Do not reverse the stands or place the pitch behind spectators who are facing the camera. Only a specifically selected gesture may briefly turn the main character away; the surrounding crowd keeps watching the match. Place the character in the stands, not on the playing field. The character must not tower over fellow supporters; keep comparable stature at the same camera distance",
    ),
    CLASSROOM(
        title = "Aula scolastica",
        subtitle = "Banchi e lavagna",
        direction = "on a classroom desk among giant notebooks and pencils, school desks and a blackboard softly blurred in the background, gentle daylight through classroom windows",
    ),
    CINEMA(
        title = "Cinema",
        subtitle = "Poltrone e grande schermo",
        direction = "on the armrest of a red cinema seat, rows of plush seats and a large softly glowing movie screen in the background, atmospheric low lighting",
    ),
    THEATER(
        title = "Teatro",
        subtitle = "Sipario e riflettori",
        direction = "on a wooden theater stage framed by giant red velvet curtains, warm theatrical spotlights and softly blurred audience seats in the background",
    );
}
