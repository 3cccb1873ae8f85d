/*
 * Fills a lazy list item with the shared EmptyState component, showing the message that state.t
 * returns as the placeholder for an empty list.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.EmptyState

@Composable
internal fun LazyItemScope.PricesEmptyState(
    state: UiState,
) {
    EmptyState(
        state.t(
            "Los productos que agregues aparecerán aquí.",
            "Items you add will appear here.",
        ),
    )
}
