package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt
import kotlin.jvm.functions.Function3
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.UiState

/**
 * Footer row of the prices list: a disclaimer on what history and ranges mean, a note when more
 * than 40 items are pending, then 20 dp of trailing space.
 */
internal class PricesScreenFooterItem(internal val state: UiState, internal val pending: List<GroceryItem>) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C225@15398L11,225@15122L305,227@15591L30:MoreScreens.kt#bh34x6")
        // Skip recomposition when the inputs are unchanged
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-2034799803, changed, -1, "llc.deto.compra.ui.screens.PricesScreen.<anonymous>.<anonymous>.<anonymous> (MoreScreens.kt:225)")
        }
        val note = state.t("El historial aporta hábitos de compra, no importes pagados. Los rangos no comparan precios confirmados entre tiendas.", "History provides shopping habits, not amounts paid. Ranges do not compare confirmed store prices.")
        val fontSize = TextUnitKt.getSp(12)
        TextKt.Text__4IGK_g(note, null, MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getOnSurfaceVariant_0d7_KjU(), fontSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 131058)
        // The replace group wraps the optional note so the composition stays aligned whether or
        // not it is shown; it must close on both paths.
        composer.startReplaceGroup(1287953301)
        ComposerKt.sourceInformation(composer, "226@15463L115")
        // Strictly more than 40: with exactly 40 pending items the note is not shown.
        if (pending.size > 40) {
            TextKt.Text__4IGK_g(state.t("Los rangos cubren los primeros 40 productos.", "Ranges cover the first 40 items."), null, 0L, TextUnitKt.getSp(12), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 131062)
        }
        composer.endReplaceGroup()
        SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(20f)), composer, 6)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
