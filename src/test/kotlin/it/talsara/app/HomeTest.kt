package it.talsara.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import it.talsara.shared.MediaKind
import it.talsara.shared.StudioDraft
import it.talsara.shared.VisualStyle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class HomeTest {
    private val provider = StandInApp(prepare = { CreationStore(app).start(SettingsStore(app).load(), StudioDraft(), null, "", "USD") })
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(provider).around(rule)

    @Test
    fun createButtonsStyleCardsAndTheGalleryCard() {
        rule.onNodeWithContentDescription("TalsaRa").assertExists()
        rule.onNodeWithText("Crea un mini video").performClick()
        assertEquals(MediaKind.VIDEO, rule.vm.draft.kind)
        rule.onNodeWithText("Crea il mini video").assertExists()

        rule.onNodeWithText("Home").performClick()
        // The substring match plus the click action picks the clickable card whose text contains
        // 'Anime'. The card is scrolled into the window before the tap.
        rule.onNode(hasText("Anime", substring = true) and hasClickAction()).performScrollTo().performClick()
        assertEquals(VisualStyle.ANIME, rule.vm.draft.style)
        rule.onNodeWithText("Anime").performScrollTo().assertIsSelected()

        rule.onNodeWithText("Home").performClick()
        // The count reads 1 because of the single creation the prepare hook stored. Opening it
        // shows that entry labelled 'Esito sconosciuto'.
        rule.onNodeWithText("1 creazione").performClick()
        rule.onNodeWithText("Esito sconosciuto").assertExists()
    }
}
