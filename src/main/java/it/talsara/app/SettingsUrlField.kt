/*
 * Shows the API URL setting as a single-line outlined text field with a hint about HTTPS. The text
 * comes from urlState, and every edit goes through a remembered handler that stores the new URL
 * and blanks the photo rate and all model rates, matching what the provider choice does on
 * selection. Since that choice derives its label from the same urlState, typing here can move it
 * between a preset and the custom option.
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
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation

internal class SettingsUrlField(
    private val urlState: MutableState<String>,
    private val photoRateState: MutableState<String>,
    private val ratesState: MutableState<Map<String, String>>,
) {
    @Composable operator fun invoke(
        scope: LazyItemScope,
        composer: Composer = currentComposer,
        changed: Int = 0,
    ) {
        sourceInformation(composer, "C335@26513L60,335@26490L311:Screens.kt#hzu3po")
        if (((changed and 17) xor 16) != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1949397183,
                    changed,
                    -1,
                    "it.talsara.app.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (Screens.kt:335)"
                )
            }
            val settingsUrl: String = urlState.value
            // The modifier is built once per composition and passed positionally as the field's
            // modifier.
            val fillMaxWidth = Modifier.fillMaxWidth()
            composer.startReplaceGroup(-1746271574)
            sourceInformation(composer, "CC(remember):Screens.kt#9igjgp")
            // All three states are written by the handler, so the cache check covers each of them;
            // the group key matches the one used by the provider choice, which is harmless since
            // each sits in its own item group.
            val invalid =
                ((composer.changed(urlState) or composer.changed(photoRateState)) or composer.changed(ratesState))
            var onValueChange = composer.rememberedValue()
            // The handler is reused across keystrokes and only rebuilt on first composition or
            // when a state object is swapped.
            if (invalid || onValueChange === Composer.Empty) {
                // Editing the URL clears the photo rate and every model rate
                onValueChange = { text: String ->
                    urlState.value = text
                    photoRateState.value = ""
                    ratesState.value = ratesState.value.mapValues { "" }
                }
                composer.updateRememberedValue(onValueChange)
            }
            composer.endReplaceGroup()
            // The supporting text only advises HTTPS; nothing in this field checks the scheme or
            // rejects other input.
            OutlinedTextField(
                settingsUrl,
                onValueChange as Function1<String, Unit>,
                fillMaxWidth,
                label = { Text("URL API") },
                supportingText = { Text("Solo HTTPS, ad esempio https://openrouter.ai/api/v1") },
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
