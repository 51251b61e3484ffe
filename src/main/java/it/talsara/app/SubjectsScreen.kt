/*
 * Shows a grid of subjects from vm.subjects, led by a full-width row of photo buttons and, when
 * the list is empty, a hint row. Rename and delete dialogs are drawn after the grid and opened by
 * state holders that each card receives and can set. PhotoButtons either saves a random file name
 * before launching the camera and then hands the shot to vm.setPhoto or discards it, or gets an
 * image from the system picker.
 */
package it.talsara.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * Griglia dei soggetti, con i pulsanti di importazione e i dialoghi di rinomina ed eliminazione.
 */
@Composable
fun SubjectsScreen(vm: StudioViewModel, useSubject: () -> Unit) {
    // The MutableState holders themselves, not their values, go to SubjectCard so a card can open
    // a dialog. Plain remember means an open dialog is lost when the activity is recreated, unlike
    // pendingCameraFile below.
    val renamingState = remember { mutableStateOf<Subject?>(null) }
    val deletingState = remember { mutableStateOf<Subject?>(null) }
    // The rename text field edits this buffer. It is never reset here when the dialog opens, so
    // its starting text is whatever last wrote it, including SubjectCard, which receives it.
    val nameState = remember { mutableStateOf("") }
    // A non-null renaming shows the rename dialog. Its input is cut to 60 characters, so pasting
    // 75 keeps the first 60, and Save stays disabled while the name is blank.
    var renaming by renamingState
    var deleting by deletingState
    var name by nameState
    // LocalContext can only be read during composition, so it is captured once here and passed to
    // every card.
    val context = LocalContext.current

    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // maxLineSpan stretches the buttons across every column. For example, 360dp wide minus
        // 44dp padding leaves 316dp, and Adaptive(150dp) with 14dp spacing gives
        // floor((316+14)/(150+14)) = 2 columns.
        item(span = { GridItemSpan(maxLineSpan) }) { PhotoButtons(vm) }

        if (vm.subjects.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "Carica le tue foto per binder sulla tua identità, oppure usa i preset.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Muted,
                )
            }
        }

        // Keys keep each card's state tied to its subject when the list changes, so ids must be
        // unique, because the grid rejects duplicate keys.
        items(vm.subjects, key = { it.id }) { s ->
            SubjectCard(
                model = vm, subject = s, useSubject = useSubject, context = context,
                renaming = renamingState, name = nameState, deleting = deletingState,
            )
        }
    }

    // Rinomina.
    renaming?.let { s ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Rinomina soggetto") },
            text = {
                OutlinedTextField(value = name, onValueChange = { name = it.take(60) },
                    label = { Text("Nome") }, singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = { vm.renameSubject(s, name); renaming = null },
                    enabled = name.isNotBlank()) { Text("Salva") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Annulla") } },
        )
    }
    // Confirming deletes and then clears the state. Dismissing or tapping outside only clears it,
    // so nothing is removed.
    deleting?.let { s ->
        AlertDialog(
            onDismissRequest = { deleting = null }, title = { Text("Eliminare ${s.name}?") },
            confirmButton = { TextButton(onClick = { vm.deleteSubject(s); deleting = null }) { Text("Elimina") } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Annulla") } },
            text = { Text("Rimuove il soggetto e le sue foto dalla galleria.") },
        )
    }
}

/**
 * When openLibrary is given, it replaces the photo picker and turns the second button into a
 * subject counter. Both buttons are disabled while vm.busy or vm.importing is true.
 */
@Composable
fun PhotoButtons(vm: StudioViewModel, openLibrary: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    // The picker returns null when the user cancels, and then nothing is changed.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            vm.setPhoto(uri)
        }
    }
    // Sorgente Fotocamera: nome del file scritto durante lo scatto.
    // rememberSaveable = sopravvive alla rotazione/ricreazione dell'activity.
    var pendingCameraFile by rememberSaveable { mutableStateOf<String?>(null) }
    // The file name is cleared after every result, so a later result cannot reuse a stale name.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { took ->
        val file = pendingCameraFile
        // Null means no capture was pending, and then the result is ignored.
        if (file != null) {
            if (took) {
                // Rebuilds the same Uri that was given to the camera, so setPhoto gets the
                // location that was written, along with its file name.
                val uri = MediaFiles.cameraUri(ctx, file)
                vm.setPhoto(uri, file)
            } else {
                MediaFiles.discardCameraPhoto(ctx, file)
            }
        }
        pendingCameraFile = null
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The name is saved before launch, so it is still there if the activity is recreated while
        // the camera app is open.
        OutlinedButton(
            onClick = {
                val filename = "${UUID.randomUUID()}.jpg"
                pendingCameraFile = filename
                try {
                    // launch can throw when no app handles the request. The catch clears the
                    // pending name, removes the prepared file and sets vm.notice instead.
                    cameraLauncher.launch(MediaFiles.cameraUri(ctx, filename))
                } catch (e: Exception) {
                    pendingCameraFile = null
                    MediaFiles.discardCameraPhoto(ctx, filename)
                    vm.notice = "Fotocamera non disponibile su questo dispositivo. Puoi importare una foto."
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !vm.busy && !vm.importing,
            shape = RoundedCornerShape(14.dp),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp),
        ) {
            Icon(Icons.Rounded.PhotoCamera, null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(7.dp))
            Text("Fotocamera")
        }
        OutlinedButton(
            onClick = openLibrary
                ?: { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            modifier = Modifier.weight(1f),
            enabled = !vm.busy && !vm.importing,
            shape = RoundedCornerShape(14.dp),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp),
        ) {
            // The icon and label follow openLibrary. With 3 subjects the label reads "Soggetti
            // (3)".
            Icon(if (openLibrary != null) Icons.Rounded.Face else Icons.Rounded.AddPhotoAlternate, null,
                modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(7.dp))
            Text(if (openLibrary != null) "Soggetti (${vm.subjects.size})" else "Importa foto")
        }
    }
}
