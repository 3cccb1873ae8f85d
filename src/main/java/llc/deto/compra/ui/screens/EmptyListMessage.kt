/*
 * Shows the empty-list message as a list item, passing EmptyState the text that state.t returns
 * for the Spanish and English phrases.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.EmptyState

class EmptyListMessage(
    private val state: UiState
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        EmptyState(state.t("La lista está vacía", "The list is empty"))
    }
}
