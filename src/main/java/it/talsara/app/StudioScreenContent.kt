/*
 * Renders one header row for the studio: a thumbnail of the reference photo or a placeholder,
 * status text, and a button that clears the photo. Everything shown is read from the model's photo
 * bytes, importing and busy flags and selected subject, while video only changes the subtitle.
 */
package it.talsara.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
fun StudioScreenContent(model: StudioViewModel, video: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decoding is keyed on model.photo, so it reruns only when a different byte array is set.
        // A null photo gives null, and undecodable bytes also make decodeByteArray return null, so
        // both cases show the placeholder.
        val preview = remember(model.photo) { model.photo?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
        if (preview != null) {
            Image(
                bitmap = preview.asImageBitmap(),
                contentDescription = "Foto di riferimento",
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(14.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(modifier = Modifier.size(64.dp).background(lime.copy(alpha = .08f), RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.AddPhotoAlternate, contentDescription = null, modifier = Modifier.size(30.dp), tint = lime)
            }
        }
        Spacer(Modifier.width(16.dp))
        // The weight makes the text column take the width left over, which pushes the close button
        // to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            // Importing takes priority, then a missing photo. Otherwise the selected subject's
            // name is shown, or the generic ready text when no subject is selected.
            Text(if (model.importing) "Caricamento…" else if (model.photo == null) "Aggiungi la tua foto" else model.selectedSubject?.name ?: "Foto pronta per il remix", style = MaterialTheme.typography.titleMedium)
            Text(if (video) "Il punto di partenza del tuo personaggio" else "Facoltativa: puoi partire anche da un’idea", color = muted, style = MaterialTheme.typography.bodySmall)
        }
        val photoToClear = model.photo
        // The clear button appears only while a photo is set.
        if (photoToClear != null) {
            // Remembering the lambda keyed on model keeps the same click handler across
            // recompositions. The button is disabled while the model is busy.
            IconButton(onClick = remember(model) { { model.removePhoto() } }, enabled = !model.busy) {
                Icon(Icons.Rounded.Close, contentDescription = null)
            }
        }
    }
}
