package llc.deto.compra.ui.screens

import androidx.compose.foundation.BackgroundKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt
import com.google.gson.JsonObject
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.ComponentsKt
import llc.deto.compra.ui.theme.ColorKt

/**
 * Summary card for the prices list. It shows the estimated low–high budget from the priced
 * entries, how many pending items are priced, and the currency.
 */
internal class PricesScreenSummaryItem(
    internal val state: UiState,
    internal val priced: List<JsonObject>,
    internal val pending: List<GroceryItem>,
    internal val currency: String,
    internal val busyDelegate: MutableState<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C181@10141L17,181@10067L849:MoreScreens.kt#bh34x6")
        // Skip recomposition when the inputs are unchanged
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1295511488, changed, -1, "llc.deto.compra.ui.screens.PricesScreen.<anonymous>.<anonymous>.<anonymous> (MoreScreens.kt:181)")
        }
        // Order matters: clipping to the 24 dp rounded shape comes before the background so the
        // fill follows the corners, and the 22 dp padding is applied inside the background.
        val modifier = PaddingKt.padding_3ABfNKs(BackgroundKt.`background_bw27NRU$default`(ClipKt.clip(SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0f, 1, null), RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(24f))), ComponentsKt.junttoGreenSoft(composer, 0), null, 2, null), Dp.constructor_impl(22f))
        val vertical: Arrangement.Vertical = Arrangement.spacedBy_0680j_4(Dp.constructor_impl(10f))
        // Inlined Column layout
        ComposerKt.sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
        // Children stack with 10 dp between each and align to the start edge.
        val policy: MeasurePolicy = ColumnKt.columnMeasurePolicy(vertical, Alignment.Companion.getStart(), composer, 6)
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val currentCompositionLocalMap: CompositionLocalMap = composer.currentCompositionLocalMap
        val materializedModifier = ComposedModifierKt.materializeModifier(composer, modifier)
        val constructor: Function0<ComposeUiNode> = ComposeUiNode.Companion.getConstructor()
        ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // A new node is created only on first insertion; otherwise the existing node is reused.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val updater = Updater.constructor_impl(composer)
        Updater.set_impl_2(updater, policy, ComposeUiNode.Companion.getSetMeasurePolicy())
        Updater.set_impl_2(updater, currentCompositionLocalMap, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
        val setCompositeKeyHash: Function2<ComposeUiNode, Int, Unit> = ComposeUiNode.Companion.getSetCompositeKeyHash()
        // The key hash is written only on insertion or when it differs from the remembered value,
        // which avoids redundant updates to the node.
        if (updater.inserting || updater.rememberedValue() != currentCompositeKeyHash) {
            updater.updateRememberedValue(currentCompositeKeyHash)
            updater.apply(currentCompositeKeyHash, setCompositeKeyHash)
        }
        Updater.set_impl_2(updater, materializedModifier, ComposeUiNode.Companion.getSetModifier())
        ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
        val scope: ColumnScope = ColumnScopeInstance
        ComposerKt.sourceInformationMarkerStart(composer, -718763232, "C182@10241L126,183@10380L253,184@10646L103,185@10762L144:MoreScreens.kt#bh34x6")
        val title = state.t("PRESUPUESTO ESTIMADO", "ESTIMATED BUDGET")
        val titleSize = TextUnitKt.getSp(11)
        val bold = FontWeight.Companion.getBold()
        TextKt.Text__4IGK_g(title, null, ColorKt.getJunttoGreen(), titleSize, null, bold, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199680, 0, 131026)
        // Low and high are summed separately over the same entries, and a missing value counts as
        // 0. Example: entries with low 2.0/high 3.5 and low 1.0/high absent give sums 3.0 and 3.5,
        // each formatted through PricesScreen$amount.
        val value = if (priced.isNotEmpty()) {
            var low = 0.0
            for (item in priced) {
                low += MoreScreensKt.`PricesScreen$number`(item, "low") ?: 0.0
            }
            val lowText = MoreScreensKt.`PricesScreen$amount`(state, currency, low)
            var high = 0.0
            for (item in priced) {
                high += MoreScreensKt.`PricesScreen$number`(item, "high") ?: 0.0
            }
            lowText + " – " + MoreScreensKt.`PricesScreen$amount`(state, currency, high)
        } else if (MoreScreensKt.`PricesScreen$lambda$8`(busyDelegate)) {
            state.t("Calculando…", "Calculating…")
        } else {
            "—"
        }
        TextKt.Text__4IGK_g(value, null, 0L, TextUnitKt.getSp(28), null, FontWeight.Companion.getBlack(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199680, 0, 131030)
        // Priced count over pending count, for example "3 / 5 items · USD". The two lists can
        // differ in size.
        TextKt.Text__4IGK_g("${priced.size} / ${pending.size} ${state.t("productos", "items")} · $currency", null, 0L, TextUnitKt.getSp(13), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 131062)
        TextKt.Text__4IGK_g(state.t("Rangos orientativos, no ofertas ni precios confirmados.", "Indicative ranges, not offers or confirmed prices."), null, 0L, TextUnitKt.getSp(12), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 131062)
        // These five ends close the markers opened above, innermost first. endNode sits between
        // the content markers and the node and layout markers, and moving it would unbalance the
        // groups.
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
