package llc.deto.compra.ui.screens

import android.graphics.Bitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.PhotoInput

suspend fun saveCameraCapture(store: AppStore, bitmap: Bitmap) =
    saveLabelPhoto(store, "camera") { PhotoInput.jpeg(bitmap) }

/** Reads a label photo (camera or gallery, by [source]) and adds each product it names. */
suspend fun saveLabelPhoto(store: AppStore, source: String, encode: () -> String) {
    // Encoding runs on the IO dispatcher. Any failure in encoding, reading or adding is reported
    // rather than thrown; a cancellation is passed on.
    try {
        val dataUrl = withContext(Dispatchers.IO) { encode() }
        val read = store.readLabel(dataUrl)
        read.forEach {
            store.addItem(name = it, ocrSource = source)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        store.reportError(e)
    }
}
