/*
 * Checks SubjectStore's rules for adding, numbering and renaming subjects. Each subject is added
 * from jpeg(n), four bytes of which only the last varies.
 */
package it.talsara.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubjectStoreTest {
    private val store = SubjectStore(ApplicationProvider.getApplicationContext())
    private fun jpeg(n: Int) = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), n.toByte())

    @Test
    fun sameBytesBringBackTheSubjectWhileItsPhotoExists() {
        val first = store.add(jpeg(1))
        // Identical bytes return the existing subject while its file is present. Once the file is
        // deleted, the same bytes make a new subject with another id.
        assertEquals(first, store.add(jpeg(1)))
        store.file(first).delete()
        assertNotEquals(first.id, store.add(jpeg(1)).id)
        // Bytes without the jpeg prefix are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { store.add(byteArrayOf(1, 2, 3)) }
    }

    @Test
    fun newSubjectsTakeTheLowestFreeNumber() {
        val one = store.add(jpeg(1))
        store.add(jpeg(2))
        store.add(jpeg(3))
        // Deleting Soggetto 2 frees that number, so the next add reuses it instead of taking 4.
        store.delete(store.load().single { it.name == "Soggetto 2" })
        assertEquals("Soggetto 2", store.add(jpeg(4)).name)
        store.rename(one, "Nonna")
        // Renaming subject 1 frees 'Soggetto 1', so the next add takes it.
        assertEquals("Soggetto 1", store.add(jpeg(5)).name)
    }

    @Test
    fun renameTrimsAndRefusesEmptyLongOrControlNames() {
        val subject = store.add(jpeg(1))
        store.rename(subject, "  Zia Anna  ")
        assertEquals("Zia Anna", store.load().single().name)
        // A name that is blank after trimming, 61 characters long or containing a line break is
        // refused. 60 characters is the longest accepted.
        for (bad in listOf("   ", "x".repeat(61), "a\nb")) {
            assertThrows(IllegalArgumentException::class.java) { store.rename(subject, bad) }
        }
        store.rename(subject, "x".repeat(60))
        store.delete(subject)
        // Renaming a deleted subject throws.
        assertThrows(IllegalArgumentException::class.java) { store.rename(subject, "Nonna") }
    }
}
