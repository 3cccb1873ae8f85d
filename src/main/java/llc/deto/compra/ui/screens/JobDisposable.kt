/*
 * Ends a disposable effect by cancelling its job first, then setting the nearShop flag back to
 * false.
 */
package llc.deto.compra.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

private class JobDisposable(
    private val job: Job,
    private val nearShop: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        job.cancel()
        nearShop.value = false
    }
}
