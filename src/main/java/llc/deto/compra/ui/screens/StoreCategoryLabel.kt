/*
 * Shows a category header in a lazy list row: the category's emoji followed by its name in the
 * state's language. CategoryHeader builds a StoreCategoryLabel from its two arguments and invokes
 * it with the current item scope.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import llc.deto.compra.data.catalog.Catalog
import llc.deto.compra.data.store.UiState

// The category header the list home and shopping mode show.
@Composable
internal fun LazyItemScope.CategoryHeader(category: String, state: UiState) = StoreCategoryLabel(category, state).invoke(this)

private class StoreCategoryLabel(
    private val category: String,
    private val state: UiState,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Emoji and name are joined by one space, and the 12 dp top padding separates each header
        // from the rows above it.
        Text(
            text = "${Catalog.categoryEmoji(category)} ${Catalog.categoryName(category, state.language)}",
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}
