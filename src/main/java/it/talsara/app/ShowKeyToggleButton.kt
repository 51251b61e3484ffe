/*
 * Draws the icon button that flips showKeyState, used as the trailing icon of the API key field.
 * Its content is a VisibilityIconContent reading the same state, so one tap changes both the icon
 * and the masking of the key text.
 */
package it.talsara.app

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ShowKeyToggleButton(
    private val showKeyState: MutableState<Boolean>,
) {
    @Composable operator fun invoke(
        composer: Composer = currentComposer,
        changed: Int = 0,
    ) {
        sourceInformation(
            composer,
            "C336@27097L22,336@27121L109,336@27076L154:Screens.kt#hzu3po"
        )
        // Here the mask is 3 and the skip value 2, since this lambda takes no item scope; changed
        // 2 with a skipping composer jumps to the group end.
        if (((changed and 3) xor 2) != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1717930041,
                    changed,
                    -1,
                    "it.talsara.app.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Screens.kt:336)"
                )
            }
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):Screens.kt#9igjgp")
            var onClick = composer.rememberedValue()
            // This cache check depends on no inputs, so the click handler is built on first
            // composition and then reused from the slot.
            if (onClick === Composer.Empty) {
                onClick = {
                    showKeyState.value = !showKeyState.value
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // onClick is cast from the slot's Any? to a no-argument function before being handed
            // to the button.
            IconButton(
                onClick as Function0<Unit>,
                content = { VisibilityIconContent(showKeyState)() },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
