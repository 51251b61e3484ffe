/*
 * Converts a StudioDraft to and from an org.json object, one key per field, with every enum
 * written and read by its constant name. draftJson and draftFromJson must use the same key
 * strings. A key written under one name and read under another is not an error: it quietly falls
 * back to the new-draft default. headScale is written as a double and narrowed back to Float on
 * read.
 */
package it.talsara.app

import it.talsara.shared.Action
import it.talsara.shared.ImageSituation
import it.talsara.shared.MediaKind
import it.talsara.shared.Scene
import it.talsara.shared.StudioDraft
import it.talsara.shared.VisualStyle
import org.json.JSONArray
import org.json.JSONObject

/** A draft as JSON, for the gallery journal and the saved drafts. Enums are stored by name. */
fun draftJson(draft: StudioDraft): JSONObject = JSONObject()
    .put("kind", draft.kind.name).put("style", draft.style.name).put("scene", draft.scene.name)
    .put("actions", JSONArray(draft.actions.map { it.name })).put("details", draft.details).put("team", draft.team)
    .put("miniature", draft.miniature).put("headScale", draft.headScale.toDouble()).put("fullBody", draft.fullBody)
    .put("seconds", draft.seconds).put("resolution", draft.resolution).put("aspectRatio", draft.aspectRatio)
    .put("audio", draft.audio).put("situation", draft.situation.name).put("backgroundColor", draft.backgroundColor)
    .put("automaticDuration", draft.automaticDuration)

/** Missing fields take the defaults of a new draft; an unknown name throws. */
fun draftFromJson(json: JSONObject): StudioDraft {
    // A fresh draft supplies every fallback, so JSON that lacks a key loads with the value a new
    // draft would have.
    val d = StudioDraft()
    // Each enum goes through valueOf, which throws IllegalArgumentException on a name that is not
    // a constant. A present actions array replaces the default list entirely, so an empty array
    // gives no actions. Example: {"kind":"VIDEO"} becomes a video draft with every other field at
    // its default.
    return StudioDraft(
        kind = MediaKind.valueOf(json.optString("kind", d.kind.name)),
        style = VisualStyle.valueOf(json.optString("style", d.style.name)),
        scene = Scene.valueOf(json.optString("scene", d.scene.name)),
        actions = json.optJSONArray("actions")?.let { a -> (0 until a.length()).map { Action.valueOf(a.getString(it)) } } ?: d.actions,
        details = json.optString("details", d.details),
        team = json.optString("team", d.team),
        miniature = json.optBoolean("miniature", d.miniature),
        headScale = json.optDouble("headScale", d.headScale.toDouble()).toFloat(),
        fullBody = json.optBoolean("fullBody", d.fullBody),
        seconds = json.optInt("seconds", d.seconds),
        resolution = json.optString("resolution", d.resolution),
        aspectRatio = json.optString("aspectRatio", d.aspectRatio),
        audio = json.optBoolean("audio", d.audio),
        situation = ImageSituation.valueOf(json.optString("situation", d.situation.name)),
        backgroundColor = json.optString("backgroundColor", d.backgroundColor),
        automaticDuration = json.optBoolean("automaticDuration", d.automaticDuration),
    )
}
