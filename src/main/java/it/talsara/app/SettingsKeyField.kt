/*
 * Shows the API key setting as a single-line outlined field whose text is masked unless
 * showKeyState is true. The key text comes from keyState and edits are written straight back to it
 * through a remembered handler. A trailing ShowKeyToggleButton shares the same showKeyState, so
 * tapping it flips the mask here on the next composition, and a supporting line tells the user the
 * key stays on this phone only.
 */
package it.talsara.app

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

internal class SettingsKeyField(
    private val keyState: MutableState<String>,
    private val showKeyState: MutableState<Boolean>,
) {
    @Composable operator fun invoke(
        scope: LazyItemScope,
        composer: Composer = currentComposer,
        changed: Int = 0,
    ) {
        sourceInformation(
            composer,
            "C336@26842L12,336@27074L158,336@26819L490:Screens.kt#hzu3po"
        )
        if (((changed and 17) xor 16) != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1006806690,
                    changed,
                    -1,
                    "it.talsara.app.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (Screens.kt:336)"
                )
            }
            // Both state values are read during composition, so a new key or a flip of the
            // visibility flag recomposes this field.
            val settingsKey: String = keyState.value
            val fillMaxWidth = Modifier.fillMaxWidth()
            // The key stays masked unless the user asked to show it
            val visualTransformation =
                if (showKeyState.value) VisualTransformation.None else PasswordVisualTransformation()
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):Screens.kt#9igjgp")
            // Only keyState feeds the cache check, since the handler touches no other state; a new
            // keyState instance rebuilds it, while plain edits reuse it.
            val invalid = composer.changed(keyState)
            var onValueChange = composer.rememberedValue()
            // On the first composition the slot holds Composer.Empty, so the handler is built and
            // stored.
            if (invalid || onValueChange === Composer.Empty) {
                onValueChange = { text: String ->
                    keyState.value = text
                }
                composer.updateRememberedValue(onValueChange)
            }
            composer.endReplaceGroup()
            // The trailing icon builds a ShowKeyToggleButton around the same showKeyState, tying
            // the button and the masking above to one flag.
            OutlinedTextField(
                settingsKey,
                onValueChange as Function1<String, Unit>,
                fillMaxWidth,
                label = { Text("API key") },
                trailingIcon = { ShowKeyToggleButton(showKeyState)() },
                supportingText = { Text("Resta salvata solo su questo telefono.") },
                visualTransformation = visualTransformation,
                singleLine = true,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
