/*
 * Compose UI for the app, all driven by one shared StudioViewModel. A scaffold swaps pages by a
 * saveable string, and every screen reads the view model's state. Studio edits are sent back as
 * vm.update calls with a copied draft; the screens never change the draft in place. Generating,
 * deleting, remixing, refreshing the catalog and saving settings are also view-model calls. The
 * gallery exports a file through a round trip with the system document picker and shows previews.
 * Previews decode a photo or grab a video frame. Small helpers format prices, status labels,
 * switches and labelled single choices.
 */
package it.talsara.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Collections
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.talsara.core.ProviderConfig
import it.talsara.shared.MediaKind
import it.talsara.shared.Scene
import it.talsara.shared.VisualStyle
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app: one page at a time above the bottom bar; the studio opens from Home, Soggetti and Raccolta. */
@Composable
fun TalsaraApp(vm: StudioViewModel = viewModel()) {
    // Saveable, so the current page survives rotation and activity re-creation.
    val page = rememberSaveable { mutableStateOf("home") }
    // Remembered only, so a snackbar that is showing is not restored after re-creation.
    val snackbar = remember { SnackbarHostState() }
    // Each notice is shown once, then cleared.
    LaunchedEffect(vm.notice) {
        // showSnackbar suspends until the bar is dismissed or times out, and only then is the
        // notice cleared. A new notice arriving meanwhile restarts the effect, which cancels the
        // bar still on screen.
        vm.notice?.let { snackbar.showSnackbar(it, withDismissAction = true); vm.notice = null }
    }
    Scaffold(
        containerColor = Ink,
        bottomBar = { NavigationBar(containerColor = Ink) { TalsaRaNavigationBarContent(page) } },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Any page name not listed here, "home" included, shows Home. From the studio, the
            // callback leads to the subjects page.
            when (page.value) {
                "subjects" -> SubjectsScreen(vm) { page.value = "studio" }
                "gallery" -> GalleryScreen(vm) { page.value = "studio" }
                "settings" -> SettingsScreen(vm)
                "studio" -> StudioScreen(vm) { page.value = "subjects" }
                else -> HomeScreen(vm) { page.value = it }
            }
        }
    }
}

@Composable
fun HomeScreen(vm: StudioViewModel, open: (String) -> Unit) {
    // Home is one lazy list: the brand header, the two create buttons, the style carousel and the
    // gallery card.
    LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.brand_logo), "TalsaRa", Modifier.size(52.dp))
                Spacer(Modifier.width(12.dp))
                Text("TalsaRa", style = MaterialTheme.typography.headlineLarge)
            }
            Text("La tua foto diventa foto AI e mini video.", color = Muted, style = MaterialTheme.typography.bodyLarge)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The kind is set on the view model before the page changes, so the studio opens
                // already in photo or video mode.
                Button(onClick = { vm.mode(MediaKind.IMAGE); open("studio") }, Modifier.weight(1f)) { Text("Crea una foto") }
                OutlinedButton(onClick = { vm.mode(MediaKind.VIDEO); open("studio") }, Modifier.weight(1f)) { Text("Crea un mini video") }
            }
        }
        item {
            Eyebrow("Stili")
            Spacer(Modifier.height(10.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Tapping a style keeps the draft's current kind and sets only the style, then
                // opens the studio.
                VisualStyle.entries.forEach { style ->
                    Column(Modifier.width(140.dp).clickable { vm.mode(vm.draft.kind, style); open("studio") }) {
                        CharacterArt(style, Modifier.size(140.dp))
                        Text(style.title, style = MaterialTheme.typography.titleMedium)
                        Text(style.caption, color = Muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // The gallery card is built as an object and invoked with the item scope as its receiver;
        // tapping it opens the gallery page.
        item { HomeGallerySurfaceItem({ open("gallery") }, vm)(this) }
    }
}

/** The body of Home's gallery card: how many creations the gallery holds. */
internal class HomeGalleryContent(private val vm: StudioViewModel) {
    /**
     * An operator invoke lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Collections, null, Modifier.size(30.dp), tint = Lime)
            Spacer(Modifier.width(14.dp))
            Column {
                Text("La tua raccolta", style = MaterialTheme.typography.titleMedium)
                // Singular only for exactly one: 0 creations gives "0 creazioni" and 1 gives "1
                // creazione".
                Text(if (vm.creations.size == 1) "1 creazione" else "${vm.creations.size} creazioni", color = Muted)
            }
        }
    }
}

/**
 * Every control rebuilds the draft with copy and hands it to vm.update. Values shown come from
 * vm.draft read at this recomposition, so each change is seen only after the view model publishes
 * the new draft.
 */
@Composable
fun StudioScreen(vm: StudioViewModel, openLibrary: () -> Unit) {
    val draft = vm.draft
    val video = draft.kind == MediaKind.VIDEO
    // Capabilities of the selected model; while null, the resolution choice is empty and the
    // format choice uses its fixed fallback list.
    val caps = vm.caps
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp)) {
            // The chip label is mapped back to a MediaKind: anything other than "Foto" means
            // video.
            Choice("Cosa creare", if (video) "Mini video" else "Foto", listOf("Foto", "Mini video")) {
                vm.mode(if (it == "Foto") MediaKind.IMAGE else MediaKind.VIDEO)
            }
        }
        // The section between the mode choice and the photo buttons depends on the kind, so video
        // is passed in.
        StudioScreenContent(vm, video)
        Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PhotoButtons(vm, openLibrary)
            // The title always comes from the same entries list, so first finds it. If two styles
            // shared a title, the first one would be chosen.
            Choice("Stile", draft.style.title, VisualStyle.entries.map { it.title }) { title ->
                vm.update(draft.copy(style = VisualStyle.entries.first { it.title == title }))
            }
            Choice("Scena", draft.scene.title, Scene.entries.map { it.title }) { title ->
                vm.update(draft.copy(scene = Scene.entries.first { it.title == title }))
            }
            // These pickers take vm::update directly and build their own copies of the draft.
            BackgroundControls(draft, vm::update)
            if (video) {
                VideoActionPicker(draft, vm::update)
                VideoSequenceEditor(draft, caps, vm::update)
                // With no capabilities the option list is empty, so no resolution chip is shown.
                Choice("Risoluzione", draft.resolution, caps?.resolutions.orEmpty()) { vm.update(draft.copy(resolution = it)) }
                // The audio switch appears only when the capabilities say audio is supported; a
                // null capability hides it.
                if (caps?.supportsAudio == true) SwitchRow("Audio", draft.audio) { vm.update(draft.copy(audio = it)) }
            } else {
                ImageSituationPicker(draft, vm::update)
            }
            // The provider's ratios win; the five fixed ratios are used only when capabilities are
            // null or list none.
            Choice("Formato", draft.aspectRatio, caps?.ratios.orEmpty().ifEmpty { listOf("9:16", "1:1", "16:9", "3:4", "4:3") }) {
                vm.update(draft.copy(aspectRatio = it))
            }
            // The team field is shown only when the draft needs it; the typed text is kept in the
            // draft either way.
            if (draft.needsTeam) OutlinedTextField(
                draft.team, { vm.update(draft.copy(team = it)) }, Modifier.fillMaxWidth(),
                label = { Text("Squadra") }, singleLine = true,
            )
            OutlinedTextField(draft.details, { vm.update(draft.copy(details = it)) }, Modifier.fillMaxWidth(), label = { Text("Dettagli") })
            SwitchRow("Miniatura", draft.miniature) { vm.update(draft.copy(miniature = it)) }
            if (draft.miniature) {
                // Locale.ITALY puts a comma in the number, so a headScale of 1.5 reads "Testa
                // 1,5x".
                Text("Testa ${String.format(Locale.ITALY, "%.1f", draft.headScale)}x", color = Muted)
                // The slider is limited to 1x..3x; any value outside that range comes only from a
                // saved draft.
                Slider(draft.headScale, { vm.update(draft.copy(headScale = it)) }, valueRange = 1f..3f)
            }
            SwitchRow("Corpo intero", draft.fullBody) { vm.update(draft.copy(fullBody = it)) }
            // A null estimate shows "non disponibile" through money.
            Text("Stima: ${money(vm.estimate, vm.estimateCurrency)}", style = MaterialTheme.typography.titleMedium)
            Text(vm.priceSource, color = Muted, style = MaterialTheme.typography.bodySmall)
            Text(vm.catalogNotice, color = Muted, style = MaterialTheme.typography.bodySmall)
            // Any problem text is shown in coral above the progress bar.
            vm.problem?.let { Text(it, color = Coral) }
            if (vm.busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(vm.progress, color = Muted)
            }
            // Disabled while busy, so a second tap cannot start another generation before the
            // first ends.
            Button(onClick = vm::generate, Modifier.fillMaxWidth(), enabled = !vm.busy) {
                Text(if (video) "Crea il mini video" else "Crea la foto")
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Lists creations newest first as the view model holds them. Previewing, exporting and deleting
 * are each driven by a nullable state that opens a dialog or the system picker. The card content
 * receives all three states.
 */
@Composable
fun GalleryScreen(vm: StudioViewModel, openStudio: () -> Unit) {
    val context = LocalContext.current
    // The copy runs in a coroutine tied to this screen, so it is cancelled if the screen leaves
    // the composition.
    val scope = rememberCoroutineScope()
    // Plain remember: an open preview closes on re-creation, unlike the export target, which is
    // saveable.
    val opened = remember { mutableStateOf<Creation?>(null) }
    // Kept by id while the system's document picker is open, through a re-creation of the activity.
    val exportState = rememberSaveable(
        saver = Saver<MutableState<Creation?>, String>({ it.value?.id }, { id -> mutableStateOf(vm.creations.find { it.id == id }) }),
    ) { mutableStateOf(null) }
    // The creation awaiting delete confirmation; null means no dialog.
    val deletingState = remember { mutableStateOf<Creation?>(null) }
    // The document comes back from the system; the creation's file is copied into it.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val filename = exportState.value?.filename
        // The Uri of the document the user created; it is absent when the picker was cancelled.
        val target = result.data?.data
        // Cleared before copying, so a later result cannot reuse this creation.
        exportState.value = null
        // A copy runs only when the result is OK and both a document and a stored filename exist;
        // otherwise nothing happens and no notice is set.
        if (result.resultCode == Activity.RESULT_OK && target != null && filename != null) scope.launch {
            // Either outcome becomes a notice, shown once by the snackbar effect in TalsaraApp.
            vm.notice = runCatching {
                withContext(Dispatchers.IO) {
                    // openOutputStream may return null; the !! turns that into an exception, which
                    // runCatching reports as a failed save.
                    context.contentResolver.openOutputStream(target)!!.use { out -> vm.store.file(filename).inputStream().use { it.copyTo(out) } }
                }
                "Salvato sul telefono."
            }.getOrElse { "Salvataggio non riuscito: ${it.message}" }
        }
    }
    LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { Text("Raccolta", style = MaterialTheme.typography.headlineMedium) }
        // The empty-list hint is shown only when the gallery holds no creations.
        if (vm.creations.isEmpty()) item { Text("Le tue foto e i tuoi mini video compariranno qui.", color = Muted) }
        // Keying by id keeps each card's state with its creation when items are added or removed.
        items(vm.creations, key = { it.id }) { creation ->
            Surface(shape = RoundedCornerShape(22.dp), color = Panel) {
                // Remixing loads the creation into the view model and then switches to the studio
                // page.
                GalleryCardContent(creation, opened, vm, context, launcher, { vm.remix(it); openStudio() }, exportState, deletingState)()
            }
        }
    }
    // Deletion happens only on confirm; dismissing or cancelling just closes the dialog.
    deletingState.value?.let { creation ->
        AlertDialog(
            onDismissRequest = { deletingState.value = null },
            title = { Text("Eliminare questa creazione?") },
            text = { Text("Il file viene rimosso dal telefono.") },
            confirmButton = { TextButton(onClick = { vm.delete(creation); deletingState.value = null }) { Text("Elimina") } },
            dismissButton = { TextButton(onClick = { deletingState.value = null }) { Text("Annulla") } },
        )
    }
    // The preview reads the stored file by the creation's filename.
    opened.value?.let { creation ->
        val file = vm.store.file(creation.filename!!)
        // A photo preview has only the close button; a video also gets a play button.
        AlertDialog(
            onDismissRequest = { opened.value = null },
            text = { LocalPreview(file, creation.kind, Modifier.fillMaxWidth().height(420.dp), "Anteprima") },
            confirmButton = { TextButton(onClick = { opened.value = null }) { Text("Chiudi") } },
            // A video plays in the phone's own player.
            dismissButton = if (creation.kind == MediaKind.VIDEO) ({
                // The video is opened by another app through a FileProvider Uri with a read grant.
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(MediaFiles.uri(context, file), "video/mp4").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }) { Text("Riproduci") }
            }) else null,
        )
    }
}

/**
 * All fields edit local states, and only Salva hands them to the view model. Leaving the page
 * without saving drops every edit, because the states are remembered, not saved.
 */
@Composable
fun SettingsScreen(vm: StudioViewModel) {
    // Seeded once from the saved config, so a later config change does not reset text already
    // typed.
    val urlState = remember { mutableStateOf(vm.config.baseUrl) }
    val keyState = remember { mutableStateOf(vm.config.apiKey) }
    val showKeyState = remember { mutableStateOf(false) }
    val imageState = remember { mutableStateOf(vm.config.imageModel) }
    val videoState = remember { mutableStateOf(vm.config.videoModel) }
    // The photo rate starts from the stored value; the resolution argument is empty because photo
    // prices have none.
    val photoRateState = remember { mutableStateOf(vm.storedRate(MediaKind.IMAGE, "")) }
    val currencyState = remember { mutableStateOf(vm.photoCurrency) }
    // Resolutions come from the catalog entry of the chosen model; an unknown model gives none, so
    // no rate fields are shown.
    val resolutions = vm.videoModels.find { it.id == videoState.value }?.resolutions.orEmpty()
    // One rate per resolution of the chosen video model; the stored rates belong to the saved provider and model.
    val ratesState = remember(videoState.value, resolutions) {
        // Stored rates are shown only when both the model and the URL match the saved config;
        // otherwise the fields start blank.
        val saved = videoState.value == vm.config.videoModel && urlState.value == vm.config.baseUrl
        // Example: resolutions ["480p","720p"] with a saved model give {"480p": stored, "720p":
        // stored}; after picking another model both are "".
        mutableStateOf(resolutions.associateWith { if (saved) vm.storedRate(MediaKind.VIDEO, it) else "" })
    }
    LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Provider", style = MaterialTheme.typography.headlineMedium) }
        item { SettingsProviderChoice(urlState, photoRateState, ratesState)(this) }
        item { SettingsUrlField(urlState, photoRateState, ratesState)(this) }
        item { SettingsKeyField(keyState, showKeyState)(this) }
        item { SettingsImageField(imageState, photoRateState)(this) }
        item {
            // An empty catalog still offers the current model as the only chip.
            Choice("Modello video", videoState.value, vm.videoModels.map { it.id }.ifEmpty { listOf(videoState.value) }) { videoState.value = it }
        }
        item {
            OutlinedTextField(photoRateState.value, { photoRateState.value = it }, Modifier.fillMaxWidth(), label = { Text("Tariffa foto") }, singleLine = true)
            Choice("Valuta foto", currencyState.value, listOf("USD", "EUR")) { currencyState.value = it }
        }
        // One rate field for each resolution of the chosen model.
        items(resolutions) { resolution ->
            OutlinedTextField(
                ratesState.value[resolution].orEmpty(), { ratesState.value += resolution to it }, Modifier.fillMaxWidth(),
                label = { Text("Tariffa $resolution al secondo (USD)") }, singleLine = true,
            )
        }
        item {
            // The rate texts are passed unparsed with the new ProviderConfig.
            Button(onClick = {
                vm.saveConfig(ProviderConfig(urlState.value, keyState.value, imageState.value, videoState.value), photoRateState.value, ratesState.value, currencyState.value)
            }, Modifier.fillMaxWidth()) { Text("Salva") }
        }
        item {
            Text(vm.catalogNotice, color = Muted)
            // Disabled while a catalog sync runs, so syncs do not overlap.
            OutlinedButton(onClick = vm::refreshCatalog, enabled = !vm.syncing) { Text("Aggiorna catalogo") }
        }
    }
}

/** A labelled single choice among [options]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Choice(label: String, value: String, options: List<String>, onSelect: (String) -> Unit) {
    Column {
        Text(label, style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection is by string equality; a value missing from options leaves no chip
            // selected.
            options.forEach { option -> FilterChip(selected = option == value, onClick = { onSelect(option) }, label = { Text(option) }) }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    // The whole row is toggleable, and the Switch has no callback, so each tap changes the value
    // once and the row reads as one switch.
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = change), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

/** A stored photo, or a frame of a stored video; a plain placeholder when neither can be read. */
@Composable
fun LocalPreview(file: File, kind: MediaKind, modifier: Modifier = Modifier, contentDescription: String? = null) {
    // Keyed on lastModified as well as the file, so a rewritten file is decoded again.
    val bitmap: Bitmap? = remember(file, file.lastModified()) {
        // Any failure while reading gives null and the placeholder.
        runCatching {
            if (kind == MediaKind.VIDEO) MediaMetadataRetriever().run {
                // release runs in finally, so the retriever is freed even if setDataSource throws;
                // frameAtTime can also return null.
                try { setDataSource(file.path); frameAtTime } finally { release() }
            }
            else MediaFiles.decode(1024) { file.inputStream() }
        }.getOrNull()
    }
    // Crop fills the given size and trims the overflow instead of letterboxing.
    if (bitmap != null) Image(bitmap.asImageBitmap(), contentDescription, modifier, contentScale = ContentScale.Crop)
    else Box(modifier.background(Panel), contentAlignment = Alignment.Center) {
        Icon(if (kind == MediaKind.VIDEO) Icons.Rounded.Movie else Icons.Rounded.Image, null, Modifier.size(40.dp), tint = Muted)
    }
}

/**
 * Only "saved" is lime; every other status, including completed and pending, is coral.
 */
@Composable
fun StatusPill(creation: Creation) = Text(
    statusLabel(creation.status),
    Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
    color = if (creation.status == "saved") Lime else Coral,
    style = MaterialTheme.typography.labelMedium,
)

/**
 * Any status not listed is shown as its raw string.
 */
fun statusLabel(status: String) = when (status) {
    "submitting" -> "Invio in corso"
    "pending" -> "In coda"
    "in_progress" -> "In lavorazione"
    "completed" -> "Pronto da scaricare"
    "saved" -> "Salvato"
    "failed" -> "Non riuscito"
    "cancelled" -> "Annullato"
    "expired" -> "Scaduto"
    "rejected" -> "Rifiutato dal provider"
    "unknown" -> "Esito sconosciuto"
    else -> status
}

/**
 * Italian digits, 2 to 3 decimals. Examples: 0.032 gives "0,032 USD", 1.5 gives "1,50 USD", 1234.5
 * gives "1.234,50 USD", and null gives "non disponibile".
 */
fun money(value: Double?, currency: String): String = value?.let {
    NumberFormat.getNumberInstance(Locale.ITALY).apply { minimumFractionDigits = 2; maximumFractionDigits = 3 }.format(it) + " $currency"
} ?: "non disponibile"

/**
 * Shorthand for amounts always shown in USD.
 */
fun usd(value: Double?) = money(value, "USD")

/** Selects the subject and opens the studio with it. */
fun selectSubject(model: StudioViewModel, subject: Subject, useSubject: () -> Unit) {
    // The subject is set on the view model before the page changes, so the next screen already
    // shows it.
    model.selectSubject(subject)
    useSubject()
}

/**
 * For example, the name "Anna" and the noun "soggetto" give "Usa Anna come soggetto".
 */
fun subjectSelectionLabel(subject: Subject, noun: String) = "Usa ${subject.name} come $noun"
