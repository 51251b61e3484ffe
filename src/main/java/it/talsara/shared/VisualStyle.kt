/*
 * Lists the rendering styles on offer, each with an Italian title and caption and an English
 * direction that spells out the look in full sentences. As with Scene, declaration order fixes
 * ordinal and entries order. Unlike Scene's phrases, these directions are standalone sentences
 * that end with a period.
 */
package it.talsara.shared

enum class VisualStyle(val title: String, val caption: String, val direction: String) {
    /**
     * Extends photographic rendering to exaggerated proportions, so realism holds even when the
     * body is distorted.
     */
    PHOTO(
        title = "Fotorealistico",
        caption = "Come una foto",
        direction = "Photorealistic photography, lifelike skin, physically accurate light and fine real-world textures; photographic rendering also applies to deliberately exaggerated proportions.",
    ),
    CINEMA(
        title = "Cinematografico",
        caption = "Da grande schermo",
        direction = "Cinematic realism, film color grading, dramatic soft light, shallow depth of field and believable textures.",
    ),
    /**
     * Adds a guard against replacing the subject's own clothing and build with armor, weapons or a
     * costume.
     */
    FORTNITE(
        title = "Fortnite",
        caption = "Il tuo avatar da battle royale",
        direction = "Fortnite-inspired stylized 3D game character, bold sculpted shapes, vibrant colors, clean detailed materials, expressive face and crisp game-engine lighting. Keep the subject's own outfit and build, without adding armor, weapons or a different costume.",
    ),
    THREE_D(
        title = "Cartoon 3D",
        caption = "Volume e personalità",
        direction = "Stylized 3D animated character, rounded forms, expressive face, soft global illumination and polished rendered materials.",
    ),
    GHIBLI(
        title = "Ghibli",
        caption = "Un piccolo mondo magico",
        direction = "Hand-painted Japanese fantasy animation, watercolor scenery, warm pastoral light, gentle expressive faces, whimsical details and cel-painted characters.",
    ),
    ANIME(
        title = "Anime",
        caption = "Energia da protagonista",
        direction = "Japanese anime illustration, expressive eyes, clean linework, cel shading and dynamic composition.",
    ),
    /**
     * The only monochrome style, and it explicitly rules out speech bubbles.
     */
    MANGA(
        title = "Manga",
        caption = "Inchiostro e carattere",
        direction = "Black-and-white Japanese manga drawing, expressive ink linework, screentone shading, crisp graphic shapes, no speech bubbles.",
    ),
    /**
     * Its proportions depend on outside instructions: head-size and build instructions win when
     * given, otherwise oversized heads are the fallback.
     */
    CHIBI(
        title = "Chibi",
        caption = "Mini, ma con carattere",
        direction = "Cute chibi illustration, expressive face, simplified features, clean outlines and pastel colors. Follow the explicit head-size and body-build instructions when provided; otherwise use classic oversized-head chibi proportions.",
    ),
    /**
     * Explicitly excludes photographic textures and 3D rendering, the opposite of PHOTO and
     * THREE_D.
     */
    CARTOON(
        title = "Cartoon 2D",
        caption = "Colore senza limiti",
        direction = "Flat 2D cartoon illustration, bold clean outlines, playful shapes, solid vivid colors and minimal shading; no photographic textures or 3D rendering.",
    );
}
