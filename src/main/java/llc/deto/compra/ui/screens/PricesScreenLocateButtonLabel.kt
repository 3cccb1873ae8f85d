package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import kotlin.jvm.functions.Function3
import llc.deto.compra.data.store.UiState

/**
 * Label content for the locate button: a single localized text. The row scope is received but not
 * used.
 */
internal class PricesScreenLocateButtonLabel(internal val state: UiState) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(buttonScope: RowScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C190@11678L38:MoreScreens.kt#bh34x6")
        // Skip recomposition when the inputs are unchanged
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(339891106, changed, -1, "llc.deto.compra.ui.screens.PricesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MoreScreens.kt:190)")
        }
        TextKt.Text__4IGK_g(state.t("Ubicarme", "Locate me"), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
