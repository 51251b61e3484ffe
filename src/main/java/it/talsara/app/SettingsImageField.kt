/*
 * Shows the photo model setting as a single-line outlined text field inside a lazy list item. It
 * reads the current text from imageState, and its change handler writes the new text back while
 * blanking photoRateState, so a rate typed for one model never stays attached to another. The
 * handler is kept in a remember slot and rebuilt only when either state object is replaced.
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation

internal class SettingsImageField(
    private val imageState: MutableState<String>,
    private val photoRateState: MutableState<String>,
) {
    @Composable operator fun invoke(
        scope: LazyItemScope,
        composer: Composer = currentComposer,
        changed: Int = 0,
    ) {
        sourceInformation(composer, "C337@27352L30,337@27327L138:Screens.kt#hzu3po")
        // Same skip test as the other items: changed 16 with a skipping composer jumps to the
        // group end, and any other masked value redraws the field.
        if (((changed and 17) xor 16) != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    331956733,
                    changed,
                    -1,
                    "it.talsara.app.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (Screens.kt:337)"
                )
            }
            // Reading the state value here subscribes this scope, so typing recomposes the field
            // with the new text.
            val settingsImage: String = imageState.value
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):Screens.kt#9igjgp")
            // composer.changed compares the state objects passed in, not their values, so ordinary
            // typing keeps the cached handler and only a swapped MutableState forces a new one.
            val invalid = composer.changed(imageState) or composer.changed(photoRateState)
            var onValueChange = composer.rememberedValue()
            // Composer.Empty marks a slot that has never been filled, which covers the first
            // composition even when invalid is false.
            if (invalid || onValueChange === Composer.Empty) {
                // Changing the image model clears the photo rate
                onValueChange = { text: String ->
                    imageState.value = text
                    photoRateState.value = ""
                }
                composer.updateRememberedValue(onValueChange)
            }
            composer.endReplaceGroup()
            // The remembered value comes back as Any?, so it is cast to a String-to-Unit function
            // before it is handed to the field as its change callback.
            OutlinedTextField(
                settingsImage,
                onValueChange as Function1<String, Unit>,
                Modifier.fillMaxWidth(),
                label = { Text("Modello foto") },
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
