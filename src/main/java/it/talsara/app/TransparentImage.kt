/*
 * Re-encodes an image as PNG with an alpha channel, decoding it downsampled to at most about four
 * million pixels. Its pixels go through ChromaKey.remove only when the existing transparency looks
 * absent or near-total. The result keeps the input cost.
 */
package it.talsara.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import it.talsara.core.ImageResult
import it.talsara.shared.ChromaKey
import java.io.ByteArrayOutputStream

object TransparentImage {
    fun convert(image: ImageResult): ImageResult {
        // A bounds-only decode reads the size without allocating pixels; unreadable bytes leave
        // outWidth non-positive, so the require below throws.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        var sample = 1
        // Doubles the sample size until the decoded pixel count is at most 4,000,000; e.g.
        // 4000x3000 is 12M, so sample 2 gives 2000x1500, 3M.
        while (bounds.outWidth.toLong() * bounds.outHeight / sample / sample > 4_000_000L) sample *= 2
        val source = BitmapFactory.decodeByteArray(
            image.bytes,
            0,
            image.bytes.size,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: error("Foto non leggibile.")
        // The nested finally blocks free both bitmaps even when encoding or a check fails.
        try {
            val pixels = IntArray(source.width * source.height)
            source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
            val alpha = pixels.count { it ushr 24 < 128 }
            // Chroma keying runs when almost nothing is transparent (fewer than max(1, size/1000)
            // pixels, so under 1000 for 1000x1000) or when at least 98% is; otherwise the existing
            // alpha is kept.
            val cleaned = if (alpha < maxOf(1, pixels.size / 1000) || alpha >= pixels.size * 0.98) {
                ChromaKey.remove(pixels, source.width, source.height)
            } else {
                pixels
            }
            val bitmap = Bitmap.createBitmap(cleaned, source.width, source.height, Bitmap.Config.ARGB_8888)
            try {
                // Marking the bitmap as having alpha keeps the channel in the PNG.
                bitmap.setHasAlpha(true)
                val output = ByteArrayOutputStream()
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                return ImageResult(output.toByteArray(), "image/png", image.cost)
            } finally {
                bitmap.recycle()
            }
        } finally {
            source.recycle()
        }
    }
}
