/*
 * Checks ChromaKey.remove on 20 × 20 ARGB pixel arrays. Green reached from the border is cleared
 * to 0, while purple and green enclosed by purple stay. Pictures with no green border, with
 * nothing but backdrop, or with sizes that don't match the array are refused.
 */
package it.talsara.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ChromaKeyTest {
    private val green = 0xFF00FF00.toInt()
    private val purple = 0xFF8267D5.toInt()

    /** A 20 × 20 picture: green border ring [ring] pixels wide, purple inside, one green pixel in the middle. */
    private fun picture(ring: Int) = IntArray(400) { i ->
        val x = i % 20
        // Row-major: index i is x = i % 20, y = i / 20.
        val y = i / 20
        if (x < ring || y < ring || x >= 20 - ring || y >= 20 - ring || (x == 10 && y == 10)) green else purple
    }

    @Test
    fun clearsTheBackdropFromTheBorderAndKeepsEnclosedGreen() {
        val out = ChromaKey.remove(picture(3), 20, 20)
        // The corner lies in the green ring, so it becomes 0.
        assertEquals(0, out[0])
        assertEquals(purple, out[5 * 20 + 5])
        // The middle green pixel is enclosed by purple and kept.
        assertEquals(green, out[10 * 20 + 10])
    }

    @Test
    fun refusesPicturesWithNoSeparableBackdrop() {
        // Ring 0 leaves no green border, all-green leaves no subject, and 20 × 19 doesn't match
        // 400 pixels.
        assertThrows(IllegalArgumentException::class.java) { ChromaKey.remove(picture(0), 20, 20) }
        assertThrows(IllegalArgumentException::class.java) { ChromaKey.remove(IntArray(400) { green }, 20, 20) }
        assertThrows(IllegalArgumentException::class.java) { ChromaKey.remove(picture(3), 20, 19) }
    }
}
