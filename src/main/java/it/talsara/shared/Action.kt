/*
 * Defines the fixed catalogue of actions a character can perform. Each constant bundles an Italian
 * [title], a duration in [seconds], an [ActionCategory] and an English [direction] that narrates
 * the motion step by step. The shown durations are only 2, 3 or 4 seconds. Constants are not
 * declared in category order, so code that lists them by section has to group on [category] rather
 * than rely on declaration order or ordinals. ActionBeat pairs one of these constants with from
 * and until boundaries. ImageSituation is a separate enum whose constants may share names or
 * titles with these, but the two are not interchangeable.
 */
package it.talsara.shared

/**
 * The selectable actions. Each [direction] describes the motion to perform, [seconds] its
 * duration and [category] the section it is listed under.
 */
enum class Action(
    val title: String,
    val seconds: Int,
    val category: ActionCategory,
    val direction: String,
) {
    /**
     * The shortest direction in the list: two seconds for a single facial change, with no props
     * and no body movement.
     */
    SMILE("Sorridi", 2, ActionCategory.EMOTIONS, "Smile warmly at the camera"),
    /**
     * OBJECTS actions introduce their prop inside the direction itself. Here, as in COFFEE and
     * FLOWER, a giant human hand brings the prop in, and "miniature" or "tiny" keeps it at the
     * character's scale. Four seconds leaves room for the entry, the reaction and the hand-over.
     */
    ICE_CREAM(
        "Riceve gelato", 4, ActionCategory.OBJECTS,
        "A giant human hand enters from the bottom left holding a miniature soft-serve vanilla ice cream cone. The character reacts with wide excited eyes, smiles and physically takes the cone from the giant fingers using both tiny hands.",
    ),
    /**
     * EMOTIONS entries pair a facial change with one supporting body movement, such as the wiped
     * tear here, so the feeling reads within two seconds.
     */
    SAD("È triste", 2, ActionCategory.EMOTIONS, "The character becomes visibly sad, lowers the shoulders and gaze, and gently wipes a tear with one hand."),
    ANGRY("È arrabbiato", 2, ActionCategory.EMOTIONS, "The character frowns, furrows the eyebrows and clenches both fists in a visibly angry but non-violent reaction."),
    HAPPY("È felicissimo", 2, ActionCategory.EMOTIONS, "The character beams with overwhelming joy, raises both arms and makes a small joyful bounce, smiling brightly."),
    /**
     * The direction spells out the exact finger configuration and asks for an anatomically correct
     * hand. Other GESTURES entries that depend on finger positions, such as THUMBS_UP, PEACE and
     * RAISE_HAND, describe the fingers the same way.
     */
    MIDDLE_FINGER(
        "Fa il dito medio", 2, ActionCategory.GESTURES,
        "The character cheekily raises one hand toward the camera and clearly extends only the middle finger, with the other fingers naturally folded. Show an anatomically correct hand and the unambiguous middle-finger gesture.",
    ),
    SURPRISED("Resta a bocca aperta", 2, ActionCategory.EMOTIONS, "The character suddenly looks amazed, opens the eyes wide, raises the eyebrows and covers a small open mouth with both hands."),
    SHY("Arrossisce timidamente", 3, ActionCategory.EMOTIONS, "The character blushes subtly, glances down with a shy smile, brings the hands together and then looks warmly back at the camera."),
    WAVE("Saluta con la mano", 2, ActionCategory.GESTURES, "The character looks directly into the camera and gives a friendly small wave with one open hand and a warm smile."),
    /**
     * Its title matches ImageSituation.CHEER word for word, yet the two constants are unrelated,
     * so renaming one leaves the other unchanged. The direction limits the action to the selected
     * environment, miniature scale and original clothing; the clothing limit also appears in
     * TEAM_FLAG, STRONG_POSE and ROBOT_DANCE.
     */
    TEAM_CHEER(
        "Tifa la propria squadra", 4, ActionCategory.GESTURES,
        "The character enthusiastically cheers for their sports team, raising both arms and clapping rhythmically with a joyful expression. Perform the gesture entirely within the selected environment, preserving its surroundings, the miniature scale and original clothing.",
    ),
    /**
     * The closing "do not wave" separates this raised open hand from WAVE, which uses a similar
     * pose.
     */
    RAISE_HAND(
        "Chiede di parlare alzando la mano", 3, ActionCategory.GESTURES,
        "The character politely raises one open hand above the shoulder to ask for permission to speak, looks attentively toward the person leading the discussion and patiently holds the raised hand. Keep the fingers anatomically correct; do not wave.",
    ),
    BLOW_KISS("Manda un bacio", 3, ActionCategory.GESTURES, "The character touches the fingertips to the lips and gently blows a kiss toward the camera, extending the hand with an affectionate smile."),
    WINK("Fa l’occhiolino", 2, ActionCategory.GESTURES, "The character gives the camera one clearly visible playful wink, then returns to a natural cheeky smile without distorting the face."),
    THUMBS_UP("Alza il pollice", 2, ActionCategory.GESTURES, "The character raises one hand in a clear thumbs-up gesture, with the other fingers naturally curled, and nods approvingly."),
    HEART_HANDS("Fa un cuore con le mani", 3, ActionCategory.GESTURES, "The character brings both hands together at chest height, forming a recognizable heart shape with the thumbs and fingers, then smiles at the camera."),
    /**
     * MOVEMENT directions anchor the character on the scene's surface and end in a stable stance,
     * as here and in JUMP, SPIN and MOONWALK.
     */
    DANCE("Balla felice", 4, ActionCategory.MOVEMENT, "The character stands securely on the scene's surface and performs a cheerful little dance with alternating side steps, rhythmic shoulders and relaxed swinging arms."),
    /**
     * "Stands up if needed" covers a character who starts seated, so the twirl still begins from a
     * standing pose.
     */
    SPIN("Fa una piroetta", 3, ActionCategory.MOVEMENT, "The character stands up if needed and performs one smooth full-body twirl in place, then stops facing the camera with balanced feet and a delighted expression."),
    JUMP("Salta di gioia", 3, ActionCategory.MOVEMENT, "The character bends the knees, makes one small joyful jump with both arms raised, and lands gently and stably on the same surface."),
    BOW("Fa un inchino", 3, ActionCategory.MOVEMENT, "The character stands upright, places one hand over the chest, makes a courteous theatrical bow and smoothly returns upright."),
    MOONWALK("Fa il moonwalk", 4, ActionCategory.MOVEMENT, "The character stands on the stable surface and performs a short playful moonwalk, sliding backwards while alternately lifting the heels, with natural balance and coherent legs."),
    STRETCH("Si stiracchia", 3, ActionCategory.MOVEMENT, "The character slowly stretches both arms above the head, gently arches the back, relaxes the shoulders and returns to a comfortable pose."),
    /**
     * The direction limits the action to one small sip, so it finishes within four seconds with
     * the cup lowered again.
     */
    COFFEE(
        "Beve un caffè", 4, ActionCategory.OBJECTS,
        "A giant human hand offers a tiny ceramic espresso cup. The character carefully takes it, enjoys one small sip, and lowers the cup with a satisfied expression.",
    ),
    FLOWER(
        "Riceve un fiore", 4, ActionCategory.OBJECTS,
        "A giant human hand gently offers a miniature flower. The character takes its stem, brings the flower close to smell it, and smiles appreciatively.",
    ),
    /**
     * The box contents are given only as a warm glow, so the direction names no specific object
     * inside.
     */
    GIFT(
        "Apre un regalo", 4, ActionCategory.OBJECTS,
        "A small wrapped gift box rests within reach. The character unties its ribbon, lifts the lid and reacts with delighted curiosity to the warm glow inside, keeping the box physically consistent.",
    ),
    /**
     * The direction ends with the character still on the surface, so the balloon only bobs and
     * does not lift them.
     */
    BALLOON(
        "Gioca con un palloncino", 4, ActionCategory.OBJECTS,
        "The character takes hold of the string of a small colorful balloon floating just above the head, gently tugs it and watches it bob, remaining firmly on the scene's surface.",
    ),
    /**
     * Sound-based GAGS entries end by asking for the effect to be conveyed visually, as HICCUP and
     * LAUGH also do, so the result does not depend on audio.
     */
    SNEEZE(
        "Fa uno starnuto", 3, ActionCategory.GAGS,
        "The character's nose twitches, the eyes briefly close and the character makes one small comic sneeze into the elbow, then recovers with an embarrassed smile. Convey the sneeze visually.",
    ),
    HICCUP(
        "Ha il singhiozzo", 3, ActionCategory.GAGS,
        "The character makes two tiny involuntary hiccup bounces of the shoulders and chest, looks surprised, and lightly places a hand over the mouth. Convey the hiccups visually.",
    ),
    YAWN("Sbadiglia assonnato", 3, ActionCategory.GAGS, "The character grows sleepy, covers a broad natural yawn with one hand, rubs one eye and gives the camera a drowsy smile."),
    LAUGH(
        "Scoppia a ridere", 3, ActionCategory.GAGS,
        "The character suddenly breaks into a warm laugh, with a natural open smile, gently shaking shoulders and a hand resting on the belly. Convey the laughter visually without requiring audio.",
    ),
    HIDE(
        "Gioca a nascondino", 3, ActionCategory.GAGS,
        "The character covers the eyes with both hands, peeks through the fingers, then opens the hands to reveal a mischievous smile in a playful peekaboo gesture.",
    ),
    /**
     * MAGIC effects are kept small and local; here a single spark dissolves into only a few
     * particles.
     */
    SPARKLES(
        "Crea una scintilla magica", 4, ActionCategory.MAGIC,
        "The character cups both hands and conjures one tiny warm glowing spark between the palms. The spark rises gently and dissolves into a few subtle light particles while the character watches with wonder.",
    ),
    BUBBLES(
        "Soffia bolle di sapone", 4, ActionCategory.MAGIC,
        "The character holds a miniature soap-bubble wand, gently blows through it and watches a few translucent iridescent bubbles drift past the face, tracking them with delighted eyes.",
    ),
    BUTTERFLY(
        "Incontra una farfalla", 4, ActionCategory.MAGIC,
        "A delicate butterfly flutters into the scene and lands gently on the character's outstretched fingertip. The character holds still, looks at it with wonder, and smiles as it opens its wings.",
    ),
    /**
     * Attention goes just beside the camera, unlike SMILE and WAVE, which look straight into it.
     */
    CURIOUS("È curioso", 3, ActionCategory.EMOTIONS, "The character leans forward slightly, tilts the head and raises one eyebrow, studying something just beside the camera with lively curiosity."),
    PROUD("È fiero di sé", 3, ActionCategory.EMOTIONS, "The character straightens up, rests both hands on the hips and lifts the chin with a small proud smile, keeping a natural recognizable face."),
    RELIEVED("Tira un sospiro di sollievo", 3, ActionCategory.EMOTIONS, "The character visibly exhales, releases tense shoulders and places a hand over the heart, finishing with a relieved smile. Communicate relief through body movement."),
    SUSPICIOUS("Guarda con sospetto", 3, ActionCategory.EMOTIONS, "The character narrows the eyes slightly, glances sideways and slowly turns the head back toward the camera with a skeptical raised eyebrow."),
    DETERMINED("Si carica di grinta", 3, ActionCategory.EMOTIONS, "The character plants both feet firmly, takes a visible steady breath and draws one clenched fist toward the chest with a focused determined expression."),
    /**
     * This action is filed under GESTURES even though, like several OBJECTS entries, it brings in
     * a giant hand. The category is set per constant and is not inferred from the direction.
     */
    HIGH_FIVE(
        "Dà il cinque", 4, ActionCategory.GESTURES,
        "A giant open human hand approaches slowly from the side. The character reaches up and gently taps its palm with one tiny open palm in a playful high five, then lowers the arm.",
    ),
    SHUSH("Chiede silenzio", 2, ActionCategory.GESTURES, "The character gently places one upright index finger in front of the lips, looking into the camera with a playful conspiratorial expression."),
    PEACE("Fa il segno della vittoria", 2, ActionCategory.GESTURES, "The character raises one hand and extends the index and middle fingers in a clear V sign, with the other fingers naturally folded, smiling at the camera."),
    APPLAUSE("Fa un applauso", 3, ActionCategory.GESTURES, "The character brings both open palms together in three small clearly separated claps, then relaxes the hands with an appreciative smile."),
    BECKON("Fa cenno di avvicinarsi", 3, ActionCategory.GESTURES, "The character extends one hand toward the camera, palm upward, and gently curls the fingers twice in an inviting come-closer gesture."),
    TIPTOE("Cammina in punta di piedi", 4, ActionCategory.MOVEMENT, "The character takes three careful tiny steps on tiptoe across a stable surface, arms slightly extended for balance, then pauses with a mischievous smile."),
    ROBOT_DANCE("Balla come un robot", 4, ActionCategory.MOVEMENT, "The character performs a short robot dance with deliberate angular elbow movements and small stop-start steps, preserving natural human joints and original clothing."),
    /**
     * The direction forbids a real instrument because the motion is mimed. INVISIBLE_WALL and
     * FLYING_KISS_CATCH carry similar negative limits: no wall is drawn and the kiss stays
     * invisible.
     */
    AIR_GUITAR("Suona la chitarra immaginaria", 4, ActionCategory.MOVEMENT, "The character mimes holding a guitar, one hand fretting an invisible neck while the other strums, gently rocking on planted feet. Do not add a real instrument."),
    BALANCE("Sta su una gamba", 3, ActionCategory.MOVEMENT, "The character slowly lifts one knee, spreads both arms to balance on the other foot, holds briefly and gently places the raised foot back down."),
    /**
     * This action needs a low stable edge within the selected scene for the character to sit on.
     */
    SIT_SWING("Dondola le gambe", 4, ActionCategory.MOVEMENT, "The character sits naturally on a low stable edge in the selected scene, supports the body with both hands and happily swings the lower legs back and forth."),
    PIZZA("Mangia una mini pizza", 4, ActionCategory.OBJECTS, "A miniature pizza slice rests on a tiny plate within reach. The character picks it up, takes one small bite and lowers it with a pleased smile, keeping the slice consistent."),
    /**
     * The pages must carry no readable text. SELFIE likewise keeps its screen unreadable, and
     * ImageSituation.BOOK repeats the same limit.
     */
    BOOK("Sfoglia un libro", 4, ActionCategory.OBJECTS, "The character opens a tiny book resting within reach, carefully turns one page and studies it with interest. Pages have indistinct marks with no readable text."),
    SELFIE("Si scatta un selfie", 4, ActionCategory.OBJECTS, "The character picks up a miniature smartphone, holds it at arm's length facing the face, smiles for a selfie and lowers it. Keep the screen unreadable and the device physically consistent."),
    PAPER_PLANE("Lancia un aeroplanino", 4, ActionCategory.OBJECTS, "The character lifts a tiny folded paper airplane from the surface, gently launches it forward and follows its short smooth flight with the eyes."),
    UMBRELLA("Apre un ombrellino", 4, ActionCategory.OBJECTS, "The character picks up a miniature closed umbrella, smoothly opens its canopy overhead and admires it while holding the same handle. Preserve the selected environment and weather."),
    INVISIBLE_WALL(
        "Tocca un muro invisibile", 4, ActionCategory.GAGS,
        "The character presses both open palms against an imaginary vertical wall, explores its invisible surface with two small hand movements and looks puzzled. Do not draw a wall.",
    ),
    STICKY_SHOE(
        "Ha una scarpa appiccicata", 4, ActionCategory.GAGS,
        "One foot seems briefly stuck to the surface. The character makes two gentle comic attempts to lift it, frees it and regains balance without falling or changing footwear.",
    ),
    /**
     * The shadow must follow the scene lighting, which ties this action to whatever environment is
     * selected. LEVITATE carries a similar shadow requirement.
     */
    CHASE_SHADOW(
        "Insegue la propria ombra", 4, ActionCategory.GAGS,
        "The character notices the natural shadow on the surface, tries to touch it with one foot and looks amused when it moves with the body. Keep the shadow consistent with scene lighting.",
    ),
    STRONG_POSE(
        "Mostra i muscoli", 3, ActionCategory.GAGS,
        "The character raises both bent arms in a playful bodybuilder pose, glances proudly at the tiny biceps and gives a cheeky grin. Keep the selected head-to-body proportions and original clothing.",
    ),
    FLYING_KISS_CATCH(
        "Acchiappa un bacio", 3, ActionCategory.GAGS,
        "The character pretends to spot a kiss floating toward the face, catches it gently in one hand and presses that hand to the cheek with a delighted smile. Keep the kiss invisible.",
    ),
    LEVITATE("Si solleva in aria", 4, ActionCategory.MAGIC, "The character slowly floats a few centimeters above the surface with relaxed outstretched arms, looks amazed and gently settles back onto both feet. Preserve body anatomy and cast a coherent shadow."),
    LIGHT_HEART("Disegna un cuore di luce", 4, ActionCategory.MAGIC, "The character traces a small heart in the air with one fingertip, leaving a delicate warm glowing trail. The completed heart hovers briefly and softly fades."),
    SNOW_GLOBE("Crea una piccola nevicata", 4, ActionCategory.MAGIC, "The character raises both palms and conjures a small local swirl of sparkling snowflakes above the hands, watches them fall and melt, preserving the surrounding scene and clothing."),
    GROW_FLOWER("Fa sbocciare un fiore", 4, ActionCategory.MAGIC, "A tiny closed flower bud sits in a small pot within reach. The character touches it with one fingertip and watches its petals gently open, then smiles in wonder."),
    FIREFLY("Accoglie una lucciola", 4, ActionCategory.MAGIC, "One tiny glowing firefly approaches the character's cupped hands, hovers just above the palms and slowly flies away as the character watches with a soft smile."),
    /**
     * The last constant ends with a trailing comma and no semicolon. Kotlin allows this only
     * because the enum body declares no members; adding a property or function would need a
     * semicolon, as in ImageSituation.
     */
    TEAM_FLAG(
        "Sventola la bandiera della…", 4, ActionCategory.OBJECTS,
        "The character picks up a miniature flag on a small pole and enthusiastically waves it from side to side with a proud supporter smile. The fabric moves naturally and the pole remains firmly held; preserve the person's original clothing.",
    ),
}
