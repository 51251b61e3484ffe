package it.talsara.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import it.talsara.shared.MediaKind
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/** Photos picked or shot on the phone, and the FileProvider Uris that hand files to other apps. */
object MediaFiles {
    const val MAX_BYTES = 8 * 1024 * 1024

    /** Any image the Uri points at, as a JPEG of at most 8 MiB: scaled down until it fits. */
    fun readPhoto(context: Context, uri: Uri): ByteArray {
        var bitmap = decode(4096) { context.contentResolver.openInputStream(uri) } ?: error("Foto non leggibile.")
        // The JPEG written below carries no EXIF, so the camera's orientation is turned into the pixels.
        val orientation = if (Build.VERSION.SDK_INT >= 24) context.contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } else null
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees != 0f) bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
        while (true) {
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            if (jpeg.size <= MAX_BYTES) return jpeg
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 3 / 4, bitmap.height * 3 / 4, true)
        }
    }

    /** The picture [open] reads, halved in size until its longer side is at most [maxSide]; null when unreadable. */
    fun decode(maxSide: Int, open: () -> InputStream?): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
        return open()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }

    private fun cameraFile(context: Context, filename: String): File {
        require(filename.matches(Regex("[a-f0-9-]{36}\\.jpg"))) { "Nome file non valido." }
        return File(File(context.cacheDir, "camera").apply { mkdirs() }, filename)
    }

    /** Where the camera app writes the shot. */
    fun cameraUri(context: Context, filename: String): Uri = uri(context, cameraFile(context, filename))

    fun discardCameraPhoto(context: Context, filename: String) {
        cameraFile(context, filename).delete()
    }

    fun uri(context: Context, file: File): Uri = FileProvider.getUriForFile(context, context.packageName, file)
}

fun mimeOf(filename: String, kind: MediaKind) = if (kind == MediaKind.VIDEO) "video/mp4" else when (filename.substringAfterLast('.')) {
    "png" -> "image/png"
    "webp" -> "image/webp"
    else -> "image/jpeg"
}

/** Shares a photo or a video through the system share sheet. */
fun shareFile(context: Context, file: File, kind: MediaKind) {
    val send = Intent(Intent.ACTION_SEND).setType(mimeOf(file.name, kind))
        .putExtra(Intent.EXTRA_STREAM, MediaFiles.uri(context, file))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "Condividi"))
}

fun shareSubjectPhoto(context: Context, model: StudioViewModel, subject: Subject) =
    shareFile(context, model.subjectStore.file(subject), MediaKind.IMAGE)

/** Asks the system for a document to save a creation into; the caller copies the file there. */
fun saveCreationIntent(filename: String, kind: MediaKind): Intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
    .addCategory(Intent.CATEGORY_OPENABLE)
    .setType(mimeOf(filename, kind))
    .putExtra(Intent.EXTRA_TITLE, "TalsaRa-$filename")
