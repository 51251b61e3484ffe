/*
 * Draws one lazy-list item of the home screen: a surface with rounded corners that calls the
 * stored gallery callback when tapped and shows HomeGalleryContent built from the view model
 * inside it. The instance holds both values, and invoke is run from a LazyItemScope with the
 * current composer and a bitmask of changed arguments.
 */
package it.talsara.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.unit.dp

internal class HomeGallerySurfaceItem(
    private val gallery: () -> Unit,
    private val vm: StudioViewModel,
) {
    @Composable operator fun invoke(
        scope: LazyItemScope,
        composer: Composer = currentComposer,
        changed: Int = 0,
    ) {
        sourceInformation(composer, "C144@9294L657,144@9217L734:Screens.kt#hzu3po")
        // The body runs unless changed masked with 17 equals 16 while the composer is skipping;
        // for example changed 0 gives 0 xor 16 = 16, so the body always runs, while changed 16
        // skips when the composer allows it.
        if (((changed and 17) xor 16) != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    20402762,
                    changed,
                    -1,
                    "it.talsara.app.HomeScreen.<anonymous>.<anonymous>.<anonymous> (Screens.kt:144)"
                )
            }
            // gallery is passed positionally, so it becomes the surface's click handler, and the
            // content lambda builds a new HomeGalleryContent for the same view model each time
            // that content is composed.
            Surface(
                gallery,
                shape = RoundedCornerShape(22.dp),
                color = panel,
                content = { HomeGalleryContent(vm)() },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // On the skip path nothing is emitted again; the composer moves past this group and keeps
        // the Surface from the last composition.
        composer.skipToGroupEnd()
    }
}
