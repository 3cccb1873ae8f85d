package llc.deto.compra.data.store

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max

/** Re-encodes picked image bytes as a scaled JPEG data URI; base64 is emitted as one line
 *  without wrapping. */
object PhotoInput {
    /** Reads the picked image, downscales, recompresses to JPEG and returns a data URI.
     *  Input size, decoded dimensions and output size are all bounded. */
    fun encode(context: Context, uri: Uri): String {
        // Bounded read: stops as soon as the bytes actually read exceed the limit, so a huge
        // stream cannot fill memory before any size check.
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8_192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                // Checked before writing, so exactly MAX_BYTES (8,388,608 bytes) is accepted and
                // one byte more fails.
                if (out.size() + n > MAX_BYTES) {
                    throw IOException("Imagen demasiado grande (máximo 8 MB). / Image too large (8 MB max).")
                }
                out.write(buffer, 0, n)
            }
            out.toByteArray()
        } ?: throw IOException("No se pudo abrir la foto. / Could not open photo.")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only pass allocates no pixels, and an undecodable input leaves the
        // dimensions non-positive.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IOException("Formato no compatible. / Unsupported format.")
        }
        var sample = 1
        // Doubles the sample until the longer side fits. For 4000 px the side goes 4000, 2000,
        // 1000, so sample is 4 and the decode is 1000 px wide.
        while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw IOException("No se pudo leer la foto. / Could not read photo.")
        try {
            return jpeg(bitmap)
        } finally {
            // Runs even when the size check in jpeg throws.
            bitmap.recycle()
        }
    }

    fun jpeg(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        // Upper bound for the compressed JPEG.
        if (out.size() > 2_097_152) {
            throw IOException("Foto demasiado grande. / Photo too large.")
        }
        // Base64 adds a third, so the 2 MiB JPEG cap gives at most about 2.8 MB of text.
        val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        return "data:image/jpeg;base64,$b64"
    }

    private const val MAX_SIDE = 1280
    private const val MAX_BYTES = 8 * 1024 * 1024
}
