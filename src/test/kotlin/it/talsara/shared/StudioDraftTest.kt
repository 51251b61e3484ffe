/*
 * Checks StudioDraft's rules against one video model: 720p only, 5, 10 or 15 seconds, 9:16, 0.1
 * per second at 720p and 0.002 per reference image. It covers the order in which problem() reports
 * faults and how fitDuration picks a length. It also covers how timeline() splits that length
 * among actions, what prompt() writes and what estimate() charges.
 */
package it.talsara.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StudioDraftTest {
    private val caps = ModelCapabilities(
        "m", "M", resolutions = listOf("720p"), durations = listOf(5, 10, 15), ratios = listOf("9:16"),
        videoRates = mapOf("720p" to 0.1), inputImageRate = 0.002,
    )
    private val video = StudioDraft(kind = MediaKind.VIDEO, actions = listOf(Action.WAVE, Action.DANCE), seconds = 10)

    @Test
    fun problemsComeInTheirOrder() {
        // Each case breaks the rule under test even where later rules are broken too, so its
        // message shows that rule is checked first; here, overlong details win over the empty
        // actions.
        assertEquals("Usa al massimo 1.000 caratteri nei dettagli.", video.copy(details = "x".repeat(1_001), actions = emptyList()).problem(false, null))
        assertEquals("Scegli almeno un'azione.", video.copy(actions = emptyList()).problem(true, caps))
        assertEquals("Ogni azione può comparire una sola volta.", video.copy(actions = listOf(Action.WAVE, Action.WAVE)).problem(true, caps))
        // Five hex digits after # are not a valid colour.
        assertEquals("Scegli un colore valido, ad esempio #D5FF63.", StudioDraft(scene = Scene.SOLID, backgroundColor = "#D5FF6").problem(false, null))
        assertEquals("Lo sfondo trasparente è disponibile solo per le foto.", video.copy(scene = Scene.TRANSPARENT).problem(true, caps))
        // A head scale of 3.5 is outside 1 to 3 when miniature is off.
        assertEquals("Le proporzioni devono essere comprese tra 1 e 3.", StudioDraft(miniature = false, headScale = 3.5f).problem(false, null))
        val team = "Scrivi il nome della squadra (massimo 60 caratteri)."
        // The football field, the flag situation and the team-flag action each need a team name of
        // at most 60 characters; a named team with the cheer situation passes.
        assertEquals(team, StudioDraft(scene = Scene.FOOTBALL_FIELD).problem(false, null))
        assertEquals(team, StudioDraft(situation = ImageSituation.FLAG, team = "x".repeat(61)).problem(false, null))
        assertEquals(team, video.copy(actions = listOf(Action.TEAM_FLAG)).problem(true, caps))
        assertNull(StudioDraft(situation = ImageSituation.CHEER, team = "Roma").problem(false, null))
        // With false as the first argument the add-a-photo message comes, even with a known model.
        assertEquals("Aggiungi una foto per creare il tuo mini video.", video.problem(false, caps))
        // Two actions need at least 6 seconds, so 5 fails, although the model lists it.
        assertEquals("Servono almeno 6 secondi per queste azioni.", video.copy(seconds = 5).problem(true, caps))
        assertEquals("Aggiorna il catalogo per verificare le opzioni del modello.", video.problem(true, null))
        // 7 is not among 5, 10 and 15; 1080p and 1:1 are not listed; and audio is asked of a model
        // without supportsAudio.
        assertEquals("Questa durata non è supportata dal modello.", video.copy(seconds = 7).problem(true, caps))
        assertEquals("Questa risoluzione non è supportata dal modello.", video.copy(resolution = "1080p").problem(true, caps))
        assertEquals("Questo formato non è supportato dal modello.", video.copy(aspectRatio = "1:1").problem(true, caps))
        assertEquals("Il modello non espone il controllo audio.", video.copy(audio = true).problem(true, caps))
        // The unchanged draft, with a photo and a model, has no problem.
        assertNull(video.problem(true, caps))
    }

    @Test
    fun fitDurationTakesTheShortestDurationThatFitsElseTheLongest() {
        // 5 is under the 6 that two actions need, so the shortest listed duration at or above 6,
        // which is 10, is taken; six actions need more than 15, so the longest, 15, is used.
        assertEquals(10, video.copy(seconds = 5).fitDuration(caps).seconds)
        assertEquals(15, video.copy(actions = Action.entries.take(6)).fitDuration(caps).seconds)
        // Even with automaticDuration off, an unlisted 12 moves up to the listed 15.
        assertEquals(15, video.copy(seconds = 12, automaticDuration = false).fitDuration(caps).seconds)
        // Without a model, automatic duration only raises 3 to the 6 that two actions need; with
        // it off, 3 stays, and with no actions the result is 1.
        assertEquals(6, video.copy(seconds = 3).fitDuration(null).seconds)
        assertEquals(3, video.copy(seconds = 3, automaticDuration = false).fitDuration(null).seconds)
        assertEquals(1, video.copy(actions = emptyList()).fitDuration(null).seconds)
        // A default draft, priced as an image below, keeps its 3 seconds.
        assertEquals(3, StudioDraft(seconds = 3).fitDuration(caps).seconds)
    }

    @Test
    fun timelineSpreadsSpareSecondsFirstActionsFirst() {
        val beats = video.copy(actions = listOf(Action.WAVE, Action.DANCE, Action.SMILE), seconds = 13).timeline()
        // 13 seconds over three actions come out as 4 for WAVE, 6 for DANCE and 3 for SMILE.
        assertEquals(listOf(0 to 4, 4 to 10, 10 to 13), beats.map { it.from to it.until })
        // Below the 6-second minimum, no timeline is made.
        assertTrue(video.copy(seconds = 5).timeline().isEmpty())
        // Moving WAVE down swaps it with DANCE; moving the first action up changes nothing.
        assertEquals(video.copy(actions = listOf(Action.DANCE, Action.WAVE)), video.moveAction(Action.WAVE, 1))
        assertEquals(video, video.moveAction(Action.WAVE, -1))
    }

    @Test
    fun promptCarriesBackdropTransparencyBeatsAndHeadScale() {
        val solid = StudioDraft(scene = Scene.SOLID, backgroundColor = "#FF967F").prompt(true)
        // The solid backdrop's hex colour, the default head scale of 1.5 and, with true, a pose
        // line all go into the prompt.
        assertTrue("backdrop #FF967F" in solid && "Enlarge ONLY the head to 1.5x" in solid && "Pose: " in solid)
        val keyed = StudioDraft(scene = Scene.TRANSPARENT).prompt(false)
        // With false, the prompt speaks of a subject described below; a transparent scene asks for
        // a pure-green chroma-key backdrop unless the model makes transparency natively.
        assertTrue("chroma-key background RGB(0,255,0)" in keyed && "subject described below" in keyed)
        assertFalse("chroma-key" in StudioDraft(scene = Scene.TRANSPARENT).prompt(false, nativeTransparency = true))
        val clip = video.copy(headScale = 1f, team = "Roma", actions = listOf(Action.WAVE, Action.TEAM_CHEER)).prompt(true)
        // Beats are written as second ranges, the team is named, and a head scale of 1 is written
        // as 1.0x.
        assertTrue("[0s-4s] ${Action.WAVE.direction}" in clip && "[4s-10s]" in clip && "Team: Roma" in clip && "1.0x" in clip)
    }

    @Test
    fun estimateChargesVideoSecondsAndTheReference() {
        // 0.1 × 10 seconds + 0.002 for the reference = 1.002.
        assertEquals(1.002, caps.estimate(video, hasReference = true)!!, 1e-9)
        // No rate for 480p, an incomplete price, or an image draft with no image rate each give no
        // estimate; an image rate of 0.05 alone is charged as it is.
        assertNull(caps.estimate(video.copy(resolution = "480p"), true))
        assertNull(caps.copy(priceComplete = false).estimate(video, true))
        assertNull(caps.estimate(StudioDraft(), false))
        assertEquals(0.05, caps.copy(imageRate = 0.05).estimate(StudioDraft(), false)!!, 0.0)
    }
}
