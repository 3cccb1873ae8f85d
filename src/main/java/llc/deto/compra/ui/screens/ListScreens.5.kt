package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import llc.deto.compra.data.catalog.Catalog
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState

// Bottom sheet with a search field, category filters and the matching catalog products.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddItemSheet(store: AppStore, state: UiState, onDismiss: () -> Unit) {
    val haptics = LocalHapticFeedback.current
    // Held with remember, so the text survives recomposition but resets each time the sheet leaves
    // composition.
    var query by remember { mutableStateOf("") }
    // Starts as "all". A chip shows selected only when its value equals this string exactly.
    var category by remember { mutableStateOf("all") }
    // The filter reruns only when the query, category or language changes. Other recompositions
    // reuse the cached list.
    val products = remember(query, category, state.language) {
        Catalog.filter(query, category, state.language)
    }
    // Skipping the partial state opens the sheet fully expanded, so the search field and list are
    // visible at once.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(t(state.language, Key.SEARCH_OR_CREATE)) },
                trailingIcon = {
                    IconButton(onClick = {
                        val q = query.trim()
                        if (q.isNotEmpty()) {
                            // Adds the trimmed text. Empty or whitespace-only input does nothing
                            // and keeps the field unchanged.
                            store.addItem(q)
                            haptics.buttonPress()
                            // Clearing the field also reruns the catalog filter with an empty
                            // query.
                            query = ""
                        }
                    }) { Icon(Icons.Filled.AddCircle, null, tint = CompraColors.Leaf) }
                },
                shape = RoundedCornerShape(14.dp)
            )
            Spacer(Modifier.height(12.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(Catalog.browseCategories()) { cat ->
                    FilterChip(
                        selected = category == cat,
                        onClick = { category = cat },
                        label = { Text(Catalog.categoryName(cat, state.language)) }
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // The fixed height keeps the sheet's size steady as filtering changes the row count.
            // Catalog ids must be unique, because duplicate lazy keys throw.
            LazyColumn(modifier = Modifier.height(420.dp)) {
                // Products are keyed by their catalog id.
                items(products, key = { it.id }) { product ->
                    ListRow(
                        title = product.name(state.language),
                        trailing = {
                            IconButton(onClick = {
                                store.addItem(catalog = product)
                                haptics.buttonPress()
                            }) { Icon(Icons.Filled.AddCircle, null, tint = CompraColors.Leaf) }
                        }
                    )
                }
            }
        }
    }
}
