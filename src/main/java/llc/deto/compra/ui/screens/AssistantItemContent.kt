/*
 * Renders one catalog product as a tappable tile in a lazy list. The product at the index is named
 * through Catalog in the current language, and that name is matched against the list's open items
 * to decide whether it is already in the cart. That flag drives both the tile background and the
 * round badge. Tapping sends the same name to store.addItem, with the click lambda remembered per
 * store and name so recomposition reuses it. Content extends LazyItemScope, so it can only be
 * called inside a lazy list item.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.deto.compra.data.catalog.Catalog
import llc.deto.compra.data.model.CatalogProduct
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.junttoGreenSoft
import llc.deto.compra.ui.theme.JunttoGreen

/**
 * Draws one product tile for the item at an index.
 */
internal class AssistantItemContent(
    private val items: List<CatalogProduct>,
    private val state: UiState,
    private val store: AppStore,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or this access throws.
        val product = items[index]
        // This localized name is both matched and added, so matching follows the language in
        // state.
        val name = Catalog.productName(product, state.language)
        // Already on the list as an open (not completed) item
        val inCart = state.currentItems.any { !it.completed && Catalog.sameItem(it.name, name) }
        // A fixed 78 dp width minus 6 dp padding per side leaves 66 dp for the text.
        Column(
            modifier =
                Modifier
                    .width(78.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (inCart) junttoGreenSoft() else MaterialTheme.colorScheme.surface)
                    .clickable(onClick = remember(store, name) { { store.addItem(name) } })
                    .padding(horizontal = 6.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(product.emoji, fontSize = 22.sp)
            // Longer names are cut at the second line.
            Text(name, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            // When the item is open, the badge is filled green with a white check; otherwise it is
            // transparent with a green plus.
            Box(
                modifier =
                    Modifier
                        .padding(top = 4.dp)
                        .size(22.dp)
                        .clip(
                            CircleShape,
                        ).background(if (inCart) JunttoGreen else Color.Transparent)
                        .border(1.4.dp, JunttoGreen, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (inCart) "✓" else "+",
                    color = if (inCart) Color.White else JunttoGreen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}
