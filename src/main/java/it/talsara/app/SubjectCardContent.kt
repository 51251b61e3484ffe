/*
 * Draws one subject as a card: a photo area and a text button that both call selectSubject with
 * the useSubject callback, a check badge when this subject is the model's selected one, and a row
 * of rename, share and delete icons. Rename and delete don't act here; they write the subject into
 * the hoisted MutableState holders passed in, which the caller reads. Both selection paths and
 * delete are disabled while model.busy or model.importing is true, while rename and share stay
 * enabled.
 */
package it.talsara.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.talsara.shared.MediaKind

/**
 * The three MutableState parameters are owned by the caller, so several cards can share one
 * renaming or deleting slot, and the last card tapped overwrites it.
 */
@Composable
internal fun SubjectCard(
    model: StudioViewModel,
    subject: Subject,
    useSubject: () -> Unit,
    context: Context,
    renaming: MutableState<Subject?>,
    name: MutableState<String>,
    deleting: MutableState<Subject?>,
) {
    Column {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.88f)
                .clickable(enabled = !model.busy && !model.importing) {
                    selectSubject(model, subject, useSubject)
                },
        ) {
            // The preview fills the Box and is drawn first, so the badge declared after it is
            // layered on top.
            LocalPreview(
                file = model.subjectStore.file(subject),
                kind = MediaKind.IMAGE,
                modifier = Modifier.fillMaxSize(),
                contentDescription = "Foto di ${subject.name}",
            )
            // The badge appears only when the ids match, so at most one card in a list shows it
            // for a given selectedSubjectId.
            if (model.selectedSubjectId == subject.id) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(9.dp),
                    shape = RoundedCornerShape(30.dp),
                    color = Lime,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Default.CheckCircle,
                            contentDescription = "Soggetto selezionato",
                            tint = MaterialTheme.colorScheme.onPrimary,
                            modifier = Modifier.size(19.dp),
                        )
                    }
                }
            }
        }
        Column(Modifier.padding(12.dp)) {
            Text(
                subject.name,
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton(
                onClick = { selectSubject(model, subject, useSubject) },
                enabled = !model.busy && !model.importing,
                contentPadding = PaddingValues(0.dp),
                modifier = Modifier.semantics {
                    // Screen readers hear the label from subjectSelectionLabel instead of the
                    // visible button text.
                    contentDescription = subjectSelectionLabel(subject, "soggetto")
                    role = Role.Button
                },
            ) {
                Text("Usa questo soggetto", maxLines = 1)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Setting name alongside renaming seeds the edit text with the current name, so an
                // unchanged confirm keeps the old name.
                IconButton(
                    onClick = { renaming.value = subject; name.value = subject.name },
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(Icons.Default.Edit, contentDescription = "Rinomina ${subject.name}")
                }
                // Sharing has no enabled guard, so it can run during busy or importing states.
                IconButton(
                    onClick = { shareSubjectPhoto(context, model, subject) },
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(Icons.Default.Share, contentDescription = "Esporta foto di ${subject.name}")
                }
                // Only records the subject in deleting; nothing is removed until whoever reads
                // that state acts on it.
                IconButton(
                    onClick = { deleting.value = subject },
                    enabled = !model.busy && !model.importing,
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(Icons.Default.Delete, contentDescription = "Elimina ${subject.name}")
                }
            }
        }
    }
}
