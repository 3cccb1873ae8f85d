/*
 * A DisposableEffect result whose dispose does nothing.
 */
package llc.deto.compra.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
