package it.talsara.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import it.talsara.core.ProviderConfig
import java.io.File
import it.talsara.stubs.ProviderStandIn
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the provider stand-in and points the app's settings at it before the activity starts. */
class StandInApp(
    private val withKey: Boolean = true,
    private val imageModel: String = "standin/picture",
    private val videoModel: String = "standin/motion",
    private val prepare: StandInApp.() -> Unit = {},
) : ExternalResource() {
    val standIn = ProviderStandIn()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // Robolectric gives each test a new Application and data folder, but lifecycle's
        // AndroidViewModelFactory keeps the first Application and FileProvider the first folders in
        // static fields: without this a test would work in an earlier test's files.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        standIn.start()
        SettingsStore(app).save(ProviderConfig(standIn.url, if (withKey) standIn.key else "", imageModel, videoModel))
        prepare()
    }

    override fun after() = standIn.shutdown()

    /** A plain picture file, as a photo picker would hand it over. */
    fun picture(name: String, format: Bitmap.CompressFormat, color: Int): Uri {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val file = File(app.cacheDir, name)
        file.outputStream().use { bitmap.compress(format, 90, it) }
        return Uri.fromFile(file)
    }
}

/** Waits until [condition] holds, running the main looper meanwhile (network answers resume there). */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Brings the node showing [text] into a lazy list's view, composing it first when it is off screen. */
fun ComposeTestRule.inList(node: SemanticsMatcher) = onNode(hasScrollToIndexAction()).performScrollToNode(node).let { onNode(node) }

fun ComposeTestRule.inList(text: String) = inList(hasText(text))

/** The activity's view model, the one its screens use. */
val AndroidComposeTestRule<*, MainActivity>.vm: StudioViewModel get() = ViewModelProvider(activity)[StudioViewModel::class.java]

/** Hands the view model a photo as the photo picker does, then lets the import's notice go. */
fun AndroidComposeTestRule<*, MainActivity>.pickPhoto(provider: StandInApp) {
    runOnUiThread { vm.setPhoto(provider.picture("me.jpg", Bitmap.CompressFormat.JPEG, Color.rgb(200, 150, 120))) }
    await { vm.photo != null && !vm.importing }
    mainClock.advanceTimeBy(5_000)
}
