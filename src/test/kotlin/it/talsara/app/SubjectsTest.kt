/*
 * Drives MainActivity under Robolectric, with native graphics, through the whole life of subjects:
 * gallery import, camera shot, selection, rename, share and delete. answer() taps a button and
 * takes the intent that tap started for a result. It then lets the caller fill the camera's output
 * Uri and hands a result code and data back to the activity. Each step is checked both on screen
 * and on the state read through rule.vm, waiting with waitForText or await until the import work
 * has settled before the next step.
 */
package it.talsara.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubjectsTest {
    private val provider = StandInApp()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes provider the outer rule: it is set up before the compose rule launches
     * MainActivity and torn down after that rule finishes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(provider).around(rule)

    /** Taps [button] and answers the activity it starts for a result. */
    private fun answer(button: String, resultCode: Int, data: Intent? = null, camera: (Uri) -> Unit = {}): Intent {
        rule.onNodeWithText(button).performClick()
        // Takes, from the shadow activity, the intent the click started for a result; if the click
        // started none, the .intent dereference fails.
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // The callback runs only when the request carries an EXTRA_OUTPUT Uri, which is where the
        // camera must have written before the result arrives.
        request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)?.let(camera)
        // Delivers the result as if the started activity had finished, which sets off the app's
        // handling of the picked or shot photo.
        shadowOf(rule.activity).receiveResult(request, resultCode, data)
        return request
    }

    @Test
    fun importsShootsSelectsRenamesSharesAndDeletesSubjects() {
        rule.onNodeWithText("Soggetti").performClick()
        answer("Importa foto", Activity.RESULT_OK, Intent().setData(provider.picture("a.png", Bitmap.CompressFormat.PNG, Color.RED)))
        rule.waitForText("Soggetto 1")
        val jpeg = provider.picture("b.jpg", Bitmap.CompressFormat.JPEG, Color.BLUE)
        answer("Importa foto", Activity.RESULT_OK, Intent().setData(jpeg))
        rule.waitForText("Soggetto 2")
        // Importing the same JPEG Uri a second time must not add a third subject; with no new text
        // to wait for, the test waits for importing to turn false instead.
        answer("Importa foto", Activity.RESULT_OK, Intent().setData(jpeg))
        rule.await { !rule.vm.importing }
        // Newest first: the JPEG subject is listed above the PNG one.
        assertEquals(listOf("Soggetto 2", "Soggetto 1"), rule.vm.subjects.map { it.name })

        // The camera writes into a FileProvider Uri; the shot becomes a subject and its file goes.
        val cameraDir = File(provider.app.cacheDir, "camera")
        val shot = answer("Fotocamera", Activity.RESULT_OK) { uri ->
            assertEquals("content", uri.scheme)
            // Shot sideways: the camera tags the 64 × 48 picture to be turned a quarter.
            val photo = File(provider.picture("c.jpg", Bitmap.CompressFormat.JPEG, Color.GREEN).path!!)
            ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
            provider.app.contentResolver.openOutputStream(uri)!!.use { out -> photo.inputStream().use { it.copyTo(out) } }
        }
        rule.await { rule.vm.subjects.size == 3 && !rule.vm.importing }
        // The request is ACTION_IMAGE_CAPTURE, and the cache camera folder it wrote into is empty
        // once the shot has been imported.
        assertTrue(shot.action == MediaStore.ACTION_IMAGE_CAPTURE && cameraDir.list()!!.isEmpty())
        val upright = BitmapFactory.decodeFile(rule.vm.subjectStore.file(rule.vm.subjects.single { it.name == "Soggetto 3" }).path)
        // The stored subject is 48 wide and 64 high, so the EXIF quarter turn was applied to the
        // pixels on import.
        assertEquals(48 to 64, upright.width to upright.height)
        // A cancelled shot that left one byte in its file still has that file removed and adds no
        // subject.
        answer("Fotocamera", Activity.RESULT_CANCELED) { uri -> provider.app.contentResolver.openOutputStream(uri)!!.use { it.write(1) } }
        assertTrue(cameraDir.list()!!.isEmpty())
        assertEquals(3, rule.vm.subjects.size)

        rule.mainClock.advanceTimeBy(5_000) // the import's notice goes away
        // Choosing Soggetto 1 opens the screen with its reference photo, its name and the create
        // button; going back to Soggetti then shows it marked as selected.
        rule.inList(hasContentDescription("Usa Soggetto 1 come soggetto")).performClick()
        rule.await { !rule.vm.importing }
        rule.onNodeWithContentDescription("Foto di riferimento").assertExists()
        rule.onNodeWithText("Soggetto 1").assertExists()
        rule.onNodeWithText("Crea la foto").assertExists()
        rule.onNodeWithText("Soggetti").performClick()
        rule.inList(hasContentDescription("Soggetto selezionato")).assertExists()

        rule.inList(hasContentDescription("Rinomina Soggetto 1")).performClick()
        val name = rule.onNode(hasSetTextAction())
        // A name made only of spaces keeps Salva disabled.
        name.performTextReplacement("   ")
        rule.onNodeWithText("Salva").assertIsNotEnabled()
        name.performTextReplacement("Zia Anna")
        rule.onNodeWithText("Salva").performClick()
        rule.waitForText("Zia Anna")

        val subject = rule.vm.subjects.single { it.name == "Zia Anna" }
        // Drops intents recorded earlier, so the next started activity read below is the one the
        // export button starts.
        shadowOf(provider.app).clearNextStartedActivities()
        rule.inList(hasContentDescription("Esporta foto di Zia Anna")).performClick()
        // The started intent wraps the ACTION_SEND intent under EXTRA_INTENT, as a chooser does.
        val send = shadowOf(provider.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared Uri is built from the subject's id under the app's content authority, with a
        // .jpg name.
        assertEquals(Uri.parse("content://it.talsara.app/subjects/${subject.id}.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(send.type == "image/jpeg" && send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The row's delete button opens a confirmation whose Elimina button does the deletion.
        rule.inList(hasContentDescription("Elimina Zia Anna")).performClick()
        rule.onNodeWithText("Elimina").performClick()
        rule.await { rule.vm.subjects.size == 2 }
        // Deleting the selected subject clears the selection, removes its file and leaves no
        // photo.
        assertNull(rule.vm.selectedSubjectId)
        assertTrue(!rule.vm.subjectStore.file(subject).exists() && rule.vm.photo == null)
    }
}
