/*
 * Composable controls that edit a StudioDraft: picking and ordering video actions, choosing the
 * clip length, choosing an image situation, and setting the background. None of them keep the
 * draft. Each draws from the draft it is given and reports an edit by passing a copied draft to
 * change, so a selection only sticks once the caller stores that copy and recomposes.
 * VideoActionPicker adds and removes actions, and VideoSequenceEditor orders them and fits the
 * duration to draft.minimumSeconds. The only local state is the picker's search text and category
 * filter, kept with rememberSaveable.
 */
package it.talsara.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DirectionsRun
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BackHand
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SentimentSatisfied
import androidx.compose.material.icons.rounded.TheaterComedy
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import it.talsara.shared.Action
import it.talsara.shared.ActionCategory
import it.talsara.shared.ImageSituation
import it.talsara.shared.ModelCapabilities
import it.talsara.shared.Scene
import it.talsara.shared.StudioDraft
import kotlin.math.roundToInt

@Composable
fun VideoActionPicker(draft: StudioDraft, change: (StudioDraft) -> Unit) {
    // Used to drop focus, for example from the search field, whenever an action chip is toggled.
    val focus = LocalFocusManager.current
    // Holds a category name, or "SELECTED" to show only the chosen actions
    var category by rememberSaveable { mutableStateOf(ActionCategory.EMOTIONS.name) }
    // Search text is kept with rememberSaveable, so it survives recreation along with the
    // category.
    var query by rememberSaveable { mutableStateOf("") }
    // A non-blank query overrides the category and searches every action by trimmed,
    // case-insensitive title, so " sal " matches any title containing "SAL" or "sal". With a blank
    // query, "SELECTED" shows the actions already in the draft, and any other value shows the
    // actions of that category.
    val visible = Action.entries.filter { action ->
        if (query.isNotBlank()) action.title.contains(query.trim(), ignoreCase = true) else if (category == "SELECTED") draft.actions.contains(action) else action.category.name == category
    }
    Text("Dai vita alla scena", style = MaterialTheme.typography.titleLarge)
    Text("${Action.entries.size} possibilità. Cerca, combina e riordina i gesti nella tua sequenza.", color = muted, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Cerca un’azione") },
        leadingIcon = { Icon(Icons.Rounded.Search, null) },
        shape = RoundedCornerShape(14.dp),
        singleLine = true,
        trailingIcon = { if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { Icon(Icons.Rounded.Close, "Cancella ricerca") } }
    )
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Tapping a chip also clears the query, since a non-blank query would otherwise keep
        // hiding the chosen category. For the same reason, no chip shows as selected while a
        // search is active.
        FilterChip(selected = category == "SELECTED" && query.isBlank(), onClick = { category = "SELECTED"; query = "" }, label = { Text("Scelte (${draft.actions.size})") })
        ActionCategory.entries.forEach { filter ->
            FilterChip(selected = category == filter.name && query.isBlank(), onClick = { category = filter.name; query = "" }, label = { Text(filter.title) })
        }
    }
    // The count and minimum are read from the draft on each recomposition, so they follow every
    // change made through the chips below.
    Text("${draft.actions.size} ${if (draft.actions.size == 1) "azione scelta" else "azioni scelte"} · almeno ${draft.minimumSeconds} s", color = lime, style = MaterialTheme.typography.labelMedium)
    // A blank query selects the nothing-chosen message and a non-blank one selects the no-match
    // message. Only the list being empty decides whether either is shown.
    if (visible.isEmpty()) Text(if (query.isBlank()) "Nessuna azione selezionata. Esplora le categorie per iniziare." else "Nessuna azione trovata. Prova un’altra parola.", color = muted, style = MaterialTheme.typography.bodySmall)
    // draft.actions is an ordered list and its order is the sequence order. A tap removes the
    // action if present, otherwise appends it at the end, so actions added here never repeat.
    visible.forEach { action ->
        FilterChip(
            selected = action in draft.actions,
            onClick = { focus.clearFocus(); change(draft.copy(actions = if (action in draft.actions) draft.actions - action else draft.actions + action)) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            label = { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(action.title, modifier = Modifier.weight(1f)); Spacer(Modifier.width(8.dp)); Text("${action.seconds} s", color = muted) } },
            leadingIcon = {
                val icon = when (action.category) {
                    ActionCategory.EMOTIONS -> Icons.Rounded.SentimentSatisfied
                    ActionCategory.GESTURES -> Icons.Rounded.BackHand
                    ActionCategory.MOVEMENT -> Icons.AutoMirrored.Rounded.DirectionsRun
                    ActionCategory.OBJECTS -> Icons.Rounded.CardGiftcard
                    ActionCategory.GAGS -> Icons.Rounded.TheaterComedy
                    ActionCategory.MAGIC -> Icons.Rounded.AutoAwesome
                }
                Icon(icon, null, modifier = Modifier.size(20.dp))
            }
        )
    }
}

@Composable
fun VideoSequenceEditor(draft: StudioDraft, caps: ModelCapabilities?, change: (StudioDraft) -> Unit) {
    Spacer(Modifier.height(20.dp))
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
        Text("Ritmo e durata", style = MaterialTheme.typography.titleLarge)
        Text("${draft.seconds} s", color = lime, style = MaterialTheme.typography.titleLarge)
    }
    // Model durations are deduplicated, sorted ascending and cut below the draft's minimum. For
    // example, caps durations [10, 5, 5, 8] with a minimum of 6 give [8, 10]. Null caps yield an
    // empty list, which hides both the slider and the range row.
    val durations = caps?.durations.orEmpty().distinct().sorted().filter { it >= draft.minimumSeconds }
    Text(
        if (draft.automaticDuration) "Automatica · segue i tempi delle azioni scelte." else "Personalizzata · resta valida finché le azioni entrano nel tempo scelto.",
        color = muted,
        style = MaterialTheme.typography.bodySmall
    )
    Text("Allunga il tempo per gesti più distesi. Il costo si aggiorna subito.", color = muted, style = MaterialTheme.typography.bodySmall)
    // The slider moves over list indices, not seconds, so uneven gaps get even spacing. steps =
    // size - 2 puts a stop on every index: [5, 8, 10] gives range 0..2 with one step. A
    // draft.seconds not in the list has indexOf -1, coerced to 0, so the thumb sits at the first
    // stop. Dragging always turns automatic duration off.
    if (durations.size > 1) {
        Slider(
            value = durations.indexOf(draft.seconds).coerceAtLeast(0).toFloat(),
            onValueChange = { change(draft.copy(seconds = durations[it.roundToInt()], automaticDuration = false)) },
            modifier = Modifier.testTag("video-duration"),
            valueRange = 0f..(durations.lastIndex.toFloat()),
            steps = (durations.size - 2).coerceAtLeast(0)
        )
    }
    // Shows the shortest and longest offered durations next to the model title. The title is blank
    // when caps is null, though the list is empty in that case anyway.
    if (durations.isNotEmpty()) Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
        Text("${durations.first()} s", color = muted, style = MaterialTheme.typography.bodySmall)
        Text("${durations.last()} s · ${caps?.title.orEmpty()}", color = muted, style = MaterialTheme.typography.bodySmall)
    }
    // Only sets the flag back to automatic; this line leaves seconds as it is.
    if (!draft.automaticDuration) TextButton(onClick = { change(draft.copy(automaticDuration = true)) }) { Text("Usa automatica") }
    // Shown while the chosen length is below what the actions need. durations already holds only
    // values at or above the minimum, so adjusted is its smallest entry. It is null when no model
    // duration is long enough or caps is null; then the user is told to remove actions instead.
    if (draft.seconds < draft.minimumSeconds) Surface(Modifier.padding(vertical = 10.dp), RoundedCornerShape(14.dp), coral.copy(alpha = .1f)) {
        Column(Modifier.padding(14.dp)) {
            val adjusted = durations.firstOrNull { it >= draft.minimumSeconds }
            if (adjusted == null) Text("La sequenza richiede ${draft.minimumSeconds} s e supera la durata del modello. Rimuovi alcune azioni.", color = coral)
            else {
                Text("Queste azioni richiedono almeno ${draft.minimumSeconds} secondi.", color = coral)
                // Applying the fix also returns to automatic duration, not just the new seconds
                // value.
                TextButton(onClick = { change(draft.copy(seconds = adjusted, automaticDuration = true)) }) { Text("Applica ${adjusted} secondi") }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    Eyebrow("LA TUA SEQUENZA", lime)
    Spacer(Modifier.height(10.dp))
    // Computed once per composition and matched to actions by position. getOrNull falls back to
    // the action's own suggested seconds when the timeline has no entry at that index.
    val timeline = draft.timeline()
    if (draft.actions.isEmpty()) Text("Aggiungi un’azione per comporre il video.", color = muted)
    draft.actions.forEachIndexed { index, action ->
        Surface(Modifier.fillMaxWidth().padding(bottom = 8.dp), RoundedCornerShape(14.dp), panel) {
            Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Position is 1-based and zero-padded to two digits, so index 2 shows "03".
                Text((index + 1).toString().padStart(2, '0'), Modifier.width(30.dp), color = lime, style = MaterialTheme.typography.titleMedium)
                Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                    Text(action.title, style = MaterialTheme.typography.bodyMedium)
                    val beat = timeline.getOrNull(index)
                    Text(beat?.let { "${it.from}–${it.until} s" } ?: "${action.seconds} s suggeriti", color = muted, style = MaterialTheme.typography.bodySmall)
                }
                // The move buttons are disabled at the list ends. moveAction receives the action
                // itself and a direction of -1 or +1.
                IconButton({ change(draft.moveAction(action, -1)) }, enabled = index > 0) { Icon(Icons.Rounded.ArrowUpward, "Sposta su") }
                IconButton({ change(draft.moveAction(action, 1)) }, enabled = index < draft.actions.lastIndex) { Icon(Icons.Rounded.ArrowDownward, "Sposta giù") }
                // Removes the action from the sequence; the picker chip for it becomes unselected
                // on the next recomposition.
                IconButton({ change(draft.copy(actions = draft.actions - action)) }) { Icon(Icons.Rounded.Close, "Rimuovi") }
            }
        }
    }
    Text("Le azioni seguono questo ordine. Il tempo in più rende i gesti più distesi; i tempi indicati guidano l’AI.", color = muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun ImageSituationPicker(draft: StudioDraft, change: (StudioDraft) -> Unit) {
    Text("Cosa succede", style = MaterialTheme.typography.titleLarge)
    Text("Scegli la posa o la situazione da catturare in un solo istante.", color = muted, style = MaterialTheme.typography.bodySmall)
    // Situations are laid out two per row. With an odd count, the last row holds a single chip.
    ImageSituation.entries.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) gives each chip in a row an equal share of the width.
            row.forEach { item ->
                FilterChip(selected = draft.situation == item, onClick = { change(draft.copy(situation = item)) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), label = { Text(item.title) })
            }
        }
        Spacer(Modifier.height(6.dp))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BackgroundControls(draft: StudioDraft, change: (StudioDraft) -> Unit) {
    // Colour controls appear only for the SOLID scene; for other scenes the stored backgroundColor
    // is left untouched.
    if (draft.scene == Scene.SOLID) {
        Spacer(Modifier.height(12.dp))
        Text("Colore dello sfondo", style = MaterialTheme.typography.titleMedium)
        FlowRow(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Preset swatches are fixed strings, so parseColor is only ever fed these literal
            // values here. The selection check ignores case, so a typed "#ffffff" still highlights
            // the white swatch.
            listOf("#FFFFFF", "#111310", "#D5FF63", "#FF967F", "#B9D9FF", "#E8B7EA", "#00FF00", "#2D73FF").forEach { hex ->
                val color = Color(android.graphics.Color.parseColor(hex))
                val selected = draft.backgroundColor.equals(hex, ignoreCase = true)
                Surface(
                    onClick = { change(draft.copy(backgroundColor = hex)) },
                    modifier = Modifier.size(42.dp).semantics { contentDescription = "Sfondo $hex" },
                    shape = CircleShape,
                    color = color,
                    border = BorderStroke(if (selected) 3.dp else 1.dp, if (selected) lime else muted)
                ) {}
            }
        }
        // Free text is written straight into the draft even when invalid, and isError only marks
        // it. take(7) caps input at "#" plus six digits. matches needs the whole string to fit, so
        // "#FFF" or a value without "#" is flagged.
        OutlinedTextField(
            value = draft.backgroundColor,
            onValueChange = { change(draft.copy(backgroundColor = it.take(7))) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Colore HEX") },
            isError = !Regex("#[0-9A-Fa-f]{6}").matches(draft.backgroundColor),
            singleLine = true
        )
    }
    // The transparent scene shows only an explanatory note and no controls.
    if (draft.scene == Scene.TRANSPARENT) {
        Spacer(Modifier.height(10.dp))
        Text(
            "PNG con trasparenza reale. Se il modello non produce un canale alpha, lo sfondo verde viene rimosso sul telefono. Bordi e capelli dipendono dalla qualità dello sfondo generato.",
            color = muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
