/*
 * Draws the eye icon inside the key visibility button, choosing the crossed-out eye while the key
 * is shown and the open eye while it is hidden. The choice comes from showKeyState alone, read
 * during composition so each toggle redraws it.
 */
package it.talsara.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class VisibilityIconContent(
    private val showKeyState: MutableState<Boolean>,
) {
    @Composable operator fun invoke(
        composer: Composer = currentComposer,
        changed: Int = 0,
    ) {
        sourceInformation(composer, "C336@27123L105:Screens.kt#hzu3po")
        // With mask 3, changed 2 and a skipping composer leave the previous icon in place; any
        // other value redraws it.
        if (((changed and 3) xor 2) != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1238900900,
                    changed,
                    -1,
                    "it.talsara.app.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Screens.kt:336)"
                )
            }
            // The icon shows the action a tap would take: when showKeyState is true the key is
            // visible, so the crossed-out eye offers to hide it.
            Icon(
                if (showKeyState.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                "Mostra o nascondi API key",
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Skipping keeps the icon emitted last time, which stays correct because a flag change
        // recomposes through the state read above.
        composer.skipToGroupEnd()
    }
}
