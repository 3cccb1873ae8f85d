package llc.deto.compra.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.deto.compra.data.catalog.Catalog
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.theme.junttoGreen

// Store-mode bottom sheet, which lists the items still to buy by category.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreModeSheet(store: AppStore, state: UiState, onDismiss: () -> Unit) {
    // Only incomplete items are listed, but the progress total counts every item.
    val pending = state.currentItems.filter { !it.completed }
    val total = state.currentItems.size
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(Modifier.padding(20.dp)) {
            Text(
                state.t("Modo compra", "Shopping mode"),
                fontSize = 24.sp, fontWeight = FontWeight.Black,
            )
            // Guarded so an empty list shows 0 instead of NaN from 0/0. With 8 items and 3
            // pending, progress is (8 - 3) / 8 = 0.625.
            val progress = remember(total, pending) {
                { if (total == 0) 0f else (total - pending.size).toFloat() / total }
            }
            LinearProgressIndicator(
                progress = progress,
                color = junttoGreen,
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            )
            // Rebuilt only when pending, state or store change. The row click handlers capture
            // these values.
            val listContent: LazyListScope.() -> Unit = remember(pending, state, store) {
                {
                    // Sections follow Catalog.categoryOrder, so an item whose resolved category is
                    // not in that order is not listed.
                    Catalog.categoryOrder.forEach { cat ->
                        val items = pending.filter {
                            Catalog.resolvedCategory(it.name, it.category) == cat
                        }
                        // Categories with nothing pending get no header.
                        if (items.isNotEmpty()) {
                            item { CategoryHeader(cat, state) }
                            // Keyed by id so rows keep their identity as the pending list changes.
                            // Lazy lists reject duplicate keys, so ids must be unique.
                            items(items, key = { it.id }) { item ->
                                Row(
                                    Modifier.fillMaxWidth().clickable {
                                        store.toggleItem(item); Haptics.light()
                                    }.padding(vertical = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // A 14dp corner on a 28dp box draws an empty circle as the
                                    // unchecked mark.
                                    Box(
                                        Modifier.size(28.dp)
                                            .border(2.dp, junttoGreen,
                                                androidx.compose.foundation.shape.RoundedCornerShape(14.dp)),
                                    )
                                    Spacer(Modifier.width(16.dp))
                                    Text(item.name, style = MaterialTheme.typography.titleMedium)
                                }
                            }
                        }
                    }
                }
            }
            // The fixed height keeps the Done button below the list.
            LazyColumn(Modifier.height(520.dp), content = listContent)
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                Text(state.t("Listo", "Done"), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
