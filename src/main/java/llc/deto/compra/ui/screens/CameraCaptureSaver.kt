package llc.deto.compra.ui.screens

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.deto.compra.data.store.AppStore

suspend fun saveCameraCapture(store: AppStore, bitmap: Bitmap) {
    // Encoding runs on the IO dispatcher. Any failure in encoding, reading or adding is reported
    // rather than thrown.
    try {
        val dataUrl = withContext(Dispatchers.IO) { dataUrl(bitmap) }
        val read = store.readLabel(dataUrl)
        read.forEach {
            store.addItem(name = it, ocrSource = "camera")
        }
    } catch (e: Throwable) {
        store.reportError(e)
    }
}
