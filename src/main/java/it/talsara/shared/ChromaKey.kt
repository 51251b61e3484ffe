package it.talsara.shared

/**
 * Local transparency step: recovers transparency from an image with a green key-colour
 * background by flood-filling from the border.
 */
object ChromaKey {

    /**
     * Flood-fill the key colour inward from every border pixel, leaving the subject intact.
     *
     * "Key colour" is anything usefully more green than red and blue rather than one exact value:
     * a pixel qualifies when `g >= 120` and `g - max(r, b) >= 55`.
     *
     * The fill is four-connected and seeded only from the border, so green on the subject that is
     * enclosed by non-key pixels survives, while key-coloured areas touching the frame edge do not.
     *
     * Throws when too little (less than 1% of the pixels, at least one) or too much (98% or more)
     * was removed.
     */
    fun remove(argb: IntArray, width: Int, height: Int): IntArray {
        // Multiplying as Long keeps a huge width times height from wrapping around and slipping
        // past the size check.
        require(width > 0 && height > 0 && width.toLong() * height == argb.size.toLong())
        val out = argb.copyOf()
        var removed = 0
        // A pixel is cleared before it is queued, and cleared pixels are skipped, so each pixel
        // enters at most once and this queue cannot overflow.
        val queue = IntArray(argb.size)
        var head = 0
        var tail = 0

        // Pixels already transparent in the input are neither counted nor spread through.
        fun enqueue(index: Int) {
            val p = out[index]
            val a = p ushr 24 and 0xFF
            if (a == 0) return // already clear, reached by another path
            val r = p ushr 16 and 0xFF
            val g = p ushr 8 and 0xFF
            val b = p and 0xFF
            if (g < 120 || g - maxOf(r, b) < 55) return // not the key colour
            out[index] = 0
            queue[tail++] = index
            removed++
        }

        // Corners are seeded twice; the second call finds them already cleared.
        for (x in 0 until width) {
            enqueue(x)
            enqueue((height - 1) * width + x)
        }
        for (y in 0 until height) {
            enqueue(y * width)
            enqueue(y * width + width - 1)
        }
        while (head < tail) {
            val index = queue[head++]
            val x = index % width
            if (x > 0) enqueue(index - 1)
            if (x < width - 1) enqueue(index + 1)
            if (index >= width) enqueue(index - width)
            if (index < out.size - width) enqueue(index + width)
        }

        // Removing almost nothing means there was no key colour to find; removing almost
        // everything means the fill erased the subject.
        require(removed >= maxOf(1, argb.size / 100) && removed < argb.size * 0.98) {
            "Il modello non ha prodotto uno sfondo uniforme separabile dal soggetto."
        }
        // For a 100 by 100 image, reaching this line requires between 100 and 9,799 removed
        // pixels.
        return out
    }

}
