/*
 * Shows the connection setting as a Choice among two preset endpoints and a custom option. The
 * selected label is worked out from the current URL on each composition, and the remembered
 * selection handler writes the matching URL back and blanks the photo rate and every stored model
 * rate. Because the label is derived from urlState rather than stored, the Choice always reflects
 * the URL, including one typed by hand in the URL field.
 */
package it.talsara.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SettingsProviderChoice(
    private val urlState: MutableState<String>,
    private val photoRateState: MutableState<String>,
    private val ratesState: MutableState<Map<String, String>>,
) {
    @Composable operator fun invoke(
        scope: LazyItemScope,
        composer: Composer = currentComposer,
        changed: Int = 0,
    ) {
        sourceInformation(composer, "C330@26221L243,330@25949L515:Screens.kt#hzu3po")
        if (((changed and 17) xor 16) != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    610633760,
                    changed,
                    -1,
                    "it.talsara.app.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (Screens.kt:330)"
                )
            }
            val value: String = urlState.value
            // Any URL other than the two presets maps to the custom label; for example an empty
            // URL or a hand-typed address both show "Provider personalizzato".
            val provider =
                if (value == "https://eu.openrouter.ai/api/v1") "OpenRouter · Europa" else if (value == "https://openrouter.ai/api/v1") "OpenRouter · Globale" else "Provider personalizzato"
            // Labels must match the strings tested in the handler below exactly, or a selection
            // would fall through to the custom branch and clear the URL.
            val options: List<String> = listOf(
                "OpenRouter · Europa",
                "OpenRouter · Globale",
                "Provider personalizzato"
            )
            composer.startReplaceGroup(-1746271574)
            sourceInformation(composer, "CC(remember):Screens.kt#9igjgp")
            // The handler writes all three states, so replacing any of the three MutableState
            // objects rebuilds it.
            val invalid =
                ((composer.changed(urlState) or composer.changed(photoRateState)) or composer.changed(ratesState))
            var onSelect = composer.rememberedValue()
            // For example choosing the custom option sets the URL to an empty string, which the
            // label logic above maps back to the custom label; rates are cleared even when the
            // same preset is picked again, and mapValues keeps every key, so a map with key "a"
            // and value "0.1" becomes "a" with an empty value.
            if (invalid || onSelect === Composer.Empty) {
                // Picking a provider sets its URL and clears the photo rate and every model rate
                onSelect = { choice: String ->
                    urlState.value =
                        if (choice == "OpenRouter · Europa") "https://eu.openrouter.ai/api/v1" else if (choice == "OpenRouter · Globale") "https://openrouter.ai/api/v1" else ""
                    photoRateState.value = ""
                    ratesState.value = ratesState.value.mapValues { "" }
                }
                composer.updateRememberedValue(onSelect)
            }
            composer.endReplaceGroup()
            // The first argument is the section title, the second the currently selected label,
            // then the options and the cast selection callback.
            Choice(
                "Connessione",
                provider,
                options,
                onSelect as Function1<String, Unit>,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
