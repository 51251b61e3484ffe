/*
 * Waits for the first catalog refresh, then renders the activity's decor view into a bitmap,
 * writes it as a PNG and prints every text node of the unmerged semantics tree. It holds no
 * assertions, so a failure comes from await's 15 s timeout or from a thrown exception.
 */
package it.talsara.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (mvn -B -Pstart test), not a test: the provider stand-in runs, the app's settings point
 * at it, MainActivity starts under Robolectric and refreshes its catalog; the screen is left in
 * target/start/home.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class StartApp {
    private val provider = StandInApp()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(provider).around(rule)

    @Test
    fun start() {
        val vm = ViewModelProvider(rule.activity)[StudioViewModel::class.java]
        // Polls, with the main looper idled on each check, until catalogTime is above zero. The
        // screenshot is therefore taken after the refresh has set it.
        rule.await { vm.catalogTime > 0 }
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The view is drawn on the UI thread into a bitmap sized to the decor view's laid-out
        // width and height.
        rule.runOnUiThread { root.draw(Canvas(screen)) }
        // The path is relative to the working directory, and mkdirs creates target/start when it
        // is missing.
        val file = File("target/start/home.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Provider stand-in: ${provider.standIn.url} · ${vm.catalogNotice}")
        println("Screen: ${file.absolutePath}")
        // A node's own Text values come before its children's, so the list follows depth-first
        // tree order. Nodes without Text add nothing.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }
}
