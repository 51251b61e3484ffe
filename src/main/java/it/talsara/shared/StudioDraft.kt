/*
 * StudioDraft holds one set of choices for generating an image or a short video, and each change
 * returns a copy rather than mutating it. fitDuration snaps a video's length to a duration from
 * the model's capabilities. problem checks the draft in a fixed order and returns the first
 * Italian error message, or null when the draft passes. prompt turns the draft into English
 * generation instructions and, for videos, uses timeline to split the seconds among the chosen
 * actions. needsTeam and minimumSeconds are derived on each read and are shared by validation,
 * timing and the prompt.
 */
package it.talsara.shared

data class StudioDraft(
    val kind: MediaKind = MediaKind.IMAGE,
    val style: VisualStyle = VisualStyle.PHOTO,
    val scene: Scene = Scene.WINDOW,
    val actions: List<Action> = listOf(Action.SMILE),
    val details: String = "",
    val team: String = "",
    val miniature: Boolean = true,
    val headScale: Float = 1.5f,
    val fullBody: Boolean = true,
    val seconds: Int = 5,
    val resolution: String = "720p",
    val aspectRatio: String = "9:16",
    val audio: Boolean = false,
    val situation: ImageSituation = ImageSituation.PORTRAIT,
    val backgroundColor: String = "#D5FF63",
    val automaticDuration: Boolean = true,
) {
    /**
     * A football field scene always needs a team; otherwise images follow the situation's flag and
     * videos need one only when a cheer or flag action is chosen.
     */
    val needsTeam: Boolean
        get() = scene == Scene.FOOTBALL_FIELD || when (kind) {
            MediaKind.IMAGE -> situation.requiresTeam
            else -> actions.any { it == Action.TEAM_CHEER || it == Action.TEAM_FLAG }
        }

    /**
     * Sum of every chosen action's seconds; it is zero when no actions are chosen.
     */
    val minimumSeconds: Int
        get() = actions.sumOf(Action::seconds)

    fun fitDuration(capabilities: ModelCapabilities?): StudioDraft {
        if (kind != MediaKind.VIDEO) return this
        // In automatic mode the length is exactly what the actions need; otherwise the user's
        // seconds are kept unless they are too short, and either way it is at least 1.
        val required = (if (automaticDuration) minimumSeconds else maxOf(seconds, minimumSeconds))
            .coerceAtLeast(1)
        // Null capabilities give an empty list; non-positive and repeated durations are dropped
        // and the rest sorted ascending.
        val durations = capabilities?.durations.orEmpty()
            .filter { it > 0 }
            .distinct()
            .sorted()
        // For example, durations [10, 5, 5, 0] become [5, 10], so a requirement of 7 selects 10. A
        // requirement of 12 falls back to 10, which problem then rejects as too short. With no
        // durations at all, automatic mode uses the requirement and manual mode keeps seconds.
        val selected = durations.firstOrNull { it >= required }
            ?: durations.lastOrNull()
            ?: if (automaticDuration) required else seconds
        return copy(seconds = selected)
    }

    /**
     * For example, moving C by -2 in [A, B, C] gives current 2 and target 0, producing [C, A, B].
     * indexOf finds only the first occurrence of the action.
     */
    fun moveAction(action: Action, delta: Int): StudioDraft {
        val current = actions.indexOf(action)
        val target = current + delta
        // An absent action or a target outside the list returns the draft unchanged.
        if (current < 0 || target !in actions.indices) return this
        return copy(actions = actions.toMutableList().also { list ->
            list.removeAt(current)
            list.add(target, action)
        })
    }

    fun timeline(): List<ActionBeat> {
        // When the seconds do not cover the actions, there are no beats, and prompt then writes no
        // timed steps.
        if (actions.isEmpty() || seconds < minimumSeconds) return emptyList()
        var cursor = 0
        val extra = seconds - minimumSeconds
        // Spare seconds are spread evenly, the remainder going to the first actions.
        return actions.mapIndexed { index, action ->
            val beatSeconds = action.seconds + extra / actions.size + if (index < extra % actions.size) 1 else 0
            // Beats are contiguous: each beat starts where the previous one ends, and the last
            // ends at seconds.
            ActionBeat(action, cursor, cursor + beatSeconds).also { cursor += beatSeconds }
        }
    }

    /**
     * Branches run top to bottom and only the first failure is reported. The capabilities!! calls
     * are reached only for videos after the null branch has been passed, and images stop at the
     * kind check before reaching them.
     */
    fun problem(hasReference: Boolean, capabilities: ModelCapabilities?): String? = when {
        details.length > 1_000 -> "Usa al massimo 1.000 caratteri nei dettagli."
        kind == MediaKind.VIDEO && actions.isEmpty() -> "Scegli almeno un'azione."
        kind == MediaKind.VIDEO && actions.distinct().size != actions.size ->
            "Ogni azione può comparire una sola volta."
        // matches requires the whole string, so only # followed by exactly six hex digits passes.
        scene == Scene.SOLID && !Regex("#[0-9A-Fa-f]{6}").matches(backgroundColor) ->
            "Scegli un colore valido, ad esempio #D5FF63."
        kind == MediaKind.VIDEO && scene == Scene.TRANSPARENT ->
            "Lo sfondo trasparente è disponibile solo per le foto."
        // This range check applies to images and videos alike, even when miniature is off.
        headScale !in 1f..3f -> "Le proporzioni devono essere comprese tra 1 e 3."
        // A team name is required only when needsTeam is true, and it must be non-blank and at
        // most 60 characters.
        needsTeam && (team.isBlank() || team.length > 60) ->
            "Scrivi il nome della squadra (massimo 60 caratteri)."
        kind == MediaKind.VIDEO && !hasReference -> "Aggiungi una foto per creare il tuo mini video."
        kind == MediaKind.VIDEO && seconds < minimumSeconds ->
            "Servono almeno $minimumSeconds secondi per queste azioni."
        kind == MediaKind.VIDEO && capabilities == null ->
            "Aggiorna il catalogo per verificare le opzioni del modello."
        kind == MediaKind.VIDEO && seconds !in capabilities!!.durations ->
            "Questa durata non è supportata dal modello."
        kind == MediaKind.VIDEO && resolution !in capabilities!!.resolutions ->
            "Questa risoluzione non è supportata dal modello."
        kind == MediaKind.VIDEO && aspectRatio !in capabilities!!.ratios ->
            "Questo formato non è supportato dal modello."
        kind == MediaKind.VIDEO && audio && !capabilities!!.supportsAudio ->
            "Il modello non espone il controllo audio."
        else -> null
    }

    /**
     * nativeTransparency chooses between asking for a real alpha background and asking for a pure
     * green chroma-key backdrop.
     */
    fun prompt(hasReference: Boolean, nativeTransparency: Boolean = false): String = buildString {
        append(if (kind == MediaKind.IMAGE) "Create one single still image, one coherent pose, no collage. "
        else "Create a $seconds-second continuous video in one unbroken shot. ")
        append("Visual style, apply consistently throughout: ${style.direction} ")
        if (hasReference) append(
            "Use the reference to preserve the subject's identity, recognizable facial features, hairstyle, " +
                "exact clothing, colors, garment fit, accessories and body build, translated into the chosen " +
                "visual style. Preserve the person's weight, shoulder width, torso volume and limb proportions. " +
                "Replace the original background. ",
        ) else append("Create the subject described below, or a friendly adult character when unspecified. ")
        if (miniature) append(
            "Make the subject a miniature relative to the environment, retaining their body build and outfit. " +
                "Miniature describes scene scale, not a thinner, shorter or compacted torso. ",
        )
        when (scene) {
            Scene.SOLID -> append(
                "Setting: a completely uniform solid-color backdrop $backgroundColor, with no gradient, " +
                    "pattern, scenery, horizon line or floor seam. Keep this exact background color throughout. ",
            )
            Scene.TRANSPARENT -> {
                if (nativeTransparency) append(
                    "Create an isolated cutout on a truly transparent alpha background, no scenery, " +
                        "no cast shadow, no checkerboard pattern or simulated transparency. ",
                ) else append(
                    "For compositing: isolate the entire subject and props on a perfectly uniform pure green " +
                        "chroma-key background RGB(0,255,0), hex #00FF00. The backdrop alone must stay pure green " +
                        "even if the foreground style is monochrome. No scenery, horizon, floor, cast shadow, " +
                        "gradient, checkerboard, green spill or green outline. Leave clear green margins on all " +
                        "four image edges. ",
                )
            }
            else -> append("Setting: ${scene.direction}. ")
        }
        // The team line is added only when needsTeam is true, so a stale team value is otherwise
        // left out.
        if (needsTeam) append("Team: $team; use its recognizable colors on flags and scarves. ")
        append(
            if (fullBody) "Framing only: show the entire character from the top of the head to the feet, " +
                "with room around the enlarged head. Reconstruct only body parts missing from the reference, " +
                "consistent with the person's build and clothing. Fit the character by widening the camera " +
                "framing, never by shrinking the head. "
            else "Use a portrait crop while retaining the selected head-to-body ratio. ",
        )
        if (kind == MediaKind.VIDEO) {
            append(
                "Start already transformed inside the scene at 0s: no original photo intro, no morphing " +
                    "transition. ",
            )
            // Each beat becomes a tag such as "[0s-4s]" followed by that action's direction.
            timeline().forEach { beat ->
                append("[${beat.from}s-${beat.until}s] ${beat.action.direction} ")
            }
            append(
                "Maintain identity, style, proportions and spatial continuity across frames. Put down held " +
                    "props before gestures needing free hands. ",
            )
        } else append("Pose: ${situation.direction} ")
        // Details are trimmed and only included when they contain non-blank text.
        if (details.isNotBlank()) append("Additional subject and scene details: ${details.trim()}. ")
        if (miniature) {
            append(
                "PRIORITY CHARACTER PROPORTIONS, overriding style, pose and framing defaults: ",
            )
            // Only an exact 1.0 keeps the reference ratio; any other value is interpolated, so 1.5
            // becomes "1.5x".
            if (headScale == 1f) append(
                "Keep the reference head-to-body ratio at 1.0x. ",
            ) else append(
                "Enlarge ONLY the head to $headScale" + "x its reference width and height relative to the " +
                    "unchanged body. The result must have a visibly oversized big head, not ordinary human " +
                    "head-to-body proportions. ",
            )
            append(
                "Keep the same body build, torso volume, shoulder width, limb lengths and clothing fit; do not " +
                    "slim, bulk up, shorten or compress the body to create the effect. Preserve facial " +
                    "identity within the enlarged head. Full-body framing and photographic rendering must not " +
                    "normalize this ratio. ",
            )
            // Videos get an extra line so the head size and build stay fixed across frames.
            if (kind == MediaKind.VIDEO) append("Lock this head size and body build from the first frame to the last. ")
        }
        // The aspect ratio string is inserted as given, for example "9:16".
        append("Compose for aspect ratio $aspectRatio. No added text, captions or watermark.")
    }
}
