/*
 * Renders one gallery entry as a Compose card whose layout depends on whether the creation has a
 * saved file. With a filename, a tappable preview with a status pill sits above the details and
 * the share, save and remix buttons. Without one, the status text, an optional charge warning and
 * the job id take their place. Most clicks only write this creation into shared MutableState
 * holders (opened, exportState, deletingState) or call the view model, so the card itself opens no
 * dialog and deletes nothing.
 */
package it.talsara.app

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.PlayCircleFilled
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.talsara.shared.MediaKind
import it.talsara.shared.Scene
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Card body of one gallery entry: preview, details and the actions available for it. */
internal class GalleryCardContent(
    private val creation: Creation,
    private val opened: MutableState<Creation?>,
    private val model: StudioViewModel,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val remix: (Creation) -> Unit,
    private val exportState: MutableState<Creation?>,
    private val deletingState: MutableState<Creation?>,
) {
    /**
     * Declared as operator invoke so an instance can be called like a composable function. Every
     * branch below reads the constructor values, so the card reflects whatever creation and model
     * state it is given when composed.
     */
    @Composable
    operator fun invoke() {
        Column {
            if (creation.filename != null) {
                // Tapping the 245 dp preview area only stores this creation in opened. The outer
                // null check guarantees the filename used inside, so the !! does not throw while
                // the value is unchanged.
                Box(modifier = Modifier.fillMaxWidth().height(245.dp).clickable { opened.value = creation }) {
                    LocalPreview(
                        model.store.file(creation.filename!!),
                        creation.kind,
                        Modifier.fillMaxSize(),
                    )
                    // Only video previews get the centred play icon; images show the bare preview.
                    if (creation.kind == MediaKind.VIDEO) {
                        Icon(
                            imageVector = Icons.Rounded.PlayCircleFilled,
                            contentDescription = "Riproduci video",
                            modifier = Modifier.align(Alignment.Center).size(60.dp),
                            tint = cream,
                        )
                    }
                    // The status pill floats over the preview's top-left corner on an 85% opaque
                    // ink background, so it stays readable over bright images.
                    Surface(
                        shape = RoundedCornerShape(30.dp),
                        color = ink.copy(alpha = 0.85f),
                        modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
                    ) {
                        StatusPill(creation)
                    }
                }
            }
            Column(modifier = Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // Any kind other than IMAGE is labelled "Mini video", followed by the scene title.
                Text(
                    text = "${if (creation.kind == MediaKind.IMAGE) "Foto" else "Mini video"} · ${creation.draft.scene.title}",
                    style = MaterialTheme.typography.titleMedium,
                )
                // Date(creation.created) reads created as epoch milliseconds, formatted with
                // Italian month names. Videos get resolution and length appended; a draft of 8
                // seconds ends the line with " · 8 s", while images end after the time.
                Text(
                    text = SimpleDateFormat("d MMM yyyy · HH:mm", Locale.ITALY).format(Date(creation.created)) + if (creation.kind == MediaKind.VIDEO) " · ${creation.draft.resolution} · ${creation.draft.seconds} s" else "",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shows the estimate recorded at submission in its own currency, independent of
                // the actual cost below.
                Text(
                    text = "Stima all’invio: ${money(creation.estimate, creation.estimateCurrency)}",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A known provider cost is shown in lime through usd. A null cost switches both
                // the text and the colour to the muted fallback.
                Text(
                    text = if (creation.cost != null) "Costo provider: ${usd(creation.cost)}" else "Costo effettivo non comunicato",
                    color = if (creation.cost != null) lime else muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A non-blank note takes precedence. The transparent-background label appears only
                // without a note, for an image in the TRANSPARENT scene that also has a file.
                if (creation.note.isNotBlank()) {
                    Text(
                        text = creation.note,
                        color = coral,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (creation.kind == MediaKind.IMAGE && creation.draft.scene == Scene.TRANSPARENT && creation.filename != null) {
                    Text(
                        text = "PNG · sfondo trasparente",
                        color = lime,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Without a file, the card shows the status label in coral instead of a preview.
                if (creation.filename == null) {
                    Text(
                        text = statusLabel(creation.status),
                        color = coral,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Status "unknown" adds a warning that the job may already have been charged,
                    // to discourage resubmitting blindly.
                    if (creation.status == "unknown") {
                        Text(
                            text = "Non ripetere l’invio senza controllare la console del provider: potrebbe essere stato addebitato.",
                            color = muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The job id line appears only when one was assigned.
                    creation.jobId?.let { id ->
                        Text(
                            text = "Job: $id",
                            style = MaterialTheme.typography.bodySmall,
                            color = muted,
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                    if (creation.filename != null) {
                        IconButton(
                            onClick = { shareFile(context, model.store.file(creation.filename!!), creation.kind) },
                        ) {
                            Icon(Icons.Rounded.Share, contentDescription = "Condividi")
                        }
                        // exportState is set before the launcher starts, so it already holds this
                        // creation when the save result comes back.
                        IconButton(
                            onClick = {
                                exportState.value = creation
                                launcher.launch(saveCreationIntent(creation.filename!!, creation.kind))
                            },
                        ) {
                            Icon(Icons.Rounded.Download, contentDescription = "Salva")
                        }
                        // Remix, Recupera and Elimina are all disabled while model.busy is true;
                        // share and save stay active.
                        IconButton(
                            onClick = { remix(creation) },
                            enabled = !model.busy,
                        ) {
                            Icon(Icons.Rounded.Refresh, contentDescription = "Remix")
                        }
                    }
                    // Recoverable creations get a text button that hands the creation to
                    // model.resume.
                    if (creation.recoverable) {
                        TextButton(
                            onClick = { model.resume(creation) },
                            enabled = !model.busy,
                        ) {
                            Text("Recupera")
                        }
                    }
                    // Delete is offered only when the entry is not recoverable and not still
                    // submitting. A recoverable entry therefore never shows both buttons. Clicking
                    // only marks the creation in deletingState.
                    if (!creation.recoverable && creation.status != "submitting") {
                        IconButton(
                            onClick = { deletingState.value = creation },
                            enabled = !model.busy,
                        ) {
                            Icon(Icons.Rounded.Delete, contentDescription = "Elimina")
                        }
                    }
                }
            }
        }
    }
}
